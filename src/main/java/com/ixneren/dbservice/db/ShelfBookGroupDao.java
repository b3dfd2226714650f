/*
 * Maps shelf-book groups to the SHELF_BOOK_GROUP table, keyed by a string group id, using
 * greenDAO's binding and cursor-reading hooks plus group lookups. The query helpers first empty
 * this DAO's identity scope, so each read rebuilds entities from the table instead of returning
 * cached objects. findGroup and getGroups then attach each group's books through the owning
 * DaoSession's ShelfBookDao.
 */
package com.ixneren.dbservice.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.ixneren.dbservice.aidl.ShelfBookGroup;
import com.ixneren.dbservice.common.Constants;
import com.common.libraries.util.WvLogger;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

/**
 * DAO for table "SHELF_BOOK_GROUP".
 */
public class ShelfBookGroupDao extends AbstractDao<ShelfBookGroup, String> {

    public static final String TABLENAME = "SHELF_BOOK_GROUP";

    /**
     * Properties of entity ShelfBookGroup.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Index 0 is the primary key. These indexes must match the column order in createTable and
         * the cursor offsets read below.
         */
        public final static Property groupId = new Property(0, String.class, "groupId", true, "GROUP_ID");
        public final static Property groupName = new Property(1, String.class, "groupName", false, "GROUP_NAME");
        public final static Property groupCreateTime = new Property(2, Long.class, "groupCreateTime", false, "GROUP_CREATE_TIME");
    }


    /**
     * Leaves the DAO without a session. fillBooks casts and uses the session, so findGroup and
     * getGroups need the two-argument constructor.
     */
    public ShelfBookGroupDao(DaoConfig config) {
        super(config);
    }
    
    public ShelfBookGroupDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // GROUP_ID is a TEXT primary key, so there is no separate numeric row key. That is why
        // updateKeyAfterInsert returns the entity's own id instead of rowId.
        db.execSQL("CREATE TABLE " + constraint + "'SHELF_BOOK_GROUP' (" + //
                "'GROUP_ID' TEXT PRIMARY KEY NOT NULL UNIQUE ," + // 0: groupId
                "'GROUP_NAME' TEXT," + // 1: groupName
                "'GROUP_CREATE_TIME' INTEGER);"); // 2: groupCreateTime
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'" + TABLENAME + "'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, ShelfBookGroup entity) {
        stmt.clearBindings();
 
        stmt.bindString(1, entity.getGroupId());
 
        String groupName = entity.getGroupName();
        if (groupName != null) {
            stmt.bindString(2, groupName);
        }
 
        Long groupCreateTime = entity.getGroupCreateTime();
        if (groupCreateTime != null) {
            stmt.bindLong(3, groupCreateTime);
        }
    }

    @Override
    protected void attachEntity(ShelfBookGroup entity) {
        super.attachEntity(entity);
    }

    /** @inheritdoc */
    @Override
    public String readKey(Cursor cursor, int offset) {
        return cursor.getString(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public ShelfBookGroup readEntity(Cursor cursor, int offset) {
        ShelfBookGroup entity = new ShelfBookGroup( //
            cursor.getString(offset + 0), // groupId
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // groupName
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2) // groupCreateTime
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, ShelfBookGroup entity, int offset) {
        entity.setGroupId(cursor.getString(offset + 0));
        entity.setGroupName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setGroupCreateTime(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
     }
    
    /** @inheritdoc */
    @Override
    protected String updateKeyAfterInsert(ShelfBookGroup entity, long rowId) {
        return entity.getGroupId();
    }
    
    /** @inheritdoc */
    @Override
    public String getKey(ShelfBookGroup entity) {
        return entity != null ? entity.getGroupId() : null;
    }
    
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }


    /** 是否已经保存 */
    public boolean existsByGroupName(String groupName){
        clearIdentityScope();
        QueryBuilder<ShelfBookGroup> builder = queryBuilder();
        builder.where(Properties.groupName.eq(groupName));
        return builder.buildCount().count()>0;
    }

    /** 是否已经保存 */
    public boolean existsByGroupId(String groupId){
        clearIdentityScope();
        QueryBuilder<ShelfBookGroup> builder = queryBuilder();
        builder.where(Properties.groupId.eq(groupId));
        return builder.buildCount().count()>0;
    }

    /**
     * unique returns null when no row matches and throws if more than one does. Because groupId is
     * the primary key, at most one row can match.
     */
    public ShelfBookGroup loadByGroupId(String groupId) {
        clearIdentityScope();
        QueryBuilder<ShelfBookGroup> builder = queryBuilder();
        builder.where(Properties.groupId.eq(groupId));
        return builder.unique();
    }

    /**
     * Clears only this DAO's config cache, which belongs to its session, so the caches of other
     * DAOs are untouched.
     */
    private void clearIdentityScope(){
        config.getIdentityScope().clear();// 清除缓存
    }

    /**
     * 查询所有普通分组
     */
    public List<ShelfBookGroup> loadAllGroups() {
        clearIdentityScope();
        QueryBuilder<ShelfBookGroup> queryBuilder = queryBuilder();
        queryBuilder.where(Properties.groupId.notEq(Constants.EXCLUDED_GROUP_ID));
        return queryBuilder.list();
    }

    /** 保存或更新分组信息 */
    public void insertOrUpdateGroup(ShelfBookGroup group){
        insertOrReplace(group);
        WvLogger.e2(this,"insertOrUpdateGroup method");
    }

    /** 分组及其书籍 */
    public ShelfBookGroup findGroup(String groupId) {
        return fillBooks(loadByGroupId(groupId));
    }

    /** 所有普通分组及其书籍 */
    public List<ShelfBookGroup> getGroups() {
        List<ShelfBookGroup> groups = loadAllGroups();
        for (ShelfBookGroup group : groups) {
            fillBooks(group);
        }
        return groups;
    }

    /** 分组以 JSON 交给调用方，书籍列表随之带上（空分组由书架删除） */
    private ShelfBookGroup fillBooks(ShelfBookGroup group) {
        if (group != null) {
            group.setDataBaseBooks(((DaoSession) session).getShelfBookDao().getGroupBooks(group.getGroupId()));
        }
        return group;
    }

}
