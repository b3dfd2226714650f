/*
 * GreenDAO DAO for ad click counters: it maps AdClickedInfo to seven columns and adds counting
 * helpers on top. A counter is found by matching all five keys (chapter, advertiser, SDK, book, ad
 * id), and a null key matches SQL NULL. saveClick reads the row, bumps the count and writes it
 * back with insertOrReplace; clearClicks empties the table; deleteClicks removes the entries named
 * in a JSON list. Null-safe bind and read helpers are shared from ShelfBookDao.
 */
package com.ixneren.dbservice.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.ixneren.dbservice.aidl.AdClickedInfo;
import com.ixneren.dbservice.common.JsonUtils;
import com.google.gson.reflect.TypeToken;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.WhereCondition;

import java.util.List;

/**
 * DAO for table "AD_CLICKED_INFO".
 */
public class AdClickedInfoDao extends AbstractDao<AdClickedInfo, Long> {

    public static final String TABLENAME = "AD_CLICKED_INFO";

    /**
     * Properties of entity AdClickedInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The Property index is the readEntity cursor offset and one less than the bindValues
         * position, so changing a column means changing createTable, bindValues and readEntity
         * together.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property ChapterId = new Property(1, String.class, "chapterId", false, "CHAPTER_ID");
        public final static Property AdvId = new Property(2, String.class, "advId", false, "ADV_ID");
        public final static Property SdkId = new Property(3, String.class, "sdkId", false, "SDK_ID");
        public final static Property BookId = new Property(4, String.class, "bookId", false, "BOOK_ID");
        public final static Property AdId = new Property(5, Integer.class, "adId", false, "AD_ID");
        public final static Property Count = new Property(6, Integer.class, "count", false, "COUNT");
    }

    public AdClickedInfoDao(DaoConfig config) {
        super(config);
    }

    public AdClickedInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Column order must match Properties and bindValues; _id autoincrements when it is left
        // unbound.
        db.execSQL("CREATE TABLE " + constraint + "'AD_CLICKED_INFO' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'CHAPTER_ID' TEXT," + // 1: chapterId
                "'ADV_ID' TEXT," + // 2: advId
                "'SDK_ID' TEXT," + // 3: sdkId
                "'BOOK_ID' TEXT," + // 4: bookId
                "'AD_ID' INTEGER," + // 5: adId
                "'COUNT' INTEGER);"); // 6: count
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'" + TABLENAME + "'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, AdClickedInfo entity) {
        // Clears earlier bindings so a field skipped below goes in as NULL rather than a value
        // left over from an earlier row.
        stmt.clearBindings();
        // A null id stays unbound, so SQLite assigns the next rowid on insert.
        if (entity.getId() != null) {
            stmt.bindLong(1, entity.getId());
        }
        ShelfBookDao.bindString(stmt, 2, entity.getChapterId());
        ShelfBookDao.bindString(stmt, 3, entity.getAdvId());
        ShelfBookDao.bindString(stmt, 4, entity.getSdkId());
        ShelfBookDao.bindString(stmt, 5, entity.getBookId());
        // Boxed Integer fields are bound only when set; otherwise the column stays NULL.
        if (entity.getAdId() != null) {
            stmt.bindLong(6, entity.getAdId());
        }
        if (entity.getCount() != null) {
            stmt.bindLong(7, entity.getCount());
        }
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return ShelfBookDao.getLong(cursor, offset + 0);
    }

    /** @inheritdoc */
    @Override
    public AdClickedInfo readEntity(Cursor cursor, int offset) {
        AdClickedInfo entity = new AdClickedInfo();
        readEntity(cursor, entity, offset);
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, AdClickedInfo entity, int offset) {
        entity.setId(ShelfBookDao.getLong(cursor, offset + 0));
        entity.setChapterId(ShelfBookDao.getString(cursor, offset + 1));
        entity.setAdvId(ShelfBookDao.getString(cursor, offset + 2));
        entity.setSdkId(ShelfBookDao.getString(cursor, offset + 3));
        entity.setBookId(ShelfBookDao.getString(cursor, offset + 4));
        // A NULL column reads back as a null Integer, not 0, matching how bindValues leaves it
        // unbound.
        entity.setAdId(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setCount(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
    }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(AdClickedInfo entity, long rowId) {
        // Copies the new rowid into the entity, so a later insertOrReplace on the same object
        // updates this row instead of adding another.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(AdClickedInfo entity) {
        // A null entity gives a null key instead of throwing.
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

    private static WhereCondition eqOrNull(Property property, Object value) {
        // In SQL, = NULL never matches, so a null value needs IS NULL for rows stored with a null
        // key to be found.
        return value == null ? property.isNull() : property.eq(value);
    }

    private AdClickedInfo findClick(String chapterId, String advId, String sdkId, String bookId, int adId) {
        // Drops cached entities so the query returns rows as the table holds them now, not objects
        // kept from an earlier load.
        config.getIdentityScope().clear();// 清除缓存
        // unique() returns null when nothing matches and throws when more than one row matches, so
        // the table must hold at most one row per key combination.
        return queryBuilder().where(eqOrNull(Properties.ChapterId, chapterId), eqOrNull(Properties.AdvId, advId),
                eqOrNull(Properties.SdkId, sdkId), eqOrNull(Properties.BookId, bookId), Properties.AdId.eq(adId)).unique();
    }

    /** 今日点击次数 */
    public int getClickCount(String chapterId, String advId, String sdkId, String bookId, int adId) {
        AdClickedInfo info = findClick(chapterId, advId, sdkId, bookId, adId);
        // A missing row and a NULL count both read as 0.
        return info == null || info.getCount() == null ? 0 : info.getCount();
    }

    /** 点击次数加一 */
    public void saveClick(String chapterId, String advId, String sdkId, String bookId, int adId) {
        AdClickedInfo info = findClick(chapterId, advId, sdkId, bookId, adId);
        // First click for this key: a new row with all five keys set, which the next step gives
        // count 1.
        if (info == null) {
            info = new AdClickedInfo();
            info.setChapterId(chapterId);
            info.setAdvId(advId);
            info.setSdkId(sdkId);
            info.setBookId(bookId);
            info.setAdId(adId);
        }
        // Example: a stored count of 2 becomes 3; a new row with a null count becomes 1.
        info.setCount(info.getCount() == null ? 1 : info.getCount() + 1);
        // The found row carries its id, so this overwrites that row; a new entity has a null id
        // and is inserted.
        insertOrReplace(info);
    }

    /** 每日清零 */
    public void clearClicks() {
        deleteAll();
    }

    /** 删除 JSON 列表中的点击记录 */
    public void deleteClicks(String json) {
        // The TypeToken makes Gson build AdClickedInfo items for the list, not generic maps.
        List<AdClickedInfo> clicks = JsonUtils.parseObjectWithType(json, new TypeToken<List<AdClickedInfo>>() {
        }.getType());
        // A null parse result deletes nothing; deleteInTx removes the listed entities in one
        // transaction.
        if (clicks != null) {
            deleteInTx(clicks);
        }
    }
}
