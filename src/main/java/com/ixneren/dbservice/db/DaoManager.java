/*
 * Lazily opens one shared SQLite database through DaoMaster's DevOpenHelper and hands out DAOs
 * from a single process-wide DaoSession. Each public getter first calls init, so callers need no
 * setup step. The first call creates or upgrades the database file. Later calls reuse the same
 * static master and session, so all callers share one session and its entity caches.
 */
package com.ixneren.dbservice.db;

public class DaoManager{

    /**
     * Held for the life of the process; null until the first getter runs init.
     */
    private static DaoMaster daoMaster;

    private static DaoSession daoSession;

    /**
     * Private, so the class is used only through its static getters.
     */
    private DaoManager(){}

    /**
     * 初始化
     */
    private static synchronized void init(){

        if (null == daoMaster){

            // The helper is DevOpenHelper, so a version bump runs its stepwise onUpgrade; a null
            // factory means the default cursor factory. getWritableDatabase is the call where
            // SQLiteOpenHelper runs onCreate or onUpgrade.
            DaoMaster.DaoOpenHelper helper = new DaoMaster.DevOpenHelper("freebook_comm.db", null);
            daoMaster = new DaoMaster(helper.getWritableDatabase());
        }

        if (null == daoSession) daoSession = daoMaster.newSession();

    }

    /**
     * 获取 ShelfBookDao
     * @return daoSession.getShelfBookDao();
     */
    public static ShelfBookDao getShelfBookDao(){
        init();
        return daoSession.getShelfBookDao();
    }

    /**
     * 获取 ShelfBookGroupDao
     * @return daoSession.getShelfBookGroupDao();
     */
    public static ShelfBookGroupDao getShelfBookGroupDao(){
        init();
        return daoSession.getShelfBookGroupDao();
    }
    /**
     * 获取 CrashLogDao
     * @return daoSession.getCrashLogDao();
     */
    public static CrashLogDao getCrashLogDao(){
        init();
        return daoSession.getCrashLogDao();
    }

    /**
     * 获取 LogItemDao
     * @return daoSession.getLogItemDao();
     */
    public static LogItemDao getLogItemDao(){
        init();
        return daoSession.getLogItemDao();
    }

    /**
     * 获取 DownloadItemDao
     * @return daoSession.getDownloadItemDao();
     */
    public static DownloadItemDao getDownloadItemDao(){
        init();
        return daoSession.getDownloadItemDao();
    }

    /**
     * 获取 ChapterDownloadTask
     * @return daoSession.getChapterDownloadTaskDao();
     */
    public static ChapterDownloadTaskDao getChapterDownloadTaskDao(){
        init();
        return daoSession.getChapterDownloadTaskDao();
    }

    /**
     * 获取 EarnIntegralItemDao
     * @return daoSession.getEarnIntegralItemDao();
     */
    public static EarnIntegralItemDao getEarnIntegralItemDao(){
        init();
        return daoSession.getEarnIntegralItemDao();
    }

    /**
     * 获取 CommentBeanForDB
     * @return daoSession.getChapterCommentDao();
     */
    public static ChapterCommentDao getChapterCommentDao() {
        init();
        return daoSession.getChapterCommentDao();
    }

    /**
     * 广告点击信息
     */
    public static AdClickedInfoDao getAdClickedInfoDao() {
        init();
        return daoSession.getAdClickedInfoDao();
    }

    /**
     * 章节补贴
     */
    public static ChapterSubsidizationDao getChapterSubsidizationDao() {
        init();
        return daoSession.getChapterSubsidizationDao();
    }

}
