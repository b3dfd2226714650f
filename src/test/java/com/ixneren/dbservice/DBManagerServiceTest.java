/*
 * Robolectric tests of DBManagerService as clients reach it, through the IDBManager interface its
 * binder returns. They cover shelf books and groups, queued logs and crashes, earn items, chapter
 * comments, ad click counts, download tasks, process flags and migration from an old schema. Each
 * test binds a fresh service. Before each test, the database that DaoManager kept in static fields
 * is closed and forgotten, so that the next bind opens it again. Values cross the interface as
 * JSON written and read with JsonUtils, with Gson TypeTokens for lists. One test sends every call
 * through Parcels, as a caller in another process would.
 */
package com.ixneren.dbservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.gson.reflect.TypeToken;
import com.ixneren.dbservice.aidl.CrashLog;
import com.ixneren.dbservice.aidl.EarnIntegralItem;
import com.ixneren.dbservice.aidl.IDBManager;
import com.ixneren.dbservice.aidl.LogItem;
import com.ixneren.dbservice.aidl.ShelfBook;
import com.ixneren.dbservice.aidl.ShelfBookGroup;
import com.ixneren.dbservice.common.JsonUtils;
import com.ixneren.dbservice.db.DaoManager;
import com.ixneren.dbservice.db.DaoMaster;
import com.ixneren.dbservice.entity.Chapter;
import com.ixneren.dbservice.entity.ChapterDownloadTask;
import com.ixneren.dbservice.entity.DownloadTask;
import com.ixneren.dbservice.entity.IBook;
import com.ixneren.dbservice.entity.comment.CommentBeanForDB;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The database service as the app reaches it: through the IDBManager of its binder. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class DBManagerServiceTest {

    /**
     * Gson needs these TypeTokens because the element type of a List is erased at runtime.
     */
    private static final Type BOOKS = new TypeToken<List<ShelfBook>>() {}.getType();
    private static final Type GROUPS = new TypeToken<List<ShelfBookGroup>>() {}.getType();

    @Before
    public void forgetOpenDatabase() throws Exception {
        // DaoManager keeps the database of the previous test in static fields.
        for (String name : new String[]{"daoMaster", "daoSession"}) {
            Field field = DaoManager.class.getDeclaredField(name);
            field.setAccessible(true);
            // The fields are null before the first test has opened anything, so only an open
            // master's database is closed.
            if (field.get(null) instanceof DaoMaster) {
                ((DaoMaster) field.get(null)).getDatabase().close();
            }
            // Clearing both fields makes DaoManager open the database file anew on the next
            // access.
            field.set(null, null);
        }
    }

    private static IDBManager bind() {
        // Within one process asInterface returns the service's own stub, so these calls skip
        // Parcel marshalling.
        return IDBManager.Stub.asInterface(Robolectric.setupService(DBManagerService.class).onBind(new Intent()));
    }

    /**
     * The JSON carries no _id, only the fields set here, as a book the client built itself would.
     */
    private static String book(String bookId, String name, String groupId) {
        ShelfBook book = new ShelfBook();
        book.setBookId(bookId);
        book.setBookName(name);
        book.setGroupId(groupId);
        return JsonUtils.toJson(book);
    }

    private static List<ShelfBook> books(String json) {
        return JsonUtils.parseObjectWithType(json, BOOKS);
    }

    @Test
    public void booksAreSavedByBookIdAndGroupsCarryTheirBooks() throws Exception {
        IDBManager db = bind();
        db.saveBook(book("1", "三体", null));
        db.saveBook(book("2", "活着", null));
        ShelfBook first = JsonUtils.parseObject(db.queryBookJson("1"), ShelfBook.class);
        // Saving an existing book id updates that row: there are still two books, and the renamed
        // one keeps its _id.
        db.saveBook(book("1", "三体 全集", null));
        assertEquals(2, books(db.queryAllBooksJson()).size());
        ShelfBook renamed = JsonUtils.parseObject(db.getShelfBookJson("1"), ShelfBook.class);
        assertEquals("三体 全集", renamed.getBookName());
        assertEquals(first.getId(), renamed.getId());
        // containsBook, hasBook and hasShelfBook all answer by book id.
        assertTrue(db.containsBook("1") && db.hasBook("2") && !db.hasShelfBook("3"));

        db.saveGroup(JsonUtils.toJson(new ShelfBookGroup("g1", "科幻", 1L)));
        // Saving book 1 again with group g1 moves it into that group.
        db.saveBook(book("1", "三体 全集", "g1"));
        // queryBooksJson then lists only the book outside any group, book 2, while the group's
        // data lists book 1.
        assertEquals(1, books(db.queryBooksJson()).size());
        assertEquals("2", books(db.queryBooksJson()).get(0).getBookId());
        List<ShelfBookGroup> groups = JsonUtils.parseObjectWithType(db.queryGroupsJson(), GROUPS);
        assertEquals("1", groups.get(0).getDataBaseBooks().get(0).getBookId());
        ShelfBookGroup group = JsonUtils.parseObject(db.queryGroupJson("g1"), ShelfBookGroup.class);
        assertFalse(group.isEmpty());
        assertTrue(db.hasGroup("g1") && db.hasGroupName("科幻") && !db.hasGroupName("历史"));

        // A book the client built itself has no _id; updates find it by its book id.
        ShelfBook update = JsonUtils.parseObject(book("2", "活着", null), ShelfBook.class);
        update.setUpdateCount(5);
        db.updateBookJson(JsonUtils.toJson(update));
        assertEquals(5, JsonUtils.parseObject(db.getShelfBook("2"), ShelfBook.class).getUpdateCount());
        // Updating a book that was never saved does not insert it.
        db.updateShelfBook(book("9", "不在书架", null));
        assertFalse(db.containsBook("9"));
    }

    @Test
    public void booksAndGroupsAreDeleted() throws Exception {
        IDBManager db = bind();
        for (String id : new String[]{"1", "2", "3", "4"}) {
            db.saveBook(book(id, "书" + id, null));
        }
        // Deleting an existing id answers true; deleting the same id again answers false because
        // the row is gone.
        assertTrue(db.deleteBookById("1"));
        assertFalse(db.deleteBook("1"));
        // removeBook and deleteBooks find their rows from JSON that carries only the book id.
        db.removeBook(book("2", null, null));
        db.deleteBooks(JsonUtils.toJson(Arrays.asList(JsonUtils.parseObject(book("3", null, null), ShelfBook.class))));
        assertEquals("4", books(db.queryAllBooksJson()).get(0).getBookId());
        assertEquals(1, books(db.getShelfBookList()).size());
        // A missing book gives null instead of an empty JSON string.
        assertNull(db.queryBookJson("1"));

        // The recommend group is not a normal group, and the shelf removes it at start.
        db.saveGroup(JsonUtils.toJson(new ShelfBookGroup("freebook_recommend", "推荐", 1L)));
        db.saveGroup(JsonUtils.toJson(new ShelfBookGroup("g1", "科幻", 2L)));
        // queryGroupsJson leaves out the freebook_recommend group, while getBookGroupJson includes
        // it, so the counts are 1 and 2.
        assertEquals(1, ((List<?>) JsonUtils.parseObjectWithType(db.queryGroupsJson(), GROUPS)).size());
        assertEquals(2, ((List<?>) JsonUtils.parseObjectWithType(db.getBookGroupJson(), GROUPS)).size());
        assertTrue(db.hasGroup("freebook_recommend"));
        // The recommend group is removed through the path the service gives for it, not through
        // deleteGroup.
        db.deletePath(db.getGroupPath("freebook_recommend"));
        db.deleteGroup(db.queryGroupJson("g1"));
        assertFalse(db.hasGroup("freebook_recommend") || db.hasGroup("g1"));
    }

    @Test
    public void logsAndCrashesAreQueuedAndRemovedInBatches() throws Exception {
        IDBManager db = bind();
        for (int i = 0; i < 5; i++) {
            LogItem log = new LogItem();
            log.setPft("pft" + i);
            // setTitle queues a log item; getTimestamp stores a crash and returns a positive
            // value.
            db.setTitle(JsonUtils.toJson(log));
            CrashLog crash = new CrashLog();
            crash.setMsg("crash" + i);
            assertTrue(db.getTimestamp(JsonUtils.toJson(crash)) > 0);
        }
        // getPageText returns the oldest queued logs first, at most the number asked for.
        String logs = db.getPageText(3);
        List<LogItem> batch = JsonUtils.parseObjectWithType(logs, new TypeToken<List<LogItem>>() {}.getType());
        assertEquals(Arrays.asList("pft0", "pft1", "pft2"), Arrays.asList(batch.get(0).getPft(), batch.get(1).getPft(), batch.get(2).getPft()));
        // setLabel deletes exactly the batch it is given, leaving pft3 and pft4 in order.
        db.setLabel(logs);
        List<LogItem> rest = JsonUtils.parseObjectWithType(db.getPageText(10), new TypeToken<List<LogItem>>() {}.getType());
        assertEquals(2, rest.size());
        assertEquals("pft3", rest.get(0).getPft());

        // The same batch pattern applies to crashes: the oldest four are read and removed, so
        // crash4 is the only one left.
        db.removeLabel(db.getPageTitle(4));
        List<CrashLog> crashes = JsonUtils.parseObjectWithType(db.getPageTitle(10), new TypeToken<List<CrashLog>>() {}.getType());
        assertEquals(1, crashes.size());
        assertEquals("crash4", crashes.get(0).getMsg());
    }

    @Test
    public void earnItemsAreKeptByPack() throws Exception {
        IDBManager db = bind();
        EarnIntegralItem item = new EarnIntegralItem();
        item.setPack("com.example.app");
        item.setStatus("0");
        db.saveEarnItem(JsonUtils.toJson(item));
        item.setStatus("2");
        // A second save with the same pack replaces the first, so the stored status is the later
        // "2".
        db.saveEarnItem(JsonUtils.toJson(item));
        assertTrue(db.containsEarnItem("com.example.app"));
        EarnIntegralItem stored = JsonUtils.parseObject(db.getEarnItem("com.example.app"), EarnIntegralItem.class);
        assertTrue(EarnIntegralItem.isFinish(stored.getStatus()));
        // An unknown pack yields JSON that parses to null.
        assertNull(JsonUtils.parseObject(db.getEarnItem("unknown"), EarnIntegralItem.class));

        EarnIntegralItem other = new EarnIntegralItem();
        other.setPack("998");
        db.saveEarnItems(JsonUtils.toJson(Arrays.asList(other)));
        assertEquals(2, ((List<?>) JsonUtils.parseObjectWithType(db.getEarnItems(), new TypeToken<List<EarnIntegralItem>>() {}.getType())).size());
        // Removing a pack answers true once and false after it is gone.
        assertTrue(db.removeEarnItem("998"));
        assertFalse(db.removeEarnItem("998"));
        db.clearEarnItems();
        assertFalse(db.containsEarnItem("com.example.app"));
    }

    @Test
    public void chapterCommentsKeepOneRecordPerChapter() throws Exception {
        IDBManager db = bind();
        assertNull(JsonUtils.parseObject(db.getCommentJson("b1", "c1"), CommentBeanForDB.class));
        CommentBeanForDB record = new CommentBeanForDB();
        record.setBookId("b1");
        record.setChapterId("c1");
        record.setCount(2);
        record.setData("[]");
        db.saveComment(JsonUtils.toJson(record));
        // Updating an existing chapter overwrites its count and data instead of adding a second
        // record.
        db.updateComment("b1", "c1", 3, "[{\"commentId\":\"7\"}]");
        db.updateComment("b1", "c2", 1, "[]");
        CommentBeanForDB stored = JsonUtils.parseObject(db.getCommentJson("b1", "c1"), CommentBeanForDB.class);
        assertEquals(3, stored.getCount());
        assertEquals("[{\"commentId\":\"7\"}]", stored.getData());
        // countMatches gives the stored count for the chapter, here 3 after the update.
        assertEquals(3, db.countMatches("b1", "c1"));
        // clearData deletes the comment records of every chapter of the book.
        db.clearData("b1");
        assertEquals(0, db.countMatches("b1", "c2"));
    }

    @Test
    public void adClicksAreCountedPerAdvertAndResetDaily() throws Exception {
        IDBManager db = bind();
        db.recordClick("c1", "adv1", null, "b1", 7);
        db.recordClick("c1", "adv1", null, "b1", 7);
        // A null argument and "sdk" in the third position are counted separately for the same
        // advert.
        db.recordClick("c1", "adv1", "sdk", "b1", 7);
        assertEquals(2, db.queryClickCount("c1", "adv1", null, "b1", 7));
        assertEquals(1, db.queryClickCount("c1", "adv1", "sdk", "b1", 7));
        // A different first argument has its own count, which starts at 0.
        assertEquals(0, db.queryClickCount("c2", "adv1", null, "b1", 7));
        db.resetDaily();
        assertEquals(0, db.queryClickCount("c1", "adv1", null, "b1", 7));
    }

    @Test
    public void downloadTasksKeepTheirIdAndChapters() throws Exception {
        IDBManager db = bind();
        DownloadTask request = new DownloadTask("b1", "三体");
        Chapter chapter = new Chapter();
        chapter.setId("c1");
        request.needDownloadChapters.add(chapter);
        ChapterDownloadTask task = ChapterDownloadTask.loadFromDownloadTask(request);
        db.saveDownloadTask(JsonUtils.toJson(task));
        // save() stores the task's chapter list apart from the row that saveDownloadTask writes;
        // load() reads it back below.
        task.save();
        db.saveDownloadTask(JsonUtils.toJson(ChapterDownloadTask.loadFromDownloadTask(new DownloadTask("b1", "三体"))));
        db.saveDownloadTask(JsonUtils.toJson(ChapterDownloadTask.loadFromDownloadTask(new DownloadTask("b2", "活着"))));
        // Saving the task gave the request the same id the task holds.
        assertEquals(task.getId(), request.id);

        Type type = new TypeToken<List<ChapterDownloadTask>>() {}.getType();
        List<ChapterDownloadTask> all = JsonUtils.parseObjectWithType(db.getAllDownloadTasks(), type);
        // A second task for b1 is stored as its own row, so three tasks exist in all.
        assertEquals(3, all.size());
        ChapterDownloadTask restored = all.get(0);
        assertTrue(restored.load());
        // The restored task rebuilds the request's chapter list.
        assertEquals(Arrays.asList(chapter), ChapterDownloadTask.createDownloadTask(restored).needDownloadChapters);

        // Deleting by a task rebuilt from the original request removes only that b1 task, leaving
        // one.
        db.deleteDownloadTask(JsonUtils.toJson(ChapterDownloadTask.loadFromDownloadTask(request)));
        String b1 = db.getBookDownloadTasks("b1");
        assertEquals(1, ((List<?>) JsonUtils.parseObjectWithType(b1, type)).size());
        // deleteDownloadTasks takes the JSON list of tasks to remove, here every task left for b1.
        db.deleteDownloadTasks(b1);
        assertEquals("[]", db.getBookDownloadTasks("b1"));
        task.delete();
        // After delete() the saved chapter list is gone, so load() answers false.
        assertFalse(task.load());
    }

    @Test
    public void downloadTaskOfABookWithThousandsOfLinkedChaptersIsSaved() throws Exception {
        // The download manager links each chapter to its neighbours before the task is saved.
        DownloadTask request = new DownloadTask("b1", "三体");
        Chapter previous = null;
        // 3000 chapters, each linked both ways to its neighbours, so any walk along the links from
        // one chapter reaches the whole list.
        for (int i = 0; i < 3000; i++) {
            Chapter chapter = new Chapter();
            chapter.setId("c" + i);
            chapter.setPreChapter(previous);
            if (previous != null) {
                previous.setNextChapter(chapter);
            }
            request.needDownloadChapters.add(chapter);
            previous = chapter;
        }
        ChapterDownloadTask task = ChapterDownloadTask.loadFromDownloadTask(request);
        task.save();
        assertTrue(task.load());
        // The chapters read back equal the saved ones in order.
        assertEquals(request.needDownloadChapters, task.getDownloadChapters());
        task.delete();
    }

    @Test
    public void callsFromAnotherProcessAreMarshalled() throws Exception {
        final IBinder service = Robolectric.setupService(DBManagerService.class).onBind(new Intent());
        // A binder without a local interface, as another process sees it: asInterface gives the proxy.
        IDBManager db = IDBManager.Stub.asInterface(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Forwards the raw transaction to the service's own binder, whose stub unmarshals
                // and dispatches it.
                return service.transact(code, data, reply, flags);
            }
        });
        db.saveBook(book("1", "三体", null));
        assertEquals("三体", JsonUtils.parseObject(db.queryBookJson("1"), ShelfBook.class).getBookName());
        db.recordClick("c1", "adv1", null, "b1", 7);
        assertEquals(1, db.queryClickCount("c1", "adv1", null, "b1", 7));
        assertTrue(db.deleteBookById("1"));
    }

    @Test
    public void processFlagsLiveInTheService() throws Exception {
        IDBManager db = bind();
        // linkItems stores a value under a key, which loadRemote reads back.
        db.linkItems("adFlag", "true");
        db.linkItems("page_shelf", "1");
        assertEquals("true", db.loadRemote("adFlag"));
        db.isSynced("adFlag");
        db.onPageDestroyed("page_shelf");
        // After isSynced on adFlag and onPageDestroyed on page_shelf, neither flag remains.
        assertNull(db.loadRemote("adFlag"));
        assertFalse(db.isPending("page_shelf"));
    }

    @Test
    public void version1ShelfIsMigratedToTheCurrentSchema() throws Exception {
        // The test writes the service's database file itself, before any bind has opened it.
        File file = RuntimeEnvironment.getApplication().getDatabasePath("freebook_comm.db");
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // A version-1 SHELF_BOOK table with only the early columns and one row.
        old.execSQL("CREATE TABLE SHELF_BOOK (_id INTEGER PRIMARY KEY AUTOINCREMENT, BOOKID TEXT NOT NULL UNIQUE,"
                + " BOOKNAME TEXT, AUTHORID TEXT, AUTHORNAME TEXT, LASTREADTIME INTEGER)");
        old.execSQL("INSERT INTO SHELF_BOOK (BOOKID, BOOKNAME, AUTHORNAME, LASTREADTIME) VALUES (?, ?, ?, ?)",
                new Object[]{"100", "围城", "钱锺书", 42L});
        // Version 1 makes the service's open run the upgrade path from that version.
        old.setVersion(1);
        old.close();

        IDBManager db = bind();
        ShelfBook book = JsonUtils.parseObject(db.queryBookJson("100"), ShelfBook.class);
        assertEquals("围城", book.getBookName());
        assertEquals("钱锺书", book.getAuthorName());
        assertEquals(Long.valueOf(42), book.getLastReadTime());
        // The migrated row keeps its old values and receives the Type_IxneRen book type.
        assertEquals(IBook.BookType.Type_IxneRen.ordinal(), book.getBookType());
        // The tables of later versions exist too.
        db.recordClick("c", "a", null, "b", 1);
        db.updateComment("b", "c", 1, "[]");
        assertEquals(1, db.queryClickCount("c", "a", null, "b", 1));
        assertEquals(1, db.countMatches("b", "c"));
    }
}
