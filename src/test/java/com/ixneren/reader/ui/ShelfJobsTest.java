package com.ixneren.reader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.ixneren.dbservice.aidl.ShelfBook;
import com.ixneren.dbservice.aidl.ShelfBookGroup;
import com.ixneren.dbservice.common.JsonUtils;
import com.ixneren.dbservice.entity.IBook;
import com.ixneren.reader.index.fragment.BookShelfFragment;
import com.ixneren.reader.ui.dialog.DeleteShelfBookDialog;
import com.ixneren.reader.ui.dialog.InvalidDialog;
import com.ixneren.reader.ui.util.AppDriver;
import com.ixneren.reader.ui.util.GlobalApp;
import com.ixneren.reader.util.MessageCenter;
import com.mianfeia.book.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Issue 10's jobs from the main frame: the shelf, its update check, adding and opening books,
 * edit mode, groups, the float menu, local import and recently read, on the real DB service.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = com.ixneren.reader.ui.util.TestGlobalApp.class)
public class ShelfJobsTest {

    interface Check {
        boolean done() throws Exception;
    }

    @Before
    public void deliverServiceConnections() {
        // The device has its external storage mounted (opening books and import need it).
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        AppDriver.idle();
    }

    static void waitFor(Check check) throws Exception {
        for (int i = 0; i < 200 && !check.done(); i++) {
            AppDriver.idle();
            Thread.sleep(25);
        }
        assertTrue("timed out", check.done());
    }

    static ShelfBook book(String id, String name, long lastRead, String groupId) throws Exception {
        ShelfBook book = new ShelfBook();
        book.setBookId(id);
        book.setBookName(name);
        book.setLastReadTime(lastRead);
        book.setGroupId(groupId);
        GlobalApp.getDbService().saveBook(JsonUtils.toJson2(book));
        return book;
    }

    static ShelfBook dbBook(String id) throws Exception {
        return JsonUtils.parseObject(GlobalApp.getDbService().queryBookJson(id), ShelfBook.class);
    }

    static BookShelfFragment shelf(FrameActivity frame) {
        return (BookShelfFragment) AppDriver.shownTab(frame);
    }

    static List<IBook> items(FrameActivity frame) {
        return ReflectionHelpers.getField(shelf(frame), "books");
    }

    /** The shelf items among the given ids (books by id, groups by group id), in shelf order. */
    static List<String> mine(FrameActivity frame, String prefix) {
        List<String> ids = new ArrayList<>();
        for (IBook item : items(frame)) {
            String id = item instanceof ShelfBook ? ((ShelfBook) item).getBookId()
                    : item instanceof ShelfBookGroup ? ((ShelfBookGroup) item).getGroupId() : "";
            if (id.startsWith(prefix)) {
                ids.add(id);
            }
        }
        return ids;
    }

    static FrameActivity shelfFrame(String prefix, int expected) throws Exception {
        final FrameActivity frame = AppDriver.startMainFrame();
        frame.onBackPressed(); // the first-run guide
        AppDriver.idleFor(1000); // the shelf's resume message (1282) comes before a user taps
        waitFor(() -> mine(frame, prefix).size() == expected);
        return frame;
    }

    @Test
    public void shelfShowsBooksAndNonEmptyGroupsByLastReadWithUpdateBadges() throws Exception {
        ShelfBook newest = book("s1-a", "最近读的书", 3000L, "");
        newest.setUpdateCount(120);
        GlobalApp.getDbService().saveBook(JsonUtils.toJson2(newest));
        book("s1-b", "旧书", 1000L, "");
        book("s1-c", "分组里的书", 1500L, "s1-g");
        GlobalApp.getDbService().saveGroup(JsonUtils.toJson2(new ShelfBookGroup("s1-g", "我的分组", 2000L)));
        GlobalApp.getDbService().saveGroup(JsonUtils.toJson2(new ShelfBookGroup("s1-empty", "空分组", 5000L)));

        FrameActivity frame = shelfFrame("s1-", 3);
        assertEquals(java.util.Arrays.asList("s1-a", "s1-g", "s1-b"), mine(frame, "s1-"));
        ShelfBookGroup group = (ShelfBookGroup) items(frame).get(items(frame).indexOf(new ShelfBookGroup("s1-g", null, null)));
        assertEquals("s1-c", group.getBooks().get(0).getBookId());
        // An empty group is dropped from the database as the shelf loads.
        assertFalse(GlobalApp.getDbService().hasGroup("s1-empty"));

        View cell = shelf(frame).findBookView(newest);
        TextView badge = (TextView) cell.findViewById(R.id.shelf_book_chapter_update_tip);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertTrue(badge.getText().toString().contains("99+"));
    }

    @Test
    public void pullToRefreshSavesNewChapterCountsFromServer() throws Exception {
        ShelfBook book = book("10003", "江湖小厨", 4000L, "");
        book.setLastChapter("3001");
        GlobalApp.getDbService().saveBook(JsonUtils.toJson2(book));
        FrameActivity frame = shelfFrame("10003", 1);

        SwipeRefreshLayout refresh = (SwipeRefreshLayout) frame.findViewById(R.id.content_grid_view_layout);
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        waitFor(() -> dbBook("10003").getUpdateCount() == 2 && !refresh.isRefreshing());
        ShelfBook saved = dbBook("10003");
        assertEquals(1, saved.getIsRed());
        assertEquals("3003", saved.getLastChapter());
        waitFor(() -> ((ShelfBook) items(frame).get(items(frame).indexOf(saved))).getUpdateCount() == 2);
    }

    @Test
    public void addMessageFromOtherPagesPutsBookOnShelfOnce() throws Exception {
        FrameActivity frame = shelfFrame("s3-", 0);
        ShelfBook added = new ShelfBook();
        added.setBookId("s3-a");
        added.setBookName("新加的书");
        added.setLastReadTime(System.currentTimeMillis());
        for (int i = 0; i < 2; i++) {
            Message message = Message.obtain();
            message.what = 1296;
            message.obj = added;
            MessageCenter.dispatchMessage(message);
            waitFor(() -> mine(frame, "s3-").size() == 1);
        }
        assertTrue(GlobalApp.getDbService().containsBook("s3-a"));
        assertEquals(1, mine(frame, "s3-").size());
    }

    @Test
    public void tapOpensReaderAndMissingTxtAsksToRemove() throws Exception {
        book("s4-online", "在线书", 9_000_000_000_000L, "");
        ShelfBook txt = book("/sdcard/nothing-here/s4.txt", "丢失的书", 8_000_000_000_000L, "");
        txt.setCustomBookType(IBook.BookType.Type_Txt);
        GlobalApp.getDbService().saveBook(JsonUtils.toJson2(txt));
        FrameActivity frame = shelfFrame("s4-", 1);

        shelf(frame).findBookView(dbBook("s4-online")).performClick();
        AppDriver.idleFor(3000); // the cover-flip animation
        assertNotNull(AppDriver.follow(frame, ReadActivity.class));

        waitFor(() -> shelf(frame).findBookView(txt) != null);
        shelf(frame).findBookView(txt).performClick();
        AppDriver.idle();
        InvalidDialog dialog = (InvalidDialog) frame.getFragmentManager().findFragmentByTag(InvalidDialog.class.getName());
        assertNotNull(dialog);
        dialog.getView().findViewById(R.id.ygz_common_bottom_check).performClick();
        dialog.getView().findViewById(R.id.ygz_common_bottom_sure).performClick();
        waitFor(() -> !GlobalApp.getDbService().containsBook(txt.getBookId()));
    }
}
