/*
 * Builds, for one database and one identity-scope type, a private DaoConfig and a DAO for each of
 * the ten tables. It then registers each DAO under its entity class, so AbstractDaoSession's
 * generic insert, load and query calls find the right DAO. The configs come from DaoMaster's
 * shared map but are cloned, so each session's identity scope, its entity cache, is its own. The
 * getters hand back the DAOs built in the constructor. clearIdentityScopes empties every cache so
 * that the next reads go back to the database.
 */
package com.ixneren.dbservice.db;

import android.database.sqlite.SQLiteDatabase;

import com.ixneren.dbservice.aidl.AdClickedInfo;
import com.ixneren.dbservice.aidl.CrashLog;
import com.ixneren.dbservice.aidl.EarnIntegralItem;
import com.ixneren.dbservice.aidl.LogItem;
import com.ixneren.dbservice.aidl.ShelfBook;
import com.ixneren.dbservice.aidl.ShelfBookGroup;
import com.ixneren.dbservice.entity.ChapterDownloadTask;
import com.ixneren.dbservice.entity.ChapterSubsidizationBean;
import com.ixneren.dbservice.entity.DownloadItem;
import com.ixneren.dbservice.entity.comment.CommentBeanForDB;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.Map;

/**
 * {@inheritDoc}
 * 
 * @see de.greenrobot.dao.AbstractDaoSession
 */
public class DaoSession extends AbstractDaoSession {

    /**
     * One config per table; each holds this session's identity scope, which clearIdentityScopes
     * empties.
     */
    private final DaoConfig shelfBookDaoConfig;
    private final DaoConfig crashLogDaoConfig;
    private final DaoConfig logItemDaoConfig;
    private final DaoConfig shelfBookGroupDaoConfig;
    private final DaoConfig downloadItemDaoConfig;
    private final DaoConfig chapterDownloadTaskDaoConfig;
    private final DaoConfig earnIntegralItemDaoConfig;
    private final DaoConfig chapterCommentDaoConfig;
    private final DaoConfig adClickedInfoDaoConfig;
    private final DaoConfig chapterSubsidizationDaoConfig;

    /**
     * Created once in the constructor; each getter returns the same instance for the life of the
     * session.
     */
    private final ShelfBookDao shelfBookDao;
    private final CrashLogDao crashLogDao;
    private final LogItemDao logItemDao;
    private final ShelfBookGroupDao shelfBookGroupDao;
    private final DownloadItemDao downloadItemDao;
    private final ChapterDownloadTaskDao chapterDownloadTaskDao;
    private final EarnIntegralItemDao earnIntegralItemDao;
    private final ChapterCommentDao chapterCommentDao;
    private final AdClickedInfoDao adClickedInfoDao;
    private final ChapterSubsidizationDao chapterSubsidizationDao;

    /**
     * The map must hold an entry for each of the ten DAO classes, as DaoMaster's constructor
     * registers them. A missing entry makes get return null, and the clone call then throws
     * NullPointerException.
     */
    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig>
            daoConfigMap) {
        super(db);

        // Cloning before initIdentityScope puts the scope on this session's copy, so two sessions
        // from one master do not share cached entities.
        shelfBookDaoConfig = daoConfigMap.get(ShelfBookDao.class).clone();
        shelfBookDaoConfig.initIdentityScope(type);

        crashLogDaoConfig = daoConfigMap.get(CrashLogDao.class).clone();
        crashLogDaoConfig.initIdentityScope(type);

        logItemDaoConfig = daoConfigMap.get(LogItemDao.class).clone();
        logItemDaoConfig.initIdentityScope(type);

        shelfBookGroupDaoConfig = daoConfigMap.get(ShelfBookGroupDao.class).clone();
        shelfBookGroupDaoConfig.initIdentityScope(type);

        downloadItemDaoConfig = daoConfigMap.get(DownloadItemDao.class).clone();
        downloadItemDaoConfig.initIdentityScope(type);

        chapterDownloadTaskDaoConfig = daoConfigMap.get(ChapterDownloadTaskDao.class).clone();
        chapterDownloadTaskDaoConfig.initIdentityScope(type);

        earnIntegralItemDaoConfig = daoConfigMap.get(EarnIntegralItemDao.class).clone();
        earnIntegralItemDaoConfig.initIdentityScope(type);

        chapterCommentDaoConfig = daoConfigMap.get(ChapterCommentDao.class).clone();
        chapterCommentDaoConfig.initIdentityScope(type);

        adClickedInfoDaoConfig = daoConfigMap.get(AdClickedInfoDao.class).clone();
        adClickedInfoDaoConfig.initIdentityScope(type);

        chapterSubsidizationDaoConfig = daoConfigMap.get(ChapterSubsidizationDao.class).clone();
        chapterSubsidizationDaoConfig.initIdentityScope(type);

        // Each DAO gets its own cloned config and this session, so a DAO can reach sibling DAOs
        // through the session; ShelfBookGroupDao does this to load a group's books.
        shelfBookDao = new ShelfBookDao(shelfBookDaoConfig, this);
        crashLogDao = new CrashLogDao(crashLogDaoConfig, this);
        logItemDao = new LogItemDao(logItemDaoConfig, this);
        shelfBookGroupDao = new ShelfBookGroupDao(shelfBookGroupDaoConfig, this);
        downloadItemDao = new DownloadItemDao(downloadItemDaoConfig, this);
        chapterDownloadTaskDao = new ChapterDownloadTaskDao(chapterDownloadTaskDaoConfig, this);
        earnIntegralItemDao = new EarnIntegralItemDao(earnIntegralItemDaoConfig, this);
        chapterCommentDao = new ChapterCommentDao(chapterCommentDaoConfig, this);
        adClickedInfoDao = new AdClickedInfoDao(adClickedInfoDaoConfig, this);
        chapterSubsidizationDao = new ChapterSubsidizationDao(chapterSubsidizationDaoConfig, this);

        // Maps each entity class to its DAO, which is how session-level calls such as
        // insert(entity) pick a DAO. The comment DAO is keyed by CommentBeanForDB and the subsidy
        // DAO by ChapterSubsidizationBean, not by classes named after the DAOs.
        registerDao(ShelfBook.class, shelfBookDao);
        registerDao(CrashLog.class, crashLogDao);
        registerDao(LogItem.class, logItemDao);
        registerDao(ShelfBookGroup.class, shelfBookGroupDao);
        registerDao(DownloadItem.class, downloadItemDao);
        registerDao(ChapterDownloadTask.class, chapterDownloadTaskDao);
        registerDao(EarnIntegralItem.class, earnIntegralItemDao);
        registerDao(CommentBeanForDB.class, chapterCommentDao);
        registerDao(AdClickedInfo.class, adClickedInfoDao);
        registerDao(ChapterSubsidizationBean.class, chapterSubsidizationDao);
    }
    
    /**
     * Empties each table's cache, so later loads build fresh entity objects from the database
     * rather than returning cached ones.
     */
    public void clearIdentityScopes() {
        shelfBookDaoConfig.getIdentityScope().clear();
        crashLogDaoConfig.getIdentityScope().clear();
        logItemDaoConfig.getIdentityScope().clear();
        shelfBookGroupDaoConfig.getIdentityScope().clear();
        downloadItemDaoConfig.getIdentityScope().clear();
        chapterDownloadTaskDaoConfig.getIdentityScope().clear();
        earnIntegralItemDaoConfig.getIdentityScope().clear();
        chapterCommentDaoConfig.getIdentityScope().clear();
        adClickedInfoDaoConfig.getIdentityScope().clear();
        chapterSubsidizationDaoConfig.getIdentityScope().clear();
    }

    public ShelfBookDao getShelfBookDao() {
        return shelfBookDao;
    }

    public ShelfBookGroupDao getShelfBookGroupDao() {
        return shelfBookGroupDao;
    }

    public CrashLogDao getCrashLogDao() {
        return crashLogDao;
    }

    public LogItemDao getLogItemDao(){
        return logItemDao;
    }


    public DownloadItemDao getDownloadItemDao(){
        return downloadItemDao;
    }

    public ChapterDownloadTaskDao getChapterDownloadTaskDao(){
        return chapterDownloadTaskDao;
    }
    public EarnIntegralItemDao getEarnIntegralItemDao() {
        return earnIntegralItemDao;
    }
    public ChapterCommentDao getChapterCommentDao() {
        return chapterCommentDao;
    }

    public AdClickedInfoDao getAdClickedInfoDao() {
        return adClickedInfoDao;
    }

    public ChapterSubsidizationDao getChapterSubsidizationDao() {
        return chapterSubsidizationDao;
    }
}
