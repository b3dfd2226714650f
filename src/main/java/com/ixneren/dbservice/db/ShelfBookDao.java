/*
 * Stores shelf books in SHELF_BOOK, where BOOK_ID is unique and acts as the book's identity while
 * _id stays the greenDAO key. getKey fills a missing _id by looking the book up by BOOK_ID, and
 * bindValues and update both go through it, so a book built without an id still replaces or
 * updates its stored row and keeps that row's _id. The query helpers first clear greenDAO's
 * identity scope so results are built from the table rather than from cached objects. The class
 * also provides the package-level null-aware bind and read helpers that the other DAOs here use.
 */
package com.ixneren.dbservice.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.ixneren.dbservice.aidl.ShelfBook;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.List;

/**
 * DAO for table "SHELF_BOOK".
 */
public class ShelfBookDao extends AbstractDao<ShelfBook, Long> {

    public static final String TABLENAME = "SHELF_BOOK";

    /**
     * Properties of entity ShelfBook.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property BookId = new Property(1, String.class, "bookId", false, "BOOK_ID");
        public final static Property BookName = new Property(2, String.class, "bookName", false, "BOOK_NAME");
        public final static Property AuthorId = new Property(3, String.class, "authorId", false, "AUTHOR_ID");
        public final static Property AuthorName = new Property(4, String.class, "authorName", false, "AUTHOR_NAME");
        public final static Property LastReadTime = new Property(5, Long.class, "lastReadTime", false, "LAST_READ_TIME");
        public final static Property BookType = new Property(6, Integer.class, "bookType", false, "BOOK_TYPE");
        public final static Property UpdateCount = new Property(7, Integer.class, "updateCount", false, "UPDATE_COUNT");
        public final static Property UpdateTime = new Property(8, Long.class, "updateTime", false, "UPDATE_TIME");
        public final static Property GroupId = new Property(9, String.class, "groupId", false, "GROUP_ID");
        public final static Property IsRed = new Property(10, Integer.class, "isRed", false, "IS_RED");
        public final static Property BookImg = new Property(11, String.class, "bookImg", false, "BOOK_IMG");
        public final static Property FirstChapter = new Property(12, String.class, "firstChapter", false, "FIRST_CHAPTER");
        public final static Property LastChapter = new Property(13, String.class, "lastChapter", false, "LAST_CHAPTER");
        public final static Property Status = new Property(14, String.class, "status", false, "STATUS");
        public final static Property Buyout = new Property(15, String.class, "buyout", false, "BUYOUT");
    }

    public ShelfBookDao(DaoConfig config) {
        super(config);
    }

    public ShelfBookDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // BOOK_ID is NOT NULL UNIQUE, so each book has at most one row, and an insert-or-replace
        // with an existing BOOK_ID removes the old row.
        db.execSQL("CREATE TABLE " + constraint + "'SHELF_BOOK' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'BOOK_ID' TEXT NOT NULL UNIQUE ," + // 1: bookId
                "'BOOK_NAME' TEXT," + // 2: bookName
                "'AUTHOR_ID' TEXT," + // 3: authorId
                "'AUTHOR_NAME' TEXT," + // 4: authorName
                "'LAST_READ_TIME' INTEGER," + // 5: lastReadTime
                "'BOOK_TYPE' INTEGER," + // 6: bookType
                "'UPDATE_COUNT' INTEGER," + // 7: updateCount
                "'UPDATE_TIME' INTEGER," + // 8: updateTime
                "'GROUP_ID' TEXT," + // 9: groupId
                "'IS_RED' INTEGER," + // 10: isRed
                "'BOOK_IMG' TEXT," + // 11: bookImg
                "'FIRST_CHAPTER' TEXT," + // 12: firstChapter
                "'LAST_CHAPTER' TEXT," + // 13: lastChapter
                "'STATUS' TEXT," + // 14: status
                "'BUYOUT' TEXT);"); // 15: buyout
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'" + TABLENAME + "'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, ShelfBook entity) {
        stmt.clearBindings();
        // getKey finds the stored _id of the same BOOK_ID, so a save replaces that row.
        Long id = getKey(entity);
        if (id != null) {
            // Binding the found id keeps the row's _id across a replace. If the id were left NULL,
            // the conflict on BOOK_ID would delete the old row and AUTOINCREMENT would give a new
            // id; for example, _id 5 could become 12.
            stmt.bindLong(1, id);
        }
        // BOOK_ID is bound directly rather than through the null-skipping helper. Android's
        // SQLiteStatement.bindString throws IllegalArgumentException on null, so a book must have
        // a bookId before it is saved.
        stmt.bindString(2, entity.getBookId());
        bindString(stmt, 3, entity.getBookName());
        bindString(stmt, 4, entity.getAuthorId());
        bindString(stmt, 5, entity.getAuthorName());
        if (entity.getLastReadTime() != null) {
            stmt.bindLong(6, entity.getLastReadTime());
        }
        // bookType, updateCount and isRed are always bound, unlike the Long time columns, which
        // are left NULL when null.
        stmt.bindLong(7, entity.getBookType());
        stmt.bindLong(8, entity.getUpdateCount());
        if (entity.getUpdateTime() != null) {
            stmt.bindLong(9, entity.getUpdateTime());
        }
        bindString(stmt, 10, entity.getGroupId());
        stmt.bindLong(11, entity.getIsRed());
        bindString(stmt, 12, entity.getBookImg());
        bindString(stmt, 13, entity.getFirstChapter());
        bindString(stmt, 14, entity.getLastChapter());
        bindString(stmt, 15, entity.getStatus());
        bindString(stmt, 16, entity.getBuyout());
    }

    /**
     * Leaves the parameter unbound for a null value, so after clearBindings it is NULL. It is
     * package-private static so the other DAOs in this package can share it.
     */
    static void bindString(SQLiteStatement stmt, int index, String value) {
        if (value != null) {
            stmt.bindString(index, value);
        }
    }

    static String getString(Cursor cursor, int index) {
        // The isNull check makes a NULL column read as null instead of a default value from the
        // cursor.
        return cursor.isNull(index) ? null : cursor.getString(index);
    }

    static Long getLong(Cursor cursor, int index) {
        // Returns null for a NULL column so nullable Long fields keep the difference between
        // absent and 0.
        return cursor.isNull(index) ? null : cursor.getLong(index);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return getLong(cursor, offset + 0);
    }

    /** @inheritdoc */
    @Override
    public ShelfBook readEntity(Cursor cursor, int offset) {
        ShelfBook entity = new ShelfBook();
        readEntity(cursor, entity, offset);
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ShelfBook entity, int offset) {
        entity.setId(getLong(cursor, offset + 0));
        // BOOK_ID cannot be NULL, so it is read without the helper.
        entity.setBookId(cursor.getString(offset + 1));
        entity.setBookName(getString(cursor, offset + 2));
        entity.setAuthorId(getString(cursor, offset + 3));
        entity.setAuthorName(getString(cursor, offset + 4));
        entity.setLastReadTime(getLong(cursor, offset + 5));
        // These int columns are read without a null check, matching the unconditional binds in
        // bindValues.
        entity.setBookType(cursor.getInt(offset + 6));
        entity.setUpdateCount(cursor.getInt(offset + 7));
        entity.setUpdateTime(getLong(cursor, offset + 8));
        entity.setGroupId(getString(cursor, offset + 9));
        entity.setIsRed(cursor.getInt(offset + 10));
        entity.setBookImg(getString(cursor, offset + 11));
        entity.setFirstChapter(getString(cursor, offset + 12));
        entity.setLastChapter(getString(cursor, offset + 13));
        entity.setStatus(getString(cursor, offset + 14));
        entity.setBuyout(getString(cursor, offset + 15));
    }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(ShelfBook entity, long rowId) {
        // The rowid from the insert is stored on the book, so getKey no longer needs a BOOK_ID
        // lookup for this object.
        entity.setId(rowId);
        return rowId;
    }

    /**
     * A book built in a client process has no _id; it is found by BOOK_ID, so update and delete
     * work on it as on a book read from the table.
     */
    @Override
    public Long getKey(ShelfBook entity) {
        if (entity == null) {
            return null;
        }
        // The lookup changes the entity by setting its id. For example, a book with bookId "b1"
        // and no id, whose stored row has _id 5, leaves here with id 5 and returns 5. If no row
        // exists, the id stays null and null is returned. Each call without an id runs one query
        // and, through findBook, clears the identity scope.
        if (entity.getId() == null && entity.getBookId() != null) {
            ShelfBook stored = findBook(entity.getBookId());
            if (stored != null) {
                entity.setId(stored.getId());
            }
        }
        return entity.getId();
    }

    /** A book that is not on the shelf has no row, so there is nothing to update. */
    @Override
    public void update(ShelfBook book) {
        // getKey also fills the id, so the superclass update, which addresses the row by _id,
        // finds the stored row. A book not in the table is skipped silently.
        if (getKey(book) != null) {
            super.update(book);
        }
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

    private void clearIdentityScope() {
        // The identity scope caches entities by key. Clearing it makes the next query build new
        // objects from the current rows, and it drops every cached ShelfBook, not only the one
        // being queried.
        config.getIdentityScope().clear();// 清除缓存
    }

    /** 是否在书架上 */
    public boolean hasBook(String bookId) {
        clearIdentityScope();
        // BOOK_ID is unique, so the count is 0 or 1.
        return queryBuilder().where(Properties.BookId.eq(bookId)).buildCount().count() > 0;
    }

    public boolean checkBook(String bookId) {
        // Same result as hasBook, including clearing the cache.
        return hasBook(bookId);
    }

    public ShelfBook findBook(String bookId) {
        clearIdentityScope();
        // unique() returns null when no row matches. The UNIQUE constraint keeps it from ever
        // seeing two matches.
        return queryBuilder().where(Properties.BookId.eq(bookId)).unique();
    }

    /** 按 BOOK_ID 新增或整行替换 */
    public long insertBook(ShelfBook book) {
        // insertOrReplace binds through bindValues, which calls getKey, so a book already on the
        // shelf keeps its _id. The returned value is the rowid. replaceBook below behaves the same
        // way.
        return insertOrReplace(book);
    }

    public long replaceBook(ShelfBook book) {
        return insertOrReplace(book);
    }

    /** 删除书籍，返回是否删除了 */
    public boolean deleteBook(String bookId) {
        clearIdentityScope();
        // The delete runs directly on the database, outside greenDAO, so the cache is cleared to
        // keep a stale object for the removed row from being returned. The result is true only if
        // at least one row was deleted.
        return db.delete(TABLENAME, Properties.BookId.columnName + "=?", new String[]{bookId}) > 0;
    }

    /** 所有书籍（含分组中的） */
    public List<ShelfBook> getBooks() {
        clearIdentityScope();
        // Returns every row, grouped or not, as fresh objects.
        return loadAll();
    }

    /** 不在分组中的书籍 */
    public List<ShelfBook> getShelfBooks() {
        // An empty groupId selects the ungrouped branch of getGroupBooks.
        return getGroupBooks("");
    }

    /** 分组中的书籍；空 groupId 为不在分组中的书籍 */
    public List<ShelfBook> getGroupBooks(String groupId) {
        clearIdentityScope();
        if (groupId == null || groupId.isEmpty()) {
            // A book counts as ungrouped when GROUP_ID is either NULL or empty, because both can
            // be stored: the helper binds a null groupId as NULL, and an empty string is stored as
            // is.
            return queryBuilder().whereOr(Properties.GroupId.isNull(), Properties.GroupId.eq("")).list();
        }
        return queryBuilder().where(Properties.GroupId.eq(groupId)).list();
    }

    /** 默认打开的书：最近阅读的一本 */
    public ShelfBook loadBook() {
        clearIdentityScope();
        // SQLite sorts NULL below every value, so in descending order books that were never read
        // come last. For example, times 100, 250 and NULL pick the book at 250. An empty table
        // gives null.
        List<ShelfBook> books = queryBuilder().orderDesc(Properties.LastReadTime).limit(1).list();
        return books.isEmpty() ? null : books.get(0);
    }
}
