/*
 * Describes the schema at version 11 and ties each table's DAO to one SQLiteDatabase.
 * createAllTables and dropAllTables run each DAO's static DDL. The constructor registers the same
 * ten DAO classes so that newSession can give each one a config. DevOpenHelper gets onCreate from
 * DaoOpenHelper and adds an onUpgrade that walks from the stored version up to the current one.
 * MigrationHelper calls dropAllTables and createAllTables during its full-table migration.
 */
package com.ixneren.dbservice.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.ixneren.dbservice.DBManagerService;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * Master of DAO: knows all DAOs.
 */
public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to SQLiteOpenHelper as the target version. Raising it makes Android call onUpgrade
     * with the old number, so each raise needs a matching new case at the end of DevOpenHelper's
     * switch.
     */
    public static final int SCHEMA_VERSION = 11;

    /** Creates underlying database table using DAOs. */
    public static void createAllTables(SQLiteDatabase db, boolean ifNotExists) {
        ShelfBookDao.createTable(db, ifNotExists);
        CrashLogDao.createTable(db, ifNotExists);
        LogItemDao.createTable(db, ifNotExists);
        ShelfBookGroupDao.createTable(db, ifNotExists);
        DownloadItemDao.createTable(db, ifNotExists);
        ChapterDownloadTaskDao.createTable(db, ifNotExists);
        EarnIntegralItemDao.createTable(db, ifNotExists);
        ChapterCommentDao.createTable(db, ifNotExists);
        AdClickedInfoDao.createTable(db, ifNotExists);
        ChapterSubsidizationDao.createTable(db, ifNotExists);
    }
    
    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(SQLiteDatabase db, boolean ifExists) {
        ShelfBookDao.dropTable(db, ifExists);
        CrashLogDao.dropTable(db, ifExists);
        LogItemDao.dropTable(db, ifExists);
        ShelfBookGroupDao.dropTable(db, ifExists);
        DownloadItemDao.dropTable(db, ifExists);
        ChapterDownloadTaskDao.dropTable(db, ifExists);
        EarnIntegralItemDao.dropTable(db, ifExists);
        ChapterCommentDao.dropTable(db, ifExists);
        AdClickedInfoDao.dropTable(db, ifExists);
        ChapterSubsidizationDao.dropTable(db, ifExists);
    }
    
    /**
     * Abstract because onUpgrade is left to subclasses. It builds the helper on the static
     * DBManagerService.appContext, with the file name and factory the caller gives.
     */
    public static abstract class DaoOpenHelper extends SQLiteOpenHelper {

        public DaoOpenHelper(String name, CursorFactory factory) {
            super(DBManagerService.appContext, name, factory, SCHEMA_VERSION);
        }
        
        @Override
        public void onCreate(SQLiteDatabase db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            createAllTables(db, true);
        }
    }
    
    /** 按旧版本号逐级迁移数据库 */
    public static class DevOpenHelper extends DaoOpenHelper {
        public DevOpenHelper(String name, CursorFactory factory) {
            super(name, factory);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // 各 case 有意贯穿，依次执行后续版本的升级
            switch (oldVersion) {
            case 1:
                // Full migration over ShelfBookDao: shelf rows are cached, every table is dropped
                // and recreated, and the shelf rows are restored. The later createTable calls pass
                // true because createAllTables inside migrate may already have made those tables.
                MigrationHelper.getInstance().migrate(db, ShelfBookDao.class);
                // 创建分组表
                ShelfBookGroupDao.createTable(db, true);
            case 2: 
                MigrationHelper.getInstance().migrateLogItem(db);
            case 3: // 下载记录表
                DownloadItemDao.createTable(db,true);
                ChapterDownloadTaskDao.createTable(db, true);
            case 4:
                MigrationHelper.getInstance().migrateShelfBook(db);
            case 5:
                MigrationHelper.getInstance().migrateShelfBook(db);
            case 6:
                MigrationHelper.getInstance().migrateShelfBookColumns(db);
            case 7:
                // Repeats the shelf column migration only when the app's package name equals this
                // literal. Other packages go straight to creating the earn table.
                if("com.mianfei.book".equals(DBManagerService.appContext.getPackageName())){
                    MigrationHelper.getInstance().migrateShelfBookColumns(db);
                }
                //添加 币币赚表
                EarnIntegralItemDao.createTable(db, true);
            case 8:
                // 创建批注表
                ChapterCommentDao.createTable(db, true);
            case 9:
                // 广告点击汇报信息
                AdClickedInfoDao.createTable(db, true);
            case 10:
                // 章节补贴
                ChapterSubsidizationDao.createTable(db, true);
                break;
            default:
                break;
            }
        }
    }

    /**
     * Each registration makes AbstractDaoMaster put a DaoConfig for that class in daoConfigMap. A
     * DAO left out here would leave DaoSession's lookup for it empty.
     */
    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(ShelfBookDao.class);
        registerDaoClass(CrashLogDao.class);
        registerDaoClass(LogItemDao.class);
        registerDaoClass(ShelfBookGroupDao.class);
        registerDaoClass(DownloadItemDao.class);
        registerDaoClass(ChapterDownloadTaskDao.class);
        registerDaoClass(EarnIntegralItemDao.class);
        registerDaoClass(ChapterCommentDao.class);
        registerDaoClass(AdClickedInfoDao.class);
        registerDaoClass(ChapterSubsidizationDao.class);
    }
    
    /**
     * Session scope caches loaded entities by key, so repeated loads in one session return the
     * same object. The overload lets callers choose another IdentityScopeType.
     */
    public DaoSession newSession() {
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }
    
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
    
}
