/*
 * GreenDAO DAO that caches comment data per chapter: one row per book and chapter holds a count
 * and a data string. Lookups clear the identity cache and query by both ids. saveComment takes
 * over the stored row's id, so a save replaces that chapter's row instead of adding a second.
 * deleteComments removes every row of a book with a raw delete. Bind and read helpers are shared
 * from ShelfBookDao.
 */
package com.ixneren.dbservice.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.ixneren.dbservice.entity.comment.CommentBeanForDB;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * DAO for table "CHAPTER_COMMENT".
 */
public class ChapterCommentDao extends AbstractDao<CommentBeanForDB, Long> {

    public static final String TABLENAME = "CHAPTER_COMMENT";

    /**
     * Properties of entity CommentBeanForDB.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The Property index is the readEntity cursor offset and one less than the bindValues
         * position; createTable must list columns in this order.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property BookId = new Property(1, String.class, "bookId", false, "BOOK_ID");
        public final static Property ChapterId = new Property(2, String.class, "chapterId", false, "CHAPTER_ID");
        public final static Property Count = new Property(3, Integer.class, "count", false, "COUNT");
        public final static Property Data = new Property(4, String.class, "data", false, "DATA");
    }

    public ChapterCommentDao(DaoConfig config) {
        super(config);
    }

    public ChapterCommentDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        db.execSQL("CREATE TABLE " + constraint + "'CHAPTER_COMMENT' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'BOOK_ID' TEXT," + // 1: bookId
                "'CHAPTER_ID' TEXT," + // 2: chapterId
                "'COUNT' INTEGER," + // 3: count
                "'DATA' TEXT);"); // 4: data
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'" + TABLENAME + "'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, CommentBeanForDB entity) {
        stmt.clearBindings();
        // A null id stays unbound, so SQLite assigns the next rowid on insert.
        if (entity.getId() != null) {
            stmt.bindLong(1, entity.getId());
        }
        ShelfBookDao.bindString(stmt, 2, entity.getBookId());
        ShelfBookDao.bindString(stmt, 3, entity.getChapterId());
        // count is bound without a null check, unlike the id and the string fields.
        stmt.bindLong(4, entity.getCount());
        ShelfBookDao.bindString(stmt, 5, entity.getData());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return ShelfBookDao.getLong(cursor, offset + 0);
    }

    /** @inheritdoc */
    @Override
    public CommentBeanForDB readEntity(Cursor cursor, int offset) {
        CommentBeanForDB entity = new CommentBeanForDB();
        readEntity(cursor, entity, offset);
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, CommentBeanForDB entity, int offset) {
        entity.setId(ShelfBookDao.getLong(cursor, offset + 0));
        entity.setBookId(ShelfBookDao.getString(cursor, offset + 1));
        entity.setChapterId(ShelfBookDao.getString(cursor, offset + 2));
        // count is read without an isNull check, unlike the boxed fields in AdClickedInfoDao.
        entity.setCount(cursor.getInt(offset + 3));
        entity.setData(ShelfBookDao.getString(cursor, offset + 4));
    }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(CommentBeanForDB entity, long rowId) {
        // Writes the new rowid back so the entity can later be updated in place.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(CommentBeanForDB entity) {
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

    /** 章节评论缓存，没有时为 null */
    public CommentBeanForDB findComment(String bookId, String chapterId) {
        // Clearing first makes the result reflect the table as it is now, including changes made
        // by the raw delete in deleteComments, which bypasses the cache.
        config.getIdentityScope().clear();// 清除缓存
        // unique() returns null when no row matches and throws when two rows share the same book
        // and chapter; saveComment keeps it to one row per pair.
        return queryBuilder().where(Properties.BookId.eq(bookId), Properties.ChapterId.eq(chapterId)).unique();
    }

    public int countComments(String bookId, String chapterId) {
        CommentBeanForDB comment = findComment(bookId, chapterId);
        // Example: no cached row gives 0; a row with count 12 gives 12.
        return comment == null ? 0 : comment.getCount();
    }

    /** 保存一章的评论缓存，替换该章原有的 */
    public void saveComment(CommentBeanForDB comment) {
        CommentBeanForDB stored = findComment(comment.getBookId(), comment.getChapterId());
        // Taking over the stored id makes insertOrReplace overwrite that row, while a null id
        // inserts a new one; the caller's object has its id overwritten either way.
        comment.setId(stored == null ? null : stored.getId());
        insertOrReplace(comment);
    }

    /**
     * Builds a fresh entity from the given values and saves it through saveComment, replacing any
     * row for the same book and chapter.
     */
    public void updateComment(String bookId, String chapterId, int count, String data) {
        CommentBeanForDB comment = new CommentBeanForDB();
        comment.setBookId(bookId);
        comment.setChapterId(chapterId);
        comment.setCount(count);
        comment.setData(data);
        saveComment(comment);
    }

    /** 删除一本书的评论缓存 */
    public void deleteComments(String bookId) {
        // The raw delete below does not touch the identity scope, so cached entities are cleared
        // first.
        config.getIdentityScope().clear();// 清除缓存
        // Deletes the rows of every chapter of the book in one statement.
        db.delete(TABLENAME, Properties.BookId.columnName + "=?", new String[]{bookId});
    }
}
