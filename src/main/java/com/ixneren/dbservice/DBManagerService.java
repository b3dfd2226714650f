/*
 * Exposes a local database to other processes as a bound Android Service through the IDBManager
 * AIDL stub. Most calls take a string id or a JSON text, parse it into an entity, hand it to one
 * DAO, and return results serialized back to JSON. The DAOs are fetched once in onCreate and
 * shared by every binder call; write calls lock on the DAO they use, while reads take no lock. A
 * separate in-memory key/value map serves a few calls that never reach the database. The methods
 * near the end only forward to earlier ones under other names.
 */
package com.ixneren.dbservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.ixneren.dbservice.aidl.CrashLog;
import com.ixneren.dbservice.aidl.EarnIntegralItem;
import com.ixneren.dbservice.aidl.IDBManager;
import com.ixneren.dbservice.aidl.LogItem;
import com.ixneren.dbservice.aidl.ShelfBook;
import com.ixneren.dbservice.aidl.ShelfBookGroup;
import com.ixneren.dbservice.common.Constants;
import com.ixneren.dbservice.common.JsonUtils;
import com.ixneren.dbservice.db.AdClickedInfoDao;
import com.ixneren.dbservice.db.ChapterCommentDao;
import com.ixneren.dbservice.db.ChapterDownloadTaskDao;
import com.ixneren.dbservice.db.ChapterSubsidizationDao;
import com.ixneren.dbservice.db.CrashLogDao;
import com.ixneren.dbservice.db.DaoManager;
import com.ixneren.dbservice.db.DownloadItemDao;
import com.ixneren.dbservice.db.EarnIntegralItemDao;
import com.ixneren.dbservice.db.LogItemDao;
import com.ixneren.dbservice.db.ShelfBookDao;
import com.ixneren.dbservice.db.ShelfBookGroupDao;
import com.ixneren.dbservice.entity.ChapterDownloadTask;
import com.ixneren.dbservice.entity.comment.CommentBeanForDB;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Description: 用于数据库操作的Service。通过IPC进行数据库操作。
 */
public class DBManagerService extends Service {
    /**
     * Static, so code elsewhere in the process can reach the application context. It is null until
     * the first onCreate runs and is overwritten by each later one. Storing getApplicationContext
     * rather than the service itself ties the reference to the application's lifetime, not to this
     * service instance.
     */
    public static Context appContext = null;
    /**
     * Each DAO field is filled once in onCreate and is also the lock object the write methods
     * synchronize on. Writes to one table therefore wait for each other, but not for writes to a
     * different table.
     */
    private ShelfBookDao shelfBookDao = null;
    private ShelfBookGroupDao shelfBookGroupDao = null;
    private LogItemDao logItemDao = null;
    private CrashLogDao crashLogDao = null;
    private EarnIntegralItemDao earnIntegralItemDao = null;

    private AdClickedInfoDao adClickedInfoDao = null;
    private ChapterCommentDao chapterCommentDao = null;
    private ChapterDownloadTaskDao chapterDownloadTaskDao = null;

    private DownloadItemDao downloadItemDao = null;
    private ChapterSubsidizationDao chapterSubsidizationDao = null;

    /**
     * Android creates a service through a public no-argument constructor, so setup waits for
     * onCreate, where a Context exists.
     */
    public DBManagerService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // 应用初始化
        appContext = this.getApplicationContext();
        Constants.init(appContext);

        // Each DAO is looked up once here and cached in a field. The system calls onBind only
        // after onCreate, so every binder method finds these fields already set.
        shelfBookDao = DaoManager.getShelfBookDao();
        shelfBookGroupDao = DaoManager.getShelfBookGroupDao();
        logItemDao = DaoManager.getLogItemDao();
        crashLogDao = DaoManager.getCrashLogDao();
        earnIntegralItemDao = DaoManager.getEarnIntegralItemDao();
        adClickedInfoDao = DaoManager.getAdClickedInfoDao();
        chapterCommentDao = DaoManager.getChapterCommentDao();
        chapterDownloadTaskDao = DaoManager.getChapterDownloadTaskDao();
        downloadItemDao = DaoManager.getDownloadItemDao();
        chapterSubsidizationDao = DaoManager.getChapterSubsidizationDao();

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind returns the same stub, so all clients share its DAO locks and the single
        // keyValueCache.
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Nothing extra happens for started-service calls, and the result is whatever the base
        // Service returns. The binder is the only way into the data.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * In-memory map used by linkItems, loadRemote, isPending, isSynced and onPageDestroyed.
     * Nothing here writes it to the database, so its entries are lost when the service process
     * ends. HashMap accepts a null key and null values, and every access below locks on the map
     * because binder calls arrive on several threads.
     */
    private Map<String, String> keyValueCache = new HashMap<String, String>();

    /**
     * Implements the IDBManager AIDL interface. Binder calls run on the binder thread pool rather
     * than the main thread, which is why writes lock. The usual pattern is: return early on null
     * or empty input, parse the JSON, call the DAO, and serialize any result.
     */
    private final IDBManager.Stub binder = new IDBManager.Stub() {

        @Override
        public boolean containsBook(String user_id) throws RemoteException {
            // A null or empty id gives false without touching the database. Like every read method
            // in this stub, the lookup takes no lock.
            if (user_id == null || user_id.isEmpty())
                return false;

            return shelfBookDao.hasBook(user_id);
        }

        @Override
        public void saveBook(String json) throws RemoteException {
            if (json == null || json.isEmpty())
                return;

            // Parsing happens inside the lock here, so a slow parse delays other shelf-book
            // writes. deleteBooks parses before locking instead.
            synchronized (shelfBookDao) {
                ShelfBook item = JsonUtils.parseObject(json, ShelfBook.class);
                shelfBookDao.insertBook(item);
            }
        }

        @Override
        public String queryAllBooksJson() throws RemoteException {
            List<ShelfBook> list = shelfBookDao.getBooks();

            // An empty list still goes through toJson, so null reaches the caller only when
            // getBooks itself returns null. The same rule holds for each list read below that uses
            // this ternary.
            return list == null ? null : JsonUtils.toJson(list);
        }

        @Override
        public String getDefaultBook() throws RemoteException {
            // loadBook takes no argument. The single book it returns is serialized, or null is
            // returned when there is none.
            ShelfBook item = shelfBookDao.loadBook();

            return item == null ? null : JsonUtils.toJson(item);
        }

        @Override
        public void removeBook(String json) throws RemoteException {
            if (json == null || json.isEmpty())
                return;

            synchronized (shelfBookDao) {
                ShelfBook item = JsonUtils.parseObject(json, ShelfBook.class);
                shelfBookDao.delete(item);
            }
        }

        @Override
        public String getBookGroupJson() throws RemoteException {
            List<ShelfBookGroup> list = shelfBookGroupDao.loadAll();

            return list == null ? null : JsonUtils.toJson(list);
        }

        @Override
        public void removeGroup(String json) throws RemoteException {
            if (json == null || json.isEmpty())
                return;

            synchronized (shelfBookGroupDao) {
                ShelfBookGroup grp = JsonUtils.parseObject(json, ShelfBookGroup.class);
                shelfBookGroupDao.delete(grp);
            }
        }

        @Override
        public String queryBooksJson() throws RemoteException {
            List<ShelfBook> list = shelfBookDao.getShelfBooks();

            return list == null ? null : JsonUtils.toJson(list);
        }

        @Override
        public String queryBookJson(String id) throws RemoteException {
            // json starts as null so that the guard and the not-found case return the same value.
            // A caller cannot tell an empty id from a missing book.
            String json = null;
            if (id == null || id.isEmpty())
                return json;

            ShelfBook item = shelfBookDao.findBook(id);
            if (item != null) {
                json = JsonUtils.toJson(item);
            }

            return json;
        }

        @Override
        public boolean hasGroup(String id) throws RemoteException {
            if (id == null || id.isEmpty())
                return false;

            return shelfBookGroupDao.existsByGroupId(id);
        }

        @Override
        public void deleteItem(String json) throws RemoteException {
            if (json == null || json.isEmpty())
                return;

            synchronized (shelfBookGroupDao) {
                ShelfBookGroup item = JsonUtils.parseObject(json, ShelfBookGroup.class);
                // The parsed group goes to insertOrReplace, so this call writes the group rather
                // than removing it. removeGroup and writeItem are the calls that delete groups.
                shelfBookGroupDao.insertOrReplace(item);
            }
        }

        @Override
        public String queryGroupJson(String book_id) throws RemoteException {
            String json = null;
            if (book_id == null || book_id.isEmpty())
                return json;

            ShelfBookGroup item = shelfBookGroupDao.findGroup(book_id);
            if (item != null) {
                json = JsonUtils.toJson(item);
            }

            return json;
        }

        @Override
        public void saveBookOnly(String json) throws RemoteException {
            if (json == null || json.isEmpty())
                return;

            synchronized (shelfBookDao) {
                ShelfBook book = JsonUtils.parseObject(json, ShelfBook.class);
                // saveBook and saveBookOnly differ only in the DAO call: this one uses
                // replaceBook, while saveBook uses insertBook.
                shelfBookDao.replaceBook(book);
            }
        }

        @Override
        public void deleteBooks(String json) throws RemoteException {
            if (json == null || json.isEmpty())
                return;

            // The anonymous TypeToken subclass keeps the element type List<ShelfBook> at runtime,
            // which List.class would lose to erasure. Parsing runs before the lock is taken, so
            // the lock is held only for the delete.
            Type type = new TypeToken<List<ShelfBook>>() {
            }.getType();
            List<ShelfBook> books = JsonUtils.parseObjectWithType(json, type);
            synchronized (shelfBookDao) {
                // The whole parsed list goes to deleteInTx in a single call.
                shelfBookDao.deleteInTx(books);
            }
        }

        @Override
        public void writeItem(String json) throws RemoteException {
            if (json == null || json.isEmpty())
                return;

            synchronized (shelfBookGroupDao) {
                ShelfBookGroup grp = JsonUtils.parseObject(json, ShelfBookGroup.class);
                // The parsed group is passed to deleteInTx, so this call removes the group.
                shelfBookGroupDao.deleteInTx(grp);
            }
        }

        @Override
        public boolean hasGroupName(String json) throws RemoteException {
            if (json == null || json.isEmpty())
                return false;

            // The argument is named json, but it is passed to the lookup as a plain group name and
            // is never parsed.
            return shelfBookGroupDao.existsByGroupName(json);
        }

        @Override
        public void saveGroup(String json) throws RemoteException {
            if (json == null || json.isEmpty())
                return;

            synchronized (shelfBookGroupDao) {
                ShelfBookGroup grp = JsonUtils.parseObject(json, ShelfBookGroup.class);
                shelfBookGroupDao.insertOrUpdateGroup(grp);
            }
        }

        @Override
        public boolean deleteBookById(String id) throws RemoteException {
            synchronized (shelfBookDao) {
                // Unlike most methods here, there is no null or empty check. The id goes straight
                // to deleteBook, and its boolean result is returned while the lock is held.
                return shelfBookDao.deleteBook(id);
            }
        }

        @Override
        public boolean isLocked(String userId) throws RemoteException {

            // userId is passed on unchecked and without a lock, and checkBook's result is returned
            // as is.
            return shelfBookDao.checkBook(userId);
        }

        @Override
        public void updateShelfBook(String json) throws RemoteException {
            if (json == null || json.isEmpty())
                return;

            synchronized (shelfBookDao) {
                ShelfBook book = JsonUtils.parseObject(json, ShelfBook.class);
                shelfBookDao.update(book);
            }
        }

        @Override
        public String queryGroupsJson() throws RemoteException {
            List<ShelfBookGroup> dataList = shelfBookGroupDao.getGroups();

            return dataList == null ? null : JsonUtils.toJson(dataList);
        }

        @Override
        public void setTitle(String json) throws RemoteException {
            if (json == null || json.isEmpty())
                return;

            synchronized (logItemDao) {
                // The JSON is parsed as a single LogItem and inserted or replaced under the log
                // lock.
                LogItem item = JsonUtils.parseObject(json, LogItem.class);
                logItemDao.insertOrReplace(item);
            }
        }

        @Override
        public String getPageText(int count) throws RemoteException {
            // count is passed through unchecked, so zero or negative values are left to loadLogs
            // to interpret.
            List<LogItem> dataList = logItemDao.loadLogs(count);

            return dataList == null ? null : JsonUtils.toJson(dataList);
        }

        @Override
        public void setLabel(String json) throws RemoteException {
            if (json == null || json.isEmpty())
                return;

            Type type = new TypeToken<List<LogItem>>() {
            }.getType();
            // Same list-parse pattern as deleteBooks, here for LogItem: the list is parsed outside
            // the lock and deleted under it.
            List<LogItem> loglist = JsonUtils.parseObjectWithType(json, type);
            synchronized (logItemDao) {
                logItemDao.deleteInTx(loglist);
            }
        }

        @Override
        public long getTimestamp(String json) throws RemoteException {
            // ret stays 0 when the guard returns early, so 0 means nothing was written. Otherwise
            // it holds the long returned by insertOrReplace for the saved crash log.
            long ret = 0;
            if (json == null || json.isEmpty())
                return ret;

            synchronized (crashLogDao) {
                CrashLog crash = JsonUtils.parseObject(json, CrashLog.class);
                ret = crashLogDao.insertOrReplace(crash);
            }
            return ret;
        }

        @Override
        public String getPageTitle(int count) throws RemoteException {
            // As with getPageText, count goes to loadCrashLogs without any range check.
            List<CrashLog> dataList = crashLogDao.loadCrashLogs(count);

            return dataList == null ? null : JsonUtils.toJson(dataList);
        }

        @Override
        public void removeLabel(String json) throws RemoteException {
            if (json == null || json.isEmpty())
                return;

            synchronized (crashLogDao) {
                // Unlike deleteBooks, this parses the json while holding the crash-log lock.
                Type type = new TypeToken<List<CrashLog>>() {
                }.getType();
                List<CrashLog> data = JsonUtils.parseObjectWithType(json, type);
                crashLogDao.deleteInTx(data);
            }
        }

        @Override
        public boolean containsEarnItem(String url) throws RemoteException {
            boolean ret_info = false;
            if (url == null || url.isEmpty())
                return ret_info;

            // The DAO's answer is returned directly; only an empty url produces the early false.
            ret_info = earnIntegralItemDao.hasItem(url);

            return ret_info;
        }

        @Override
        public void saveEarnItem(String json) throws RemoteException {
            if (json == null || json.isEmpty())
                return;

            synchronized (earnIntegralItemDao) {
                EarnIntegralItem flagged = JsonUtils.parseObject(json, EarnIntegralItem.class);
                earnIntegralItemDao.saveItem(flagged);
            }
        }

        @Override
        public String getEarnItems() throws RemoteException {
            List<EarnIntegralItem> dataList = earnIntegralItemDao.loadAll();

            return dataList == null ? null : JsonUtils.toJson(dataList);
        }

        @Override
        public void clearEarnItems() throws RemoteException {
            synchronized (earnIntegralItemDao) {
                // There is no guard, so every earn item is removed. It takes the same lock as
                // saveEarnItem and saveEarnItems, so a clear cannot interleave with those writes.
                earnIntegralItemDao.deleteAll();
            }
        }

        @Override
        public void saveEarnItems(String json) throws RemoteException {
            if (json == null || json.isEmpty())
                return;

            Type type = new TypeToken<List<EarnIntegralItem>>() {
            }.getType();
            // The list is parsed before locking, then saved through saveItems in one call.
            List<EarnIntegralItem> integralList = JsonUtils.parseObjectWithType(json, type);

            synchronized (earnIntegralItemDao) {
                earnIntegralItemDao.saveItems(integralList);
            }

        }

        @Override
        public String getEarnItem(String url) throws RemoteException {
            String detail = null;
            if (url == null || url.isEmpty())
                return detail;

            EarnIntegralItem flagged = earnIntegralItemDao.findItem(url);
            // findItem's result goes to toJson without a null check. For an unknown url, the
            // returned string is whatever JsonUtils produces for a null item.
            detail = JsonUtils.toJson(flagged);

            return detail;
        }

        @Override
        public boolean removeEarnItem(String url) throws RemoteException {
            boolean exists = false;
            if (url == null || url.isEmpty())
                return exists;

            synchronized (earnIntegralItemDao) {
                // exists holds deleteItem's result. It stays false for an empty url, so false can
                // mean either bad input or whatever deleteItem reports.
                exists = earnIntegralItemDao.deleteItem(url);
            }

            return exists;
        }

        @Override
        public int queryClickCount(String id, String url, String dst_url, String ext_old, int ext_new)
                throws RemoteException {

            // If chapter, advert or book id is null or empty, this returns 0 without a query. The
            // sdk id is null for non-SDK ads, and ext_new is not checked.
            if (id == null || id.isEmpty()
                    || url == null || url.isEmpty()
                    || ext_old == null || ext_old.isEmpty())
                return 0;

            // dst_url is passed on unchecked, so a null value reaches getClickCount unchanged.
            return adClickedInfoDao.getClickCount(id, url, dst_url, ext_old, ext_new);
        }

        @Override
        public void recordClick(String id, String url, String dst_url, String ext_old, int ext_new)
                throws RemoteException {
            // Same guard as queryClickCount. A null or empty id means no click is saved.
            if (id == null || id.isEmpty()
                    || url == null || url.isEmpty()
                    || ext_old == null || ext_old.isEmpty())
                return;

            synchronized (adClickedInfoDao) {
                // saveClick runs under the ad-click lock, which is shared with resetDaily and
                // setBackup.
                adClickedInfoDao.saveClick(id, url, dst_url, ext_old, ext_new);
            }
        }

        @Override
        public void resetDaily() throws RemoteException {
            synchronized (adClickedInfoDao) {
                // Takes no input and removes all stored clicks, using the same lock as recordClick
                // so a reset cannot interleave with a save.
                adClickedInfoDao.clearClicks();
            }
        }

        @Override
        public void setBackup(String json) throws RemoteException {
            if (json == null || json.isEmpty())
                return;

            synchronized (adClickedInfoDao) {
                // Unlike the other JSON methods, the string is not parsed here; deleteClicks
                // receives it raw.
                adClickedInfoDao.deleteClicks(json);
            }
        }

        @Override
        public String getCommentJson(String comment_id, String book_id) throws RemoteException {
            String ret_info = null;
            if (comment_id == null || comment_id.isEmpty()
                    || book_id == null || book_id.isEmpty())
                return ret_info;

            // Both ids must be non-empty. The result of findComment goes to toJson with no null
            // check.
            ret_info = JsonUtils.toJson(chapterCommentDao.findComment(comment_id, book_id));

            return ret_info;
        }

        @Override
        public void clearData(String comment_id) throws RemoteException {
            if (comment_id == null || comment_id.isEmpty())
                return;

            synchronized (chapterCommentDao) {
                // Only comment_id is given, so the delete is keyed on that id alone, unlike the
                // two-key reads.
                chapterCommentDao.deleteComments(comment_id);
            }
        }

        @Override
        public int countMatches(String comment_id, String book_id) throws RemoteException {
            int ret = 0;
            if (comment_id == null || comment_id.isEmpty()
                    || book_id == null || book_id.isEmpty())
                return ret;

            // 0 comes back both when an id is empty and when the DAO counts no comments.
            ret = chapterCommentDao.countComments(comment_id, book_id);
            return ret;
        }

        @Override
        public void saveComment(String json) throws RemoteException {
            if (json == null || json.isEmpty())
                return;

            synchronized (chapterCommentDao) {
                CommentBeanForDB comment = JsonUtils.parseObject(json, CommentBeanForDB.class);
                chapterCommentDao.saveComment(comment);
            }
        }

        @Override
        public void updateComment(String book_id, String comment_id, int replyCount, String commentsJson) throws RemoteException {
            if (book_id == null || book_id.isEmpty()
                    || comment_id == null || comment_id.isEmpty())
                return;

            synchronized (chapterCommentDao) {
                // replyCount and commentsJson are passed on unchecked and unparsed; only the two
                // ids guard the call.
                chapterCommentDao.updateComment(book_id, comment_id, replyCount, commentsJson);
            }
        }

        @Override
        public void deleteDownloadTask(String json) throws RemoteException {
            if (json == null || json.isEmpty())
                return;

            synchronized (chapterDownloadTaskDao) {
                ChapterDownloadTask task = JsonUtils.parseObject(json, ChapterDownloadTask.class);
                // The task is parsed inside the lock, unlike the list parse in deleteBooks.
                chapterDownloadTaskDao.delete(task);
            }
        }

        @Override
        public void saveDownloadTask(String json) throws RemoteException {
            if (json == null || json.isEmpty())
                return;

            synchronized (chapterDownloadTaskDao) {
                ChapterDownloadTask task = JsonUtils.parseObject(json, ChapterDownloadTask.class);
                chapterDownloadTaskDao.insertOrReplace(task);
            }
        }

        @Override
        public String getAllDownloadTasks() throws RemoteException {
            List<ChapterDownloadTask> chaptertasks = chapterDownloadTaskDao.loadAll();
            // Same null rule as the other list reads: an empty task list is still serialized.
            return chaptertasks == null ? null : JsonUtils.toJson(chaptertasks);
        }

        @Override
        public void deleteDownloadTasks(String json) throws RemoteException {
            if (json == null || json.isEmpty())
                return;

            synchronized (chapterDownloadTaskDao) {
                Type type = new TypeToken<List<ChapterDownloadTask>>() {
                }.getType();
                // Parsing sits inside the lock here, as in removeLabel.
                List<ChapterDownloadTask> tasks = JsonUtils.parseObjectWithType(json, type);

                chapterDownloadTaskDao.deleteInTx(tasks);
            }
        }

        @Override
        public String getBookDownloadTasks(String chapterUrl) throws RemoteException {
            String ret = null;
            if (chapterUrl == null || chapterUrl.isEmpty())
                return ret;

            List<ChapterDownloadTask> task = chapterDownloadTaskDao.findTasks(chapterUrl);
            // The book's tasks as a JSON list, empty when it has none.
            ret = JsonUtils.toJson(task);

            return ret;
        }

        @Override
        public void linkItems(String key, String value) throws RemoteException {
            synchronized (keyValueCache) {
                // put replaces any earlier value for the key, and a null key or value is stored as
                // given.
                keyValueCache.put(key, value);
            }
        }

        @Override
        public String loadRemote(String key) throws RemoteException {
            String ret = null;
            synchronized (keyValueCache) {
                // Because HashMap.get also returns null for a missing key, null here covers both a
                // missing key and a key stored with null. For example, after linkItems("a", null),
                // loadRemote("a") is null while isPending("a") is true.
                if (keyValueCache.containsKey(key)) {
                    ret = keyValueCache.get(key);
                }
            }
            return ret;
        }

        @Override
        public boolean isSynced(String key) throws RemoteException {
            synchronized (keyValueCache) {
                // Removes the key if it is present and returns true either way, so the result
                // carries no information. Call isPending first to learn whether the key existed.
                if (keyValueCache.containsKey(key))
                    keyValueCache.remove(key);
            }
            return true;
        }

        @Override
        public boolean isPending(String key) throws RemoteException {
            synchronized (keyValueCache) {
                // Checks presence rather than value, so a key saved with a null value still
                // counts.
                return keyValueCache.containsKey(key);
            }
        }

        @Override
        public void saveMixedValues(int version, long timestamp, boolean flag, float cur_pos, double last_offset, String path) throws RemoteException {

        }

        // 调用方使用的其他名称
        @Override
        public boolean hasBook(String bookId) throws RemoteException {
            // The alias methods from here on add no logic of their own. Each gets the guards and
            // locking of the method it calls.
            return containsBook(bookId);
        }

        @Override
        public boolean hasShelfBook(String bookId) throws RemoteException {
            return containsBook(bookId);
        }

        @Override
        public void updateBookJson(String json) throws RemoteException {
            updateShelfBook(json);
        }

        @Override
        public boolean deleteBook(String bookId) throws RemoteException {
            // Returns deleteBookById's result, which has no empty-id guard.
            return deleteBookById(bookId);
        }

        @Override
        public boolean removeShelfBook(String bookId) throws RemoteException {
            return deleteBookById(bookId);
        }

        @Override
        public String getShelfBookList() throws RemoteException {
            return queryAllBooksJson();
        }

        @Override
        public String getShelfBookJson(String bookId) throws RemoteException {
            return queryBookJson(bookId);
        }

        @Override
        public String getShelfBook(String bookId) throws RemoteException {
            return queryBookJson(bookId);
        }

        @Override
        public String getGroupPath(String groupId) throws RemoteException {
            // The group id is handed to queryGroupJson, which looks it up with findGroup.
            return queryGroupJson(groupId);
        }

        @Override
        public void deleteGroup(String json) throws RemoteException {
            // deleteGroup and deletePath both end in removeGroup, so the two calls have the same
            // effect.
            removeGroup(json);
        }

        @Override
        public void deletePath(String json) throws RemoteException {
            removeGroup(json);
        }

        // 页面销毁：丢弃以页面为键保存的值
        @Override
        public void onPageDestroyed(String key) throws RemoteException {
            // isSynced's result is always true and is dropped here. The only effect is removing
            // the key from keyValueCache.
            isSynced(key);
        }
    };

}
