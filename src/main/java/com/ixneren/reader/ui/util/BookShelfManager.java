/*
 * Keeps a reading app's bookshelf in memory (shelf books, book groups and an optional advert) in
 * step with a database service reached through GlobalApp.getDbService(), which is passed and
 * returns JSON strings. Most mutating requests are packed into Messages and sent to the worker
 * thread of SafeHandlerThread, where onWorkerMessage dispatches them to the private *InBackground
 * methods. Most of those methods write to the database and then rebuild the in-memory lists
 * through loadBooks. Lists handed across threads are parked in MemoryStore under a key made of a
 * prefix and the list's hashCode, and the worker takes them back by that key. Most changes end
 * with MSG_NOTIFY_CHANGED posted to the main thread, where the single OnShelfChangedListener is
 * called. It also writes and reads an encrypted per-book ".fb" info file and indexes books bundled
 * under the book_data assets folder.
 */
package com.ixneren.reader.ui.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.ixneren.ads.bean.AdvertData;
import com.ixneren.dbservice.DBManagerService;
import com.ixneren.dbservice.aidl.ShelfBook;
import com.ixneren.dbservice.aidl.ShelfBookGroup;
import com.ixneren.dbservice.common.JsonUtils;
import com.ixneren.dbservice.common.FileUtils;
import com.ixneren.dbservice.entity.IBook;
import com.ixneren.reader.common.SafeHandlerThread;
import com.ixneren.reader.crypto.TextCipher;
import com.ixneren.reader.util.MessageCenter;
import com.ixneren.reader.util.ShelfCoverCache;
import com.ixneren.readerapi.common.GlobalConstants;
import com.ixneren.readerapi.utils.MemoryStore;
import com.common.libraries.util.WvLogger;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton whose shelf state is read by callers on any thread and mutated mostly on its own
 * worker thread; the main-thread side only forwards change notifications to the listener.
 */
public class BookShelfManager extends SafeHandlerThread {

    /**
     * Codes 256 to 263 are handled only in onWorkerMessage, and each one maps to a single private
     * operation or to loadBooks.
     */
    private static final int MSG_LOAD_BOOKS = 256;
    private static final int MSG_DELETE_BOOKS = 257;
    private static final int MSG_ADD_BOOK = 258;
    private static final int MSG_UPDATE_BOOKS = 259;
    private static final int MSG_MOVE_BOOKS = 260;
    private static final int MSG_ADVERT = 261;
    private static final int MSG_ADD_BOOKS = 262;
    private static final int MSG_LOAD_ASSETS = 263;

    /**
     * Sent to the main thread after shelf changes, so that the listener is always called on the
     * main thread and not on the worker.
     */
    private static final int MSG_NOTIFY_CHANGED = 512;

    /**
     * Created lazily by getInstance and reset to null by release, after which the next getInstance
     * call builds a fresh manager with empty state.
     */
    private static BookShelfManager instance;
    private static final String TAG = BookShelfManager.class.getSimpleName();
    /**
     * Only one listener is held; setListener replaces any earlier one, and while it is null the
     * change notifications are silently dropped.
     */
    private OnShelfChangedListener listener;

    /**
     * Bundle key whose value is the MemoryStore key under which the list of books for a queued
     * operation is parked.
     */
    private static final String KEY_LIST = "list";

    /**
     * Serves as the monitor in loadBooks, so that two reloads cannot interleave their clear and
     * fill steps; it is emptied on every load.
     */
    private Vector<IBook> allBooks = new Vector<>();
    /**
     * Books from queryBooksJson at the last load, plus books prepended by the add paths until the
     * next reload replaces the whole list.
     */
    private Vector<ShelfBook> shelfBooks = new Vector<>();
    /**
     * After a load, this holds only the groups that still have at least one database book; empty
     * groups are deleted from the database instead.
     */
    private Vector<ShelfBookGroup> shelfGroups = new Vector<>();
    /**
     * Non-null only while a visible AdvertData has been set; getAllShelfItems puts it at the front
     * of the list.
     */
    private AdvertData advert;

    private Context context;

    /**
     * Synchronized so that concurrent first calls cannot build two managers.
     */
    public synchronized static BookShelfManager getInstance() {
        if (instance == null) {
            instance = new BookShelfManager();
        }
        return instance;
    }

    /**
     * Returns the same singleton as getInstance; any thread start comes from constructing
     * SafeHandlerThread, not from anything done here.
     */
    public static BookShelfManager startThread() {
        return getInstance();
    }

    private BookShelfManager() {
        super();
        context = GlobalApp.getInstance();
        // The static appContext is set before any database call, because every later query goes
        // through the database service.
        DBManagerService.appContext = context;
    }

    /**
     * 设置书架内容是否改变的监听器,内容改变的时候会回调
     *
     * @param listener
     */
    public void setListener(OnShelfChangedListener listener) {
        this.listener = listener;
    }
    /**
     * 异步加载书架内容
     */
    public void requestLoad(boolean isTewooPage) {
        Message message = Message.obtain();
        message.what = MSG_LOAD_BOOKS;
        // The flag travels boxed as a Boolean in obj, and onWorkerMessage casts it back to
        // boolean, so obj must never be null here.
        message.obj = isTewooPage;
        sendToWorker(message);
    }

    /**
     * 加载书架内容
     */
    public void loadBooks(boolean isTewooPage) {
        // Rebuilds all the lists from the database and then notifies. Callers must expect the
        // lists to be empty for a short time while a load is in progress.
        synchronized (allBooks) {
            allBooks.clear();
            shelfBooks.clear();
            shelfGroups.clear();

            try {
                // A failure in the query or in parsing is caught below, which leaves shelfBooks
                // empty or partly filled, while groups are still loaded.
                List<ShelfBook> localBooks = (List<ShelfBook>) JsonUtils.parseObjectWithType(
                        GlobalApp.getDbService().queryBooksJson(),
                        new TypeToken<List<ShelfBook>>() {
                        }.getType()
                );
                if (null != localBooks && !localBooks.isEmpty()) {
                    for (ShelfBook book : localBooks) {
                        // Only on the Tewoo page are text books checked on disk. A Type_Txt book
                        // whose bookId path no longer exists is removed from the database and is
                        // not shown; off that page every book is kept.
                        if (isTewooPage) {
                            if (book.getBookType() == IBook.BookType.Type_Txt.ordinal()) {
                                // For Type_Txt books the bookId is used as the file path, which
                                // matches deleteBooksInBackground deleting the file at that id.
                                if (FileUtils.isFileExists(book.getBookId())) {
                                    // Only Type_IxneRen books produce a backup file. Other
                                    // types pass through backupBookInfo unchanged.
                                    backupBookInfo(book);
                                    shelfBooks.add(book);
                                } else {
                                    GlobalApp.getDbService().removeBook(JsonUtils.toJson(book));
                                }
                            } else {
                                // Non-text books on the Tewoo page skip the file check and are
                                // always kept.
                                backupBookInfo(book);
                                shelfBooks.add(book);
                            }
                        } else {
                            backupBookInfo(book);
                            shelfBooks.add(book);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                List<ShelfBookGroup> groups = (List<ShelfBookGroup>) JsonUtils.parseObjectWithType(
                        GlobalApp.getDbService().queryGroupsJson(),
                        new TypeToken<List<ShelfBookGroup>>() {
                        }.getType()
                );
                if (null != groups && !groups.isEmpty()) {
                    for (ShelfBookGroup group : groups) {
                        // A group is kept only when its database book list is non-empty. An empty
                        // group is removed from the database here, which is also how groups
                        // emptied by moveBook or moveBooksInBackground get cleaned up.
                        if (group.getDataBaseBooks() != null && !group.getDataBaseBooks().isEmpty()) {
                            shelfGroups.add(group);
                        } else {
                            GlobalApp.getDbService().removeGroup(JsonUtils.toJson(group));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Posted while the lock is still held; the listener runs later on the main thread,
            // once the handler gets to the message.
            sendEmptyToMain(MSG_NOTIFY_CHANGED);
        }
    }

    /**
     * Asks the database rather than shelfBooks, so grouped books and books not yet loaded also
     * count. It returns false for a null or empty id or when the call throws.
     */
    public boolean isBookInShelf(String bookId) {
        boolean isOn = false;
        WvLogger.e(TAG, "isBookInShelf bookid is " + bookId);
        if (!TextUtils.isEmpty(bookId)) {
            try {
                isOn = GlobalApp.getDbService().containsBook(bookId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isOn;
    }

    /**
     * 添加一本书到书架(异步)
     *
     * @param book
     */
    public void addBook(ShelfBook book) {
        // The duplicate check runs on the calling thread; addBookInBackground checks again on the
        // worker, so a book queued twice is saved only once.
        if (book != null && !isBookInShelf(book.getBookId())) {
            Message message = Message.obtain();
            message.what = MSG_ADD_BOOK;
            message.obj = book;
            sendToWorker(message);
        }
    }

    /**
     * 添加书籍(多本)
     *
     * @param books
     */
    public void addBooks(List<ShelfBook> books) {
        if (null != books && !books.isEmpty()) {
            // The list is copied, so that later additions or removals on the caller's list do not
            // change the queued work; the worker clears this copy when it is done.
            List<ShelfBook> list = new ArrayList<>(books.size());
            list.addAll(books);

            // The key is the prefix plus the copy's hashCode, for example "add_books_" + 987 gives
            // "add_books_987"; the worker looks it up again with MemoryStore.take.
            String key = "add_books_" + list.hashCode();
            MemoryStore.put(key, list);

            Bundle bundle = new Bundle();
            bundle.putString(KEY_LIST, key);

            Message message = Message.obtain();
            message.what = MSG_ADD_BOOKS;
            message.setData(bundle);
            sendToWorker(message);
        }
    }

    /**
     * Clear cached advert information.
     */
    public void clearAdvert() {
        // Runs directly on the calling thread and notifies only when an advert was actually
        // cleared, so repeated calls stay silent.
        if (advert != null) {
            advert = null;
            sendEmptyToMain(MSG_NOTIFY_CHANGED);
        }
    }

    /**
     * Set cached advert information.
     *
     * @param data advert information.
     */
    public void setAdvert(Object data) {
        // Only AdvertData instances are queued; whether the advert is shown is decided on the
        // worker by its visibility flag.
        if (null != data && data instanceof AdvertData) {
            Message message = Message.obtain();
            message.what = MSG_ADVERT;
            message.obj = data;
            sendToWorker(message);
        }
    }

    public void updateBook(ShelfBook book) {
        // Does nothing unless the database already has the book. It goes through updateBooks with
        // chapterFlag false, so the full save and the group refresh both apply.
        if (book != null && isBookInShelf(book.getBookId())) {
            List<ShelfBook> single = new ArrayList<>();
            single.add(book);
            updateBooks(single, false);
        }
    }

    /**
     * 更新书籍
     *
     * @param books
     * @param chapterFlag
     */
    public void updateBooks(List<ShelfBook> books, boolean chapterFlag) {
        // With chapterFlag true the worker calls saveBookOnly and leaves groups alone; with false
        // it does a full saveBook and refreshes the book's group.
        if (null != books && !books.isEmpty()) {
            List<ShelfBook> list = new ArrayList<>(books.size());
            list.addAll(books);

            String key = "upd_books_" + list.hashCode();
            MemoryStore.put(key, list);

            Bundle bundle = new Bundle();
            bundle.putString(KEY_LIST, key);
            bundle.putBoolean("chapterFlag", chapterFlag);

            Message message = Message.obtain();
            message.what = MSG_UPDATE_BOOKS;
            message.setData(bundle);
            sendToWorker(message);
        }
    }

    /**
     * 添加一本书到书架(在调用线程中执行)
     *
     * @param book
     */
    public void addBookAsync(ShelfBook book) {
        // Same steps as MSG_ADD_BOOK but without the hop to the worker; the change notification
        // still reaches the listener through the main handler.
        addBookInBackground(book);
    }

    /**
     * 在后台线程将书添加到书架
     *
     * @param book
     */
    private void addBookInBackground(ShelfBook book) {
        // The database save comes before the in-memory prepend, so if saveBook throws, shelfBooks
        // is left unchanged and no notification is sent.
        if (!isBookInShelf(book.getBookId())) {
            WvLogger.e2(this, "addBookInBackground is 2 " + book.getGroupId());
            try {
                GlobalApp.getDbService().saveBook(JsonUtils.toJson(book));
                // Prepending at index 0 makes the book visible at once without a full reload; a
                // later loadBooks replaces the list anyway.
                shelfBooks.add(0, book);
                sendEmptyToMain(MSG_NOTIFY_CHANGED);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 在后台线程将广告信息缓存
     *
     * @param data
     */
    private void setAdvertInBackground(Object data) {
        // Any value that is not a visible AdvertData clears the advert, and a notification is sent
        // in every case.
        if (data instanceof AdvertData) {
            AdvertData advertData = (AdvertData) data;
            if (advertData.isVisiable()) {
                advert = advertData;
            } else {
                advert = null;
            }
        } else {
            advert = null;
        }
        sendEmptyToMain(MSG_NOTIFY_CHANGED);
    }

    /**
     * get all books in db
     *
     * @return
     */
    public List<ShelfBook> getDbBooks() {
        // Uses queryAllBooksJson, unlike loadBooks, which uses queryBooksJson. It returns null
        // when the query or the parse fails, so callers must handle null.
        List<ShelfBook> dbBooks = null;
        try {
            dbBooks = (List<ShelfBook>) JsonUtils.parseObjectWithType(
                    GlobalApp.getDbService().queryAllBooksJson(),
                    new TypeToken<List<ShelfBook>>() {
                    }.getType()
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dbBooks;
    }
    public ShelfBook getDbBook(String bookId) {
        ShelfBook book = null;
        try {
            // Returns null when the book is missing or when the query or parse fails.
            book = JsonUtils.parseObject(GlobalApp.getDbService().queryBookJson(bookId), ShelfBook.class);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return book;
    }

    public List<IBook> getAllShelfItems() {
        // Builds a new list on each call, so callers may sort or change it without touching the
        // shared lists. Books and groups are mixed and ordered by last read time, newest first.
        List<IBook> items = new ArrayList<>();
        // Added first, and the comparator also sorts any AdvertData ahead of every other item.
        if (advert != null) items.add(advert);
        if (!shelfBooks.isEmpty()) items.addAll(shelfBooks);
        if (!shelfGroups.isEmpty()) items.addAll(shelfGroups);
        sortByLastRead(items);
        return items;
    }

    /**
     * 从书架中删除书籍
     *
     * @param books
     * @param deleteSrc 是否删除本书的源文件
     */
    public void deleteBooks(List<ShelfBook> books, boolean deleteSrc) {
        if (null != books && !books.isEmpty()) {
            // Unlike the other bulk methods, the caller's own list is parked without copying, and
            // the worker empties it after deleting, so callers must not reuse the list they passed
            // in.
            String key = "del_books_" + books.hashCode();
            MemoryStore.put(key, books);

            Bundle bundle = new Bundle();
            bundle.putString(KEY_LIST, key);
            bundle.putBoolean("delete_cache", deleteSrc);

            Message message = Message.obtain();
            message.what = MSG_DELETE_BOOKS;
            message.setData(bundle);
            sendToWorker(message);
        }
    }

    /**
     * 从书架中移除书籍
     *
     * @param book
     */
    public void removeBook(ShelfBook book, boolean isTewooPage) {

        // On the Tewoo page this only queues a full reload, which drops text books whose files are
        // gone. Otherwise the book is removed from memory and the listener is notified before the
        // database row is deleted.
        if (isTewooPage) {
            requestLoad(isTewooPage);
        } else {
            // Membership is decided by ShelfBook equality; a book that is not in memory is left in
            // the database as well.
            if (shelfBooks == null || !shelfBooks.contains(book)) return;
            shelfBooks.remove(book);
            sendEmptyToMain(MSG_NOTIFY_CHANGED);
            try {
                // The stored JSON is looked up by id and passed to removeBook, rather than
                // serialising the caller's object.
                String json = GlobalApp.getDbService().queryBookJson(book.getBookId());
                if (null != json && !json.isEmpty()) {
                    GlobalApp.getDbService().removeBook(json);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 从数据库删除小说
     *
     * @param bookId
     * @return
     */
    public boolean deleteFromDb(String bookId) {
        boolean isDeleted = false;
        try {
            // Touches only the database: shelfBooks and the listener are not updated until the
            // next load.
            isDeleted = GlobalApp.getDbService().deleteBookById(bookId);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isDeleted;
    }

    /**
     * 是否已有同名分组
     *
     * @param groupName
     * @return
     */
    public boolean hasGroupName(String groupName) {
        try {
            // Any failure returns false, the same result as "no such group name".
            return GlobalApp.getDbService().hasGroupName(groupName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 更新分组信息
     *
     * @param group
     */
    public void updateGroup(ShelfBookGroup group) {
        try {
            // The group is saved on the calling thread, and only after a successful save is anyone
            // notified.
            GlobalApp.getDbService().saveGroup(JsonUtils.toJson(group));
            // With no listener registered, the change is broadcast through MessageCenter as message
            // 514 instead.
            if (listener != null) {
                sendEmptyToMain(MSG_NOTIFY_CHANGED);
            } else {
                Message message = Message.obtain();
                message.what = 514;
                MessageCenter.dispatchMessage(message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 移动书籍到分组
     *
     * @param books
     * @param newGroupId
     */
    public void moveBooks(List<ShelfBook> books, String newGroupId) {
        if (null != books && !books.isEmpty()) {
            // The list is copied so that the queued move is not affected by later changes to the
            // caller's list. A null or empty group id means the books are moved out of any group.
            List<ShelfBook> newBooks = new ArrayList<>(books.size());
            newBooks.addAll(books);

            String key = "move_books_" + newBooks.hashCode();
            MemoryStore.put(key, newBooks);

            Bundle bundle = new Bundle();
            bundle.putString(KEY_LIST, key);
            bundle.putString("group", newGroupId);

            Message message = Message.obtain();
            message.what = MSG_MOVE_BOOKS;
            message.setData(bundle);
            sendToWorker(message);
        }
    }

    @Override
    protected void onMainMessage(Message msg) {
        switch (msg.what) {
            case MSG_NOTIFY_CHANGED:
                if (listener != null) {
                    listener.onShelfChanged();
                }
                break;
        }
    }

    @Override
    protected void onWorkerMessage(Message msg) {
        switch (msg.what) {
            case MSG_ADD_BOOKS:
                if (msg.getData() != null) {
                    String listName = msg.getData().getString(KEY_LIST);
                    if (!TextUtils.isEmpty(listName)) {
                        addBooksInBackground((List<ShelfBook>) MemoryStore.take(listName));
                    }
                }
                break;
            case MSG_LOAD_BOOKS:
                // Unboxes the Boolean set by requestLoad.
                loadBooks((boolean) msg.obj);
                break;

            case MSG_DELETE_BOOKS:
                if (msg.getData() != null) {
                    String listName = msg.getData().getString(KEY_LIST);
                    if (!TextUtils.isEmpty(listName)) {
                        deleteBooksInBackground((List<ShelfBook>) MemoryStore.take(listName), msg.getData().getBoolean("delete_cache"));
                    }
                }
                break;

            case MSG_ADD_BOOK:
                addBookInBackground((ShelfBook) msg.obj);
                break;

            case MSG_UPDATE_BOOKS:
                if (msg.getData() != null) {
                    String listName = msg.getData().getString(KEY_LIST);
                    if (!TextUtils.isEmpty(listName)) {
                        updateBooksInBackground((List<ShelfBook>) MemoryStore.take(listName), msg.getData().getBoolean("chapterFlag"));
                    }
                }
                break;

            case MSG_MOVE_BOOKS:
                if (msg.getData() != null) {
                    String listName = msg.getData().getString(KEY_LIST);
                    if (!TextUtils.isEmpty(listName)) {
                        moveBooksInBackground((List<ShelfBook>) MemoryStore.take(listName), msg.getData().getString("group"));
                    }
                }
                break;
            case MSG_ADVERT:
                setAdvertInBackground(msg.obj);
                break;

            case MSG_LOAD_ASSETS:
                loadAssetBookList();
                break;
        }
    }

    /**
     * Locks shelfBooks and then, inside loadBooks, allBooks, so this path always takes the two
     * locks in that order. Each book is saved in turn; if a save throws, the earlier books stay
     * saved and the loop stops without a reload.
     */
    private void addBooksInBackground(List<ShelfBook> books) {
        synchronized (shelfBooks) {
            if (null != books && !books.isEmpty()) {
                try {
                    for (ShelfBook book : books) {
                        GlobalApp.getDbService().saveBook(JsonUtils.toJson(book));
                        // Only ungrouped books are prepended; grouped ones show up through their
                        // group after the reload below.
                        if (TextUtils.isEmpty(book.getGroupId())) {
                            shelfBooks.add(0, book);
                        }
                    }
                    books.clear();
                    // The full reload replaces the prepended entries with the database's view and
                    // sends the notification.
                    loadBooks(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 在后台线程中修改书籍
     *
     * @param books
     */
    private void updateBooksInBackground(List<ShelfBook> books, Boolean chapterFlag) {
        // Books that are no longer in the database are skipped. With chapterFlag false a book's
        // group gets its creation time set to the book's last read time and its cover rebuilt, and
        // an empty group is removed instead.
        WvLogger.e2(this, "updateBookInBackground is " + chapterFlag);
        if (null != books && !books.isEmpty()) {
            try {
                for (ShelfBook book : books) {
                    if (isBookInShelf(book.getBookId())) {
                        if (!chapterFlag) {
                            GlobalApp.getDbService().saveBook(JsonUtils.toJson(book));

                            if (!TextUtils.isEmpty(book.getGroupId())) {
                                String groupInfo = GlobalApp.getDbService().queryGroupJson(book.getGroupId());
                                if (null != groupInfo && !groupInfo.isEmpty()) {
                                    ShelfBookGroup group = JsonUtils.parseObject(groupInfo, ShelfBookGroup.class);
                                    if (group.getDataBaseBooks() != null && !group.getDataBaseBooks().isEmpty()) {
                                        // For example, a book last read at 1700 makes its group's
                                        // creation time 1700.
                                        group.setGroupCreateTime(book.getLastReadTime());
                                        GlobalApp.getDbService().saveGroup(JsonUtils.toJson(group));
                                        ShelfCoverCache.buildGroupCover(group);
                                    } else {
                                        // The group JSON returned by the query is passed back
                                        // as-is to identify the group to remove.
                                        GlobalApp.getDbService().removeGroup(groupInfo);
                                    }
                                }
                            }
                        } else {
                            // Chapter-only updates skip all group handling.
                            GlobalApp.getDbService().saveBookOnly(JsonUtils.toJson(book));
                        }
                    }
                }
                books.clear();
                loadBooks(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs on the calling thread and changes the caller's ShelfBook in place. A null group id is
     * stored as "", meaning no group. Covers are rebuilt for the old and new groups while they
     * still have books, and an old group left empty is removed from the database by the loadBooks
     * call at the end.
     */
    public void moveBook(ShelfBook book, String groupId) {
        if (book != null) {
            try {
                String oldGroupId = book.getGroupId();
                // Normalising null to "" keeps the stored group id a string, and TextUtils.isEmpty
                // treats the two the same in later checks.
                if (groupId == null) groupId = "";
                book.setGroupId(groupId);
                GlobalApp.getDbService().saveBook(JsonUtils.toJson(book));

                if (!TextUtils.isEmpty(oldGroupId)) {
                    String groupInfo = GlobalApp.getDbService().queryGroupJson(oldGroupId);
                    if (null != groupInfo && !groupInfo.isEmpty()) {
                        ShelfBookGroup group = JsonUtils.parseObject(groupInfo, ShelfBookGroup.class);
                        if (group != null) {
                            if (group.getDataBaseBooks() != null && !group.getDataBaseBooks().isEmpty()) {
                                ShelfCoverCache.buildGroupCover(group);
                            }
                        }
                    }
                }

                if (!TextUtils.isEmpty(groupId)) {
                    String groupInfo = GlobalApp.getDbService().queryGroupJson(groupId);
                    if (null != groupInfo && !groupInfo.isEmpty()) {
                        ShelfBookGroup group = JsonUtils.parseObject(groupInfo, ShelfBookGroup.class);
                        if (group != null) {
                            if (group.getDataBaseBooks() != null && !group.getDataBaseBooks().isEmpty()) {
                                ShelfCoverCache.buildGroupCover(group);
                            }
                        }
                    }
                }

                loadBooks(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 在后台线程将书籍移动到分组
     *
     * @param books
     * @param groupId
     */
    private void moveBooksInBackground(List<ShelfBook> books, String groupId) {
        // Same per-book steps as moveBook, but on the worker and for a list. Covers are rebuilt
        // once per book, so moving three books into group G rebuilds G's cover three times, and
        // empty old groups are left for loadBooks to delete.
        if (null != books && !books.isEmpty()) {
            try {
                for (ShelfBook book : books) {
                    String oldGroupId = book.getGroupId();
                    if (TextUtils.isEmpty(groupId)) {
                        book.setGroupId("");
                    } else {
                        book.setGroupId(groupId);
                    }
                    WvLogger.e2(this, "testuserrrr>>>>>>>>" + book.getGroupId());
                    GlobalApp.getDbService().saveBook(JsonUtils.toJson(book));

                    if (!TextUtils.isEmpty(oldGroupId)) {
                        String groupInfo = GlobalApp.getDbService().queryGroupJson(oldGroupId);
                        if (null != groupInfo && !groupInfo.isEmpty()) {
                            ShelfBookGroup group = JsonUtils.parseObject(groupInfo, ShelfBookGroup.class);
                            if (groupInfo != null && group.getDataBaseBooks() != null && !group.getDataBaseBooks().isEmpty()) {
                                ShelfCoverCache.buildGroupCover(group);
                            }
                        }
                    }

                    if (!TextUtils.isEmpty(groupId)) {
                        String groupInfo = GlobalApp.getDbService().queryGroupJson(groupId);
                        if (null != groupInfo && !groupInfo.isEmpty()) {
                            ShelfBookGroup group = JsonUtils.parseObject(groupInfo, ShelfBookGroup.class);
                            if (group.getDataBaseBooks() != null && !group.getDataBaseBooks().isEmpty()) {
                                ShelfCoverCache.buildGroupCover(group);
                            }
                        }
                    }
                }
                books.clear();
                loadBooks(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 从磁盘和数据库删除书籍
     *
     * @param books
     * @param deleteSrc 是否删除本书的源文件
     */
    private void deleteBooksInBackground(List<ShelfBook> books, boolean deleteSrc) {
        // Source files are deleted first when deleteSrc is set, then every book is removed from
        // the database in one deleteBooks call and from memory in one removeAll. Each affected
        // group then has its cover rebuilt if it still has books, or is deleted if it is empty.
        if (null != books && !books.isEmpty()) {
            try {
                List<ShelfBook> remove = new ArrayList<>();
                for (ShelfBook book : books) {
                    if (deleteSrc) {
                        // Text books are single files addressed by bookId; other types live in a
                        // directory under BOOK_DIR, which also holds the ".fb" backup written by
                        // backupBookInfo.
                        if (book.getBookType() == IBook.BookType.Type_Txt.ordinal()) {
                            FileUtils.deleteFile(book.getBookId());
                        } else {
                            FileUtils.deleteDir(GlobalConstants.BOOK_DIR + "/" + book.getBookId());
                        }
                    }
                    remove.add(book);
                }
                GlobalApp.getDbService().deleteBooks(JsonUtils.toJson(remove));
                shelfBooks.removeAll(remove);

                for (ShelfBook book : remove) {
                    String groupId = book.getGroupId();
                    if (!TextUtils.isEmpty(groupId)) {
                        // A group shared by several deleted books is looked up once per book, so
                        // its cover may be rebuilt more than once.
                        String groupInfo = GlobalApp.getDbService().queryGroupJson(groupId);
                        if (null != groupInfo && !groupInfo.isEmpty()) {
                            ShelfBookGroup group = JsonUtils.parseObject(groupInfo, ShelfBookGroup.class);
                            if (group != null){
                                if (group.getDataBaseBooks() != null && !group.getDataBaseBooks().isEmpty()) {
                                    ShelfCoverCache.buildGroupCover(group);
                                } else {
                                    GlobalApp.getDbService().deleteGroup(groupInfo);
                                    shelfGroups.remove(group);
                                }
                            }
                        }
                    }
                }
                books.clear();
                remove.clear();
                // The reload replaces shelfBooks and shelfGroups as a whole and sends the
                // notification.
                loadBooks(false);
            } catch (Exception e) {
                e.printStackTrace();
                // On failure the parked list is still emptied, but no reload or notification
                // happens, so the in-memory lists may lag behind the database.
                books.clear();
            }
        }
    }

    /**
     * Sort books in by last read time.
     *
     * @param books
     */
    public void sortByLastRead(List<? extends IBook> books) {
        // Sorts in place, newest last-read time first, with AdvertData always at the front. For
        // example, times 300, null and 500 become 500, 300 and null, because null counts as 0. If
        // a ConcurrentModificationException occurs, it is only printed and the list keeps whatever
        // order it had.
        try {
            if (null != books && books.size() > 1) {
                Collections.sort(books, new Comparator<IBook>() {
                    @Override
                    public int compare(IBook lhs, IBook rhs) {
                        // This starting value is overwritten in every branch below.
                        int result = -1;
                        if (lhs instanceof AdvertData) {
                            // lhs is AdvertData
                            result = -1;
                        } else if (rhs instanceof AdvertData) {
                            // rhs is AdvertData
                            result = 1;
                        } else {
                            // A missing last read time counts as 0, so items that were never read
                            // sort after every item that was.
                            long thisTime = 0;
                            Long this_time = lhs.getLastReadTime();
                            if (null != this_time) {
                                thisTime = this_time;
                            }
                            long otherTime = 0;
                            Long other_time = rhs.getLastReadTime();
                            if (null != other_time) {
                                otherTime = other_time;
                            }
                            if (thisTime > otherTime) {
                                // this is greater than other
                                result = -1;
                            } else if (thisTime == otherTime) {
                                // this is equal to other
                                result = 0;
                            } else {
                                // this is less than other
                                result = 1;
                            }
                        }
                        return result;
                    }
                });
            }
        } catch (ConcurrentModificationException e) {
            e.printStackTrace();
        }
    }

    /**
     * 备份书籍信息到本地文件
     *
     * @param book
     */
    public void backupBookInfo(ShelfBook book) {
        // Writes the book's id, name and author as JSON under the short keys i, n and an, encrypts
        // it with TextCipher and stores it as UTF-8 in BOOK_DIR/<bookId>/.fb. An existing file is
        // never rewritten, so later changes to the name or author do not reach the backup.
        if (IBook.BookType.Type_IxneRen.ordinal() == book.getBookType()) {
            File dirFile = new File(GlobalConstants.BOOK_DIR, book.getBookId());
            if (!dirFile.isDirectory() || !dirFile.exists()) {
                // mkdirs also creates missing parent folders. Its result is not checked, and if
                // the folder is missing, the createNewFile call below throws an IOException, which
                // is caught.
                dirFile.mkdirs();
            }
            File newFile = new File(dirFile, ".fb");
            if (newFile.exists() && newFile.isFile()) {
                // 文件已存在
            } else {
                String plainText = null;
                try {
                    JSONObject object = new JSONObject();
                    object.put("i", book.getBookId());
                    object.put("n", book.getBookName());
                    object.put("an", book.getAuthorName());
                    plainText = object.toString();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (!TextUtils.isEmpty(plainText)) {
                    // The cipher is created on first use and shared with readBookInfo, so both
                    // sides use the same key.
                    if (cipher == null) {
                        cipher = new TextCipher(CIPHER_KEY);
                    }
                    String encryptText = cipher.encrypt(plainText);
                    FileOutputStream fos = null;
                    try {
                        newFile.createNewFile();
                        fos = new FileOutputStream(newFile);
                        fos.write(encryptText.getBytes("utf-8"));
                        fos.flush();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (fos != null) {
                            try {
                                fos.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 从本地信息获取书籍信息
     *
     * @param newFile
     * @return
     */
    public ShelfBook readBookInfo(File newFile) {
        // The inverse of backupBookInfo. It accepts only a file named exactly ".fb", decrypts it,
        // and returns a Type_IxneRen ShelfBook, or null when the file is missing, the read or
        // parse fails, or the id or name is empty.
        ShelfBook book = null;
        if (newFile != null && newFile.exists() && newFile.isFile() && ".fb".equals(newFile.getName())) {
            String plainText = null;
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(newFile);
                // The buffer is sized from available() and filled by a single read, which assumes
                // the whole small file is returned at once.
                byte[] buf = new byte[fis.available()];
                fis.read(buf);
                if (cipher == null) {
                    cipher = new TextCipher(CIPHER_KEY);
                }
                plainText = cipher.decrypt(new String(buf, "utf-8"));
                WvLogger.i3(TAG, "file2Account:" + plainText);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            if (!TextUtils.isEmpty(plainText)) {
                try {
                    JSONObject object = new JSONObject(plainText);
                    String bookId = object.optString("i");
                    String bookName = object.optString("n");
                    // optString returns "" for a missing key, so an absent author gives an empty
                    // author name rather than failing.
                    String authorName = object.optString("an");
                    // 书名或ID有一个为空，则此书籍信息为无效数据，不予恢复
                    if (!TextUtils.isEmpty(bookId) && !TextUtils.isEmpty(bookName)) {
                        book = new ShelfBook();
                        book.setCustomBookType(IBook.BookType.Type_IxneRen);
                        book.setBookName(bookName);
                        book.setBookId(bookId);
                        book.setAuthorName(authorName);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return book;
    }


    /**
     * Quits the thread and drops the singleton and the listener. The next getInstance builds a new
     * manager, and the shelf lists, advert and asset index are not carried over.
     */
    public void release() {
        super.quitThread();
        instance = null;
        listener = null;
    }

    /**
     * Used for both encrypting and decrypting ".fb" files, so changing it leaves existing backups
     * unreadable by readBookInfo.
     */
    private static final String CIPHER_KEY = "012345abkl@$+_|PM/.?,><";
    private TextCipher cipher;

    /**
     * 通过asset方式将图书添加到书架的默认图书列表
     */
    private Map<String, List<String>> assetBooks;

    /**
     * Rebuilds the asset index from scratch: each entry under book_data that does not end in
     * ".json" maps to the names of its ".FBZ" files with the suffix removed. For example,
     * book_data/123/45.FBZ gives the key "123" with "45" in its list. The suffix match is
     * case-sensitive, so "45.fbz" is skipped.
     */
    private void loadAssetBookList() {
        if (assetBooks == null) {
            assetBooks = new HashMap<>();
        } else {
            assetBooks.clear();
        }
        AssetManager am = GlobalApp.getInstance().getAssets();
        try {
            String[] dirs = am.list("book_data");
            if (dirs != null) {
                for (String dir : dirs) {
                    if (!dir.endsWith(".json")) {
                        String[] files = am.list("book_data/" + dir);
                        if (files != null) {
                            List<String> fileList = new ArrayList<>();
                            for (String fileName : files) {
                                if (fileName.endsWith(".FBZ")) {
                                    fileList.add(fileName.substring(0, fileName.length() - ".FBZ".length()));
                                }
                            }
                            assetBooks.put(dir, fileList);
                        }
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The index is filled on the worker; until that finishes, containsAssetFile and hasAssetBook
     * return false.
     */
    public void postLoadAssets() {
        sendEmptyToWorker(MSG_LOAD_ASSETS);
    }

    /**
     * Judge whether BookShelf list contain asset file.
     *
     * @param zhcnId
     * @param chapterId
     * @return
     */
    public boolean containsAssetFile(String zhcnId, String chapterId) {
        // chapterId must match a file name with its ".FBZ" suffix already stripped, for example
        // "45" rather than "45.FBZ".
        if (assetBooks != null) {
            List<String> files = assetBooks.get(zhcnId);
            if (files != null) {
                return files.contains(chapterId);
            }
        }
        return false;
    }

    /**
     * Judge whether BookShelf list contain Asset Book
     *
     * @param zhcnId
     * @return
     */
    public boolean hasAssetBook(String zhcnId) {
        // True for any indexed folder, even one that had no ".FBZ" files and so maps to an empty
        // list.
        return assetBooks != null && assetBooks.containsKey(zhcnId);
    }

    /**
     * 书架变化的监听器
     */
    public interface OnShelfChangedListener {
        /**
         * Called on the main thread and carries no data, so a listener has to read the current
         * state again, for example through getAllShelfItems.
         */
        void onShelfChanged();
    }
}
