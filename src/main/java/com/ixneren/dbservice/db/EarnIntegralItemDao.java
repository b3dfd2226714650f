/*
 * Stores EarnIntegralItem records keyed by the text column PACK rather than a generated id, so one
 * pack value identifies at most one row. The greenDAO mapping binds and reads the five columns in
 * Properties order. hasItem, findItem, saveItem, saveItems and deleteItem wrap greenDAO calls:
 * saves insert or replace the row for the same pack, and deleteItem checks existence before
 * deleting so it can report whether a row was removed.
 */
package com.ixneren.dbservice.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.ixneren.dbservice.aidl.EarnIntegralItem;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.List;

/**
 * DAO for table "EARN_INTEGRAL_ITEM".
 */
public class EarnIntegralItemDao extends AbstractDao<EarnIntegralItem, String> {

    public static final String TABLENAME = "EARN_INTEGRAL_ITEM";

    /**
     * Properties of entity EarnIntegralItem.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Pack = new Property(0, String.class, "pack", true, "PACK");
        public final static Property Status = new Property(1, String.class, "status", false, "STATUS");
        public final static Property Type = new Property(2, String.class, "type", false, "TYPE");
        public final static Property Time = new Property(3, Long.class, "time", false, "TIME");
        public final static Property MyTaskId = new Property(4, String.class, "myTaskId", false, "MY_TASK_ID");
    }

    public EarnIntegralItemDao(DaoConfig config) {
        super(config);
    }

    public EarnIntegralItemDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // PACK is the primary key and NOT NULL. A null pack is left unbound in bindValues and
        // becomes NULL, which the constraint rejects, so the insert fails.
        db.execSQL("CREATE TABLE " + constraint + "'EARN_INTEGRAL_ITEM' (" + //
                "'PACK' TEXT PRIMARY KEY NOT NULL ," + // 0: pack
                "'STATUS' TEXT," + // 1: status
                "'TYPE' TEXT," + // 2: type
                "'TIME' INTEGER," + // 3: time
                "'MY_TASK_ID' TEXT);"); // 4: myTaskId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'" + TABLENAME + "'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, EarnIntegralItem entity) {
        stmt.clearBindings();
        // With no generated id, binding starts at parameter 1 with the key column.
        ShelfBookDao.bindString(stmt, 1, entity.getPack());
        ShelfBookDao.bindString(stmt, 2, entity.getStatus());
        ShelfBookDao.bindString(stmt, 3, entity.getType());
        // TIME is a nullable Long; when it is null the parameter stays NULL after clearBindings.
        if (entity.getTime() != null) {
            stmt.bindLong(4, entity.getTime());
        }
        ShelfBookDao.bindString(stmt, 5, entity.getMyTaskId());
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is read without a null check because PACK can never hold NULL.
        return cursor.getString(offset + 0);
    }

    /** @inheritdoc */
    @Override
    public EarnIntegralItem readEntity(Cursor cursor, int offset) {
        EarnIntegralItem entity = new EarnIntegralItem();
        readEntity(cursor, entity, offset);
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, EarnIntegralItem entity, int offset) {
        entity.setPack(ShelfBookDao.getString(cursor, offset + 0));
        entity.setStatus(ShelfBookDao.getString(cursor, offset + 1));
        entity.setType(ShelfBookDao.getString(cursor, offset + 2));
        // getLong yields null for a NULL TIME instead of a default number.
        entity.setTime(ShelfBookDao.getLong(cursor, offset + 3));
        entity.setMyTaskId(ShelfBookDao.getString(cursor, offset + 4));
    }

    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(EarnIntegralItem entity, long rowId) {
        // The rowid SQLite assigned is ignored. The key is the pack already on the entity, so
        // nothing is written back.
        return entity.getPack();
    }

    /** @inheritdoc */
    @Override
    public String getKey(EarnIntegralItem entity) {
        return entity != null ? entity.getPack() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

    public boolean hasItem(String pack) {
        // Because PACK is the primary key, the count is only ever 0 or 1.
        return queryBuilder().where(Properties.Pack.eq(pack)).buildCount().count() > 0;
    }

    public EarnIntegralItem findItem(String pack) {
        // Loads by primary key and returns null when no row has this pack.
        return load(pack);
    }

    /** 新增或按 pack 替换 */
    public void saveItem(EarnIntegralItem item) {
        // An existing row with the same pack is replaced whole, so fields that are null on item
        // become NULL in the table.
        insertOrReplace(item);
    }

    public void saveItems(List<EarnIntegralItem> items) {
        // All items are written in one transaction. If two items share a pack, the one later in
        // the list is the row that remains.
        insertOrReplaceInTx(items);
    }

    /** 删除任务，返回是否删除了 */
    public boolean deleteItem(String pack) {
        // The existence check lets the method return false without issuing a delete. The check and
        // the delete are separate statements.
        if (!hasItem(pack)) {
            return false;
        }
        deleteByKey(pack);
        return true;
    }
}
