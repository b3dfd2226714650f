/*
 * Stores CrashLog records in a table with an autoincrement id and seven nullable text columns. The
 * greenDAO mapping follows the same pattern as the other DAOs here: bindValues writes an entity
 * into an insert statement, and readEntity rebuilds one from a cursor row. Column order is shared
 * by Properties, the CREATE statement, the bind indexes and the cursor offsets, so a new column
 * has to be added at the same position in all four. loadCrashLogs reads stored logs oldest first
 * in batches of a given size.
 */
package com.ixneren.dbservice.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.ixneren.dbservice.aidl.CrashLog;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.List;

/**
 * DAO for table "CRASH_LOG".
 */
public class CrashLogDao extends AbstractDao<CrashLog, Long> {

    public static final String TABLENAME = "CRASH_LOG";

    /**
     * Properties of entity CrashLog.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Did = new Property(1, String.class, "did", false, "DID");
        public final static Property Ext = new Property(2, String.class, "ext", false, "EXT");
        public final static Property Msg = new Property(3, String.class, "msg", false, "MSG");
        public final static Property Pfp = new Property(4, String.class, "pfp", false, "PFP");
        public final static Property Pft = new Property(5, String.class, "pft", false, "PFT");
        public final static Property Uploaddate = new Property(6, String.class, "uploaddate", false, "UPLOADDATE");
        public final static Property Version = new Property(7, String.class, "version", false, "VERSION");
    }

    public CrashLogDao(DaoConfig config) {
        super(config);
    }

    public CrashLogDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Every column except _id is TEXT with no NOT NULL constraint, so any field may be stored
        // as NULL.
        db.execSQL("CREATE TABLE " + constraint + "'CRASH_LOG' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'DID' TEXT," + // 1: did
                "'EXT' TEXT," + // 2: ext
                "'MSG' TEXT," + // 3: msg
                "'PFP' TEXT," + // 4: pfp
                "'PFT' TEXT," + // 5: pft
                "'UPLOADDATE' TEXT," + // 6: uploaddate
                "'VERSION' TEXT);"); // 7: version
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'" + TABLENAME + "'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, CrashLog entity) {
        // Clearing the reused statement means a null id or null string left unbound below is
        // written as NULL, not as the value bound for the previous entity.
        stmt.clearBindings();
        if (entity.getId() != null) {
            stmt.bindLong(1, entity.getId());
        }
        // Bind indexes 2 to 8 are the Properties ordinals 1 to 7 plus one. Null strings are
        // skipped by the helper and stay NULL.
        ShelfBookDao.bindString(stmt, 2, entity.getDid());
        ShelfBookDao.bindString(stmt, 3, entity.getExt());
        ShelfBookDao.bindString(stmt, 4, entity.getMsg());
        ShelfBookDao.bindString(stmt, 5, entity.getPfp());
        ShelfBookDao.bindString(stmt, 6, entity.getPft());
        ShelfBookDao.bindString(stmt, 7, entity.getUploaddate());
        ShelfBookDao.bindString(stmt, 8, entity.getVersion());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return ShelfBookDao.getLong(cursor, offset + 0);
    }

    /** @inheritdoc */
    @Override
    public CrashLog readEntity(Cursor cursor, int offset) {
        CrashLog entity = new CrashLog();
        readEntity(cursor, entity, offset);
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, CrashLog entity, int offset) {
        // Cursor offsets 0 to 7 are the Properties ordinals, added to offset. A NULL column comes
        // back as null through the helpers.
        entity.setId(ShelfBookDao.getLong(cursor, offset + 0));
        entity.setDid(ShelfBookDao.getString(cursor, offset + 1));
        entity.setExt(ShelfBookDao.getString(cursor, offset + 2));
        entity.setMsg(ShelfBookDao.getString(cursor, offset + 3));
        entity.setPfp(ShelfBookDao.getString(cursor, offset + 4));
        entity.setPft(ShelfBookDao.getString(cursor, offset + 5));
        entity.setUploaddate(ShelfBookDao.getString(cursor, offset + 6));
        entity.setVersion(ShelfBookDao.getString(cursor, offset + 7));
    }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(CrashLog entity, long rowId) {
        // The rowid from the insert becomes the entity's id, so the object can be updated or
        // deleted afterwards.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(CrashLog entity) {
        // A null entity has a null key.
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

    /** 最早的 count 条崩溃日志 */
    public List<CrashLog> loadCrashLogs(int count) {
        // With AUTOINCREMENT, ids grow in insertion order, so ascending id order gives the
        // earliest rows. For example, with ids 3, 4 and 9 and count 2, the result holds 3 and 4.
        // When count exceeds the row count, every row is returned.
        return queryBuilder().orderAsc(Properties.Id).limit(count).list();
    }
}
