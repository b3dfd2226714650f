/*
 * Maps DownloadItem objects to a table with an autoincrement id plus nullable BOOK_ID and
 * CHAPTER_ID text columns, using greenDAO. bindValues fills an insert statement from an item and
 * readEntity rebuilds an item from a cursor row, both using the same column order as Properties
 * and the CREATE statement. The null-aware helpers come from ShelfBookDao.
 */
package com.ixneren.dbservice.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.ixneren.dbservice.entity.DownloadItem;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "DOWNLOAD_ITEM".
 */
public class DownloadItemDao extends AbstractDao<DownloadItem, Long> {

    public static final String TABLENAME = "DOWNLOAD_ITEM";

    /**
     * Properties of entity DownloadItem.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property BookId = new Property(1, String.class, "bookId", false, "BOOK_ID");
        public final static Property ChapterId = new Property(2, String.class, "chapterId", false, "CHAPTER_ID");
    }

    public DownloadItemDao(DaoConfig config) {
        super(config);
    }

    public DownloadItemDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Neither BOOK_ID nor CHAPTER_ID is unique, so duplicate pairs can be stored as separate
        // rows with different ids.
        db.execSQL("CREATE TABLE " + constraint + "'DOWNLOAD_ITEM' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'BOOK_ID' TEXT," + // 1: bookId
                "'CHAPTER_ID' TEXT);"); // 2: chapterId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'" + TABLENAME + "'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, DownloadItem entity) {
        // Clearing first makes a null id bind as NULL, so SQLite generates the id, and stops
        // values from a previous item leaking into this one.
        stmt.clearBindings();
        if (entity.getId() != null) {
            stmt.bindLong(1, entity.getId());
        }
        // Parameters 2 and 3 match ordinals 1 and 2; null strings stay NULL.
        ShelfBookDao.bindString(stmt, 2, entity.getBookId());
        ShelfBookDao.bindString(stmt, 3, entity.getChapterId());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return ShelfBookDao.getLong(cursor, offset + 0);
    }

    /** @inheritdoc */
    @Override
    public DownloadItem readEntity(Cursor cursor, int offset) {
        DownloadItem entity = new DownloadItem();
        readEntity(cursor, entity, offset);
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, DownloadItem entity, int offset) {
        // Offsets match the Properties ordinals plus offset; NULL columns become null fields.
        entity.setId(ShelfBookDao.getLong(cursor, offset + 0));
        entity.setBookId(ShelfBookDao.getString(cursor, offset + 1));
        entity.setChapterId(ShelfBookDao.getString(cursor, offset + 2));
    }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(DownloadItem entity, long rowId) {
        // The generated rowid is stored in the item. For example, an insert that gets rowId 12
        // leaves getId() at 12.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(DownloadItem entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
}
