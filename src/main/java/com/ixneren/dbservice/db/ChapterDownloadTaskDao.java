/*
 * GreenDAO DAO that stores chapter download tasks: six columns, with the all-free-chapters flag
 * kept as INTEGER 0 or 1. findTasks clears the identity cache and lists every task whose BOOK_ID
 * matches, so one book may have several tasks. Null-safe string and long helpers are borrowed from
 * ShelfBookDao.
 */
package com.ixneren.dbservice.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.ixneren.dbservice.entity.ChapterDownloadTask;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.List;

/**
 * DAO for table "CHAPTER_DOWNLOAD_TASK".
 */
public class ChapterDownloadTaskDao extends AbstractDao<ChapterDownloadTask, Long> {

    public static final String TABLENAME = "CHAPTER_DOWNLOAD_TASK";

    /**
     * Properties of entity ChapterDownloadTask.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The Property index is the readEntity cursor offset and one less than the bindValues
         * position; createTable must list columns in this order.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property BookId = new Property(1, String.class, "bookId", false, "BOOK_ID");
        public final static Property BookName = new Property(2, String.class, "bookName", false, "BOOK_NAME");
        public final static Property TotalNeedChapterCount = new Property(3, Integer.class, "totalNeedChapterCount", false, "TOTAL_NEED_CHAPTER_COUNT");
        /**
         * Declared Boolean but stored as an INTEGER column, since SQLite has no boolean type.
         */
        public final static Property DownloadAllFreeChapters = new Property(4, Boolean.class, "downloadAllFreeChapters", false, "DOWNLOAD_ALL_FREE_CHAPTERS");
        public final static Property ForceDownloadChapterCount = new Property(5, Integer.class, "forceDownloadChapterCount", false, "FORCE_DOWNLOAD_CHAPTER_COUNT");
    }

    public ChapterDownloadTaskDao(DaoConfig config) {
        super(config);
    }

    public ChapterDownloadTaskDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Column order must follow Properties: bind positions are index plus one, and read offsets
        // equal the index.
        db.execSQL("CREATE TABLE " + constraint + "'CHAPTER_DOWNLOAD_TASK' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'BOOK_ID' TEXT," + // 1: bookId
                "'BOOK_NAME' TEXT," + // 2: bookName
                "'TOTAL_NEED_CHAPTER_COUNT' INTEGER," + // 3: totalNeedChapterCount
                "'DOWNLOAD_ALL_FREE_CHAPTERS' INTEGER," + // 4: downloadAllFreeChapters
                "'FORCE_DOWNLOAD_CHAPTER_COUNT' INTEGER);"); // 5: forceDownloadChapterCount
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'" + TABLENAME + "'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, ChapterDownloadTask entity) {
        stmt.clearBindings();
        // An unset id stays unbound, so SQLite picks the next rowid.
        if (entity.getId() != null) {
            stmt.bindLong(1, entity.getId());
        }
        ShelfBookDao.bindString(stmt, 2, entity.getBookId());
        ShelfBookDao.bindString(stmt, 3, entity.getBookName());
        // Both counts are bound with no null check.
        stmt.bindLong(4, entity.getTotalNeedChapterCount());
        // true is stored as 1 and false as 0; readEntity turns any nonzero value back into true.
        stmt.bindLong(5, entity.isDownloadAllFreeChapters() ? 1L : 0L);
        stmt.bindLong(6, entity.getForceDownloadChapterCount());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return ShelfBookDao.getLong(cursor, offset + 0);
    }

    /** @inheritdoc */
    @Override
    public ChapterDownloadTask readEntity(Cursor cursor, int offset) {
        ChapterDownloadTask entity = new ChapterDownloadTask();
        readEntity(cursor, entity, offset);
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ChapterDownloadTask entity, int offset) {
        entity.setId(ShelfBookDao.getLong(cursor, offset + 0));
        entity.setBookId(ShelfBookDao.getString(cursor, offset + 1));
        entity.setBookName(ShelfBookDao.getString(cursor, offset + 2));
        entity.setTotalNeedChapterCount(cursor.getInt(offset + 3));
        // Any nonzero value, not only 1, reads back as true.
        entity.setDownloadAllFreeChapters(cursor.getShort(offset + 4) != 0);
        entity.setForceDownloadChapterCount(cursor.getInt(offset + 5));
    }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ChapterDownloadTask entity, long rowId) {
        // Writes the generated rowid back, so later updates on this entity hit the same row.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(ChapterDownloadTask entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

    /** 一本书的下载任务 */
    public List<ChapterDownloadTask> findTasks(String bookId) {
        // Drops cached entities so the list reflects the table as it is now.
        config.getIdentityScope().clear();// 清除缓存
        // list() gives an empty list, not null, when the book has no tasks; eq with a null bookId
        // matches no row.
        return queryBuilder().where(Properties.BookId.eq(bookId)).list();
    }
}
