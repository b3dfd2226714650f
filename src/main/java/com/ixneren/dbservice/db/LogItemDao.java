/*
 * Stores LogItem records in a table with an autoincrement id and ten nullable text columns,
 * through greenDAO. bindValues copies the fields into an insert statement in Properties order and
 * readEntity copies a cursor row back into a LogItem in the same order, so the CREATE statement,
 * Properties, bind indexes and offsets all have to move together when a column changes. loadLogs
 * returns the oldest stored entries up to a given count.
 */
package com.ixneren.dbservice.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.ixneren.dbservice.aidl.LogItem;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.List;

/**
 * DAO for table "LOG_ITEM".
 */
public class LogItemDao extends AbstractDao<LogItem, Long> {

    public static final String TABLENAME = "LOG_ITEM";

    /**
     * Properties of entity LogItem.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Did = new Property(1, String.class, "did", false, "DID");
        public final static Property Pfp = new Property(2, String.class, "pfp", false, "PFP");
        public final static Property Pft = new Property(3, String.class, "pft", false, "PFT");
        public final static Property Cnid = new Property(4, String.class, "cnid", false, "CNID");
        public final static Property Ext = new Property(5, String.class, "ext", false, "EXT");
        public final static Property Imsi = new Property(6, String.class, "imsi", false, "IMSI");
        public final static Property Msg = new Property(7, String.class, "msg", false, "MSG");
        public final static Property Uid = new Property(8, String.class, "uid", false, "UID");
        public final static Property Uploaddate = new Property(9, String.class, "uploaddate", false, "UPLOADDATE");
        public final static Property Version = new Property(10, String.class, "version", false, "VERSION");
    }

    public LogItemDao(DaoConfig config) {
        super(config);
    }

    public LogItemDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists ? "IF NOT EXISTS " : "";
        // Only _id is constrained; every other column is nullable TEXT with no uniqueness, so
        // identical log entries are kept as separate rows.
        db.execSQL("CREATE TABLE " + constraint + "'LOG_ITEM' (" + //
                "'_id' INTEGER PRIMARY KEY AUTOINCREMENT ," + // 0: id
                "'DID' TEXT," + // 1: did
                "'PFP' TEXT," + // 2: pfp
                "'PFT' TEXT," + // 3: pft
                "'CNID' TEXT," + // 4: cnid
                "'EXT' TEXT," + // 5: ext
                "'IMSI' TEXT," + // 6: imsi
                "'MSG' TEXT," + // 7: msg
                "'UID' TEXT," + // 8: uid
                "'UPLOADDATE' TEXT," + // 9: uploaddate
                "'VERSION' TEXT);"); // 10: version
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'" + TABLENAME + "'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, LogItem entity) {
        // The statement is reused, so clearing it makes every unbound parameter NULL. This covers
        // a null id, which lets SQLite assign the next id.
        stmt.clearBindings();
        if (entity.getId() != null) {
            stmt.bindLong(1, entity.getId());
        }
        // Indexes 2 to 11 correspond to ordinals 1 to 10 plus one. The helper skips nulls, leaving
        // those columns NULL.
        ShelfBookDao.bindString(stmt, 2, entity.getDid());
        ShelfBookDao.bindString(stmt, 3, entity.getPfp());
        ShelfBookDao.bindString(stmt, 4, entity.getPft());
        ShelfBookDao.bindString(stmt, 5, entity.getCnid());
        ShelfBookDao.bindString(stmt, 6, entity.getExt());
        ShelfBookDao.bindString(stmt, 7, entity.getImsi());
        ShelfBookDao.bindString(stmt, 8, entity.getMsg());
        ShelfBookDao.bindString(stmt, 9, entity.getUid());
        ShelfBookDao.bindString(stmt, 10, entity.getUploaddate());
        ShelfBookDao.bindString(stmt, 11, entity.getVersion());
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return ShelfBookDao.getLong(cursor, offset + 0);
    }

    /** @inheritdoc */
    @Override
    public LogItem readEntity(Cursor cursor, int offset) {
        LogItem entity = new LogItem();
        readEntity(cursor, entity, offset);
        return entity;
    }

    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, LogItem entity, int offset) {
        // Offsets 0 to 10 are the ordinals added to offset; NULL columns are read back as null.
        entity.setId(ShelfBookDao.getLong(cursor, offset + 0));
        entity.setDid(ShelfBookDao.getString(cursor, offset + 1));
        entity.setPfp(ShelfBookDao.getString(cursor, offset + 2));
        entity.setPft(ShelfBookDao.getString(cursor, offset + 3));
        entity.setCnid(ShelfBookDao.getString(cursor, offset + 4));
        entity.setExt(ShelfBookDao.getString(cursor, offset + 5));
        entity.setImsi(ShelfBookDao.getString(cursor, offset + 6));
        entity.setMsg(ShelfBookDao.getString(cursor, offset + 7));
        entity.setUid(ShelfBookDao.getString(cursor, offset + 8));
        entity.setUploaddate(ShelfBookDao.getString(cursor, offset + 9));
        entity.setVersion(ShelfBookDao.getString(cursor, offset + 10));
    }

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(LogItem entity, long rowId) {
        // The assigned rowid becomes the entity's id. For example, rowId 40 sets getId() to 40.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    public Long getKey(LogItem entity) {
        // A null entity gives a null key rather than an exception.
        return entity != null ? entity.getId() : null;
    }

    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }

    /** 最早的 count 条日志 */
    public List<LogItem> loadLogs(int count) {
        // Ids increase with each insert under AUTOINCREMENT, so ascending id order with a limit
        // gives the oldest count rows. For example, ids 1, 2, 5 and 6 with count 3 return 1, 2 and
        // 5.
        return queryBuilder().orderAsc(Properties.Id).limit(count).list();
    }
}
