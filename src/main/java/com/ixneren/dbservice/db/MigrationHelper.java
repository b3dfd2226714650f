/*
 * Rebuilds tables whose columns changed across schema versions while keeping their rows. It copies
 * each table into a "<table>_TEMP" table, drops and recreates the real table from the DAO's
 * current DDL, and copies the rows back. createTempTables builds the temp table from the columns
 * the old and new schemas share. generateTempTables instead builds a fixed shelf-shaped temp table
 * and maps renamed old shelf columns onto new ones. restoreTables then copies back whichever
 * current columns the temp table has and drops it; DevOpenHelper's onUpgrade calls the public
 * migrate methods, so a thrown SQL error rolls back with the upgrade transaction.
 */
package com.ixneren.dbservice.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import com.common.libraries.util.WvLogger;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.internal.DaoConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 数据迁移管理者
 */
class MigrationHelper {


    /**
     * Text of the exception that getSqlType throws for a field type it cannot map.
     */
    private static final String migrationErrorMessage = "MIGRATION HELPER - CLASS DOESN'T MATCH WITH THE CURRENT PARAMETERS";

    private static MigrationHelper instance;


    /**
     * 单例
     */
    public static MigrationHelper getInstance() {
        if (instance == null) {
            instance = new MigrationHelper();
        }
        return instance;
    }
    /**
     * 生成临时表 删原表，创建新表，临时表数据复制回原表
     */
    public void migrate(SQLiteDatabase db, Class<? extends AbstractDao<?, ?>>... daoClasses) {

        generateTempTables(db, daoClasses);// 缓存旧表数据
        DaoMaster.dropAllTables(db, true);// 删除旧表
        DaoMaster.createAllTables(db, false);// 创建新表
        restoreTables(db, daoClasses);// 复制数据回新表

    }

    /**
     * [书架]数据迁移
     */
    public void migrateShelfBook(SQLiteDatabase db){
        createTempTables(db, ShelfBookDao.class);
        ShelfBookDao.dropTable(db, true);
        ShelfBookDao.createTable(db, false);
        restoreTables(db, ShelfBookDao.class);
    }

    /**
     *上报日志数据迁移
     */
    public void migrateLogItem(SQLiteDatabase db){
        createTempTables(db, LogItemDao.class);
        LogItemDao.dropTable(db, true);
        LogItemDao.createTable(db, false);
        restoreTables(db, LogItemDao.class);
    }

    /**
     *[书架]字段迁移
     *将新表与缓存数据 合并
     */
    public void migrateShelfBookColumns(SQLiteDatabase db){
        createTempTables(db, ShelfBookDao.class);
        ShelfBookDao.dropTable(db, true);
        ShelfBookDao.createTable(db, false);
        restoreTables(db, ShelfBookDao.class);
    }


    /**
     *创建[书架]临时表
     */
    public static void createShelfBookTempTable(SQLiteDatabase db, String tempTable) {
        String constraint = "IF NOT EXISTS ";
        db.execSQL("CREATE TABLE " + constraint + "'"+ tempTable +"' (" + //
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
                "'IS_RED' INTEGER);"); // 10: isRed
    }


    /**
     * 生成临时表
     */
    private void generateTempTables(SQLiteDatabase db, Class<? extends AbstractDao<?, ?>>... daoClasses){

        for (int i = 0; i < daoClasses.length; i++) {
            DaoConfig  daoConfig = new DaoConfig(db, daoClasses[i]);
            StringBuilder insertTableStringBuilder = null;

            String tableName = daoConfig.tablename;
            String tempTableName = daoConfig.tablename.concat("_TEMP");

            //重新创建临时表
            createShelfBookTempTable(db, tempTableName);

            ArrayList<String> properties = new ArrayList<>();//旧表字段
            ArrayList<String> difProperties = new ArrayList<>();//[新表]不同于旧表的字段

            // 旧表字段名（如 'BOOKID'）与新表（'BOOK_ID'）不同，需逐一对应
            properties.add("_id");
            properties.add("BOOKID");
            properties.add("BOOKNAME");
            properties.add("AUTHORID");
            properties.add("AUTHORNAME");
            properties.add("LASTREADTIME");
            difProperties.add("_id");
            difProperties.add("BOOK_ID");
            difProperties.add("BOOK_NAME");
            difProperties.add("AUTHOR_ID");
            difProperties.add("AUTHOR_NAME");
            difProperties.add("LAST_READ_TIME");

            insertTableStringBuilder = new StringBuilder();
            insertTableStringBuilder.append("INSERT INTO ").append(tempTableName).append(" (");
            insertTableStringBuilder.append(TextUtils.join(",", difProperties));
            insertTableStringBuilder.append(") SELECT ");
            insertTableStringBuilder.append(TextUtils.join(",", properties));
            insertTableStringBuilder.append(" FROM ").append(tableName).append(";");
            // For a table T this runs INSERT INTO T_TEMP (_id,BOOK_ID,BOOK_NAME,...) SELECT
            // _id,BOOKID,BOOKNAME,... FROM T. Temp columns outside these six stay NULL.
            db.execSQL(insertTableStringBuilder.toString());

            //给新字段 "BOOK_TYPE" 赋默认值
            db.execSQL("UPDATE " + tempTableName + " SET BOOK_TYPE = 0");

            WvLogger.e2(this,"generateTempTables save sql is "+insertTableStringBuilder.toString());


        }

    }



    /**
     * 创建临时表
     */
    private void createTempTables(SQLiteDatabase db, Class<? extends AbstractDao<?, ?>>... daoClasses){

        for (int i = 0; i < daoClasses.length; i++) {
            DaoConfig  daoConfig = new DaoConfig(db, daoClasses[i]);
            StringBuilder createTableStringBuilder = null;
            StringBuilder insertTableStringBuilder = null;

            String tableName = daoConfig.tablename;
            String tempTableName = daoConfig.tablename.concat("_TEMP");
            ArrayList<String> properties = new ArrayList<>();

            createTableStringBuilder = new StringBuilder();
            createTableStringBuilder.append("CREATE TABLE ").append(tempTableName).append(" (");

            for (int j = 0; j < daoConfig.properties.length; j++) {
                String columnName = daoConfig.properties[j].columnName;

                // getColumnNames reads the column list from a one-row SELECT, which also works
                // when the table has no rows. A table that does not exist yields no columns.
                if (getColumnNames(db, tableName).contains(columnName)) {
                    properties.add(columnName);

                    String type = null;

                    try {
                        // Maps String to TEXT, Long, Integer and long to INTEGER, and Boolean to
                        // BOOLEAN. The exception for other types is caught here, so one unmapped
                        // field does not stop the loop.
                        type = getSqlType(daoConfig.properties[j].type);
                    } catch (Exception exception) {
                        // 不支持的类型，忽略
                    }

                    createTableStringBuilder.append(columnName).append(" ").append(type);

                    if (daoConfig.properties[j].primaryKey) {
                        createTableStringBuilder.append(" PRIMARY KEY");
                    }

                    createTableStringBuilder.append(",");
                }
            }
            // Swaps the trailing comma for ");". Example: columns _id and BOOK_ID give "CREATE
            // TABLE T_TEMP (_id INTEGER PRIMARY KEY,BOOK_ID TEXT);".
            createTableStringBuilder.replace(createTableStringBuilder.length() - 1, createTableStringBuilder.length(), ");");
            db.execSQL(createTableStringBuilder.toString());

            insertTableStringBuilder = new StringBuilder();
            insertTableStringBuilder.append("INSERT INTO ").append(tempTableName).append(" (");
            insertTableStringBuilder.append(TextUtils.join(",", properties));
            insertTableStringBuilder.append(") SELECT ");
            insertTableStringBuilder.append(TextUtils.join(",", properties));
            insertTableStringBuilder.append(" FROM ").append(tableName).append(";");
            // The temp table carries only column types and the primary key, so rows that were
            // valid in the old table fit it. Columns keep the same names on both sides.
            db.execSQL(insertTableStringBuilder.toString());
        }

    }

    /**
     * 恢复[书架]数据
     */
    private void restoreShelfBookData(SQLiteDatabase db, Class<? extends AbstractDao<?, ?>>... daoClasses){
        DaoConfig  daoConfig = new DaoConfig(db, ShelfBookDao.class);
        String tableName = daoConfig.tablename;
        String tempTableName = daoConfig.tablename.concat("_TEMP");
        ArrayList<String> properties = new ArrayList<>();

        properties.add("_id");
        properties.add("BOOK_ID");
        properties.add("BOOK_NAME");
        properties.add("AUTHOR_ID");
        properties.add("AUTHOR_NAME");
        properties.add("LAST_READ_TIME");
        properties.add("BOOK_TYPE");
        properties.add("UPDATE_COUNT");
        properties.add("UPDATE_TIME");
        properties.add("GROUP_ID");
        properties.add("IS_RED");

        StringBuilder insertTableStringBuilder = new StringBuilder();
        insertTableStringBuilder.append("INSERT INTO ").append(tableName).append(" (");
        insertTableStringBuilder.append(TextUtils.join(",", properties));
        insertTableStringBuilder.append(") SELECT ");
        insertTableStringBuilder.append(TextUtils.join(",", properties));
        insertTableStringBuilder.append(" FROM ").append(tempTableName).append(";");

        StringBuilder dropTableStringBuilder = new StringBuilder();
        dropTableStringBuilder.append("DROP TABLE ").append(tempTableName);

        WvLogger.e2(this,">>>>>>>>>>preInsertBookData = "+insertTableStringBuilder.toString());
        WvLogger.e2(this,">>>>>>>>>>getColumns = "+TextUtils.join(",",getColumnNames(db, tempTableName)));
        //保存旧数据至新表
        db.execSQL(insertTableStringBuilder.toString());
        //删除临时表
        db.execSQL(dropTableStringBuilder.toString());

    }

    /**
     * For each class, copies back every current-schema column the temp table holds, then drops the
     * temp table so a later migration of that table can create it again. Example: if the old shelf
     * rows had no GROUP_ID, the temp table lacks it, so GROUP_ID is left out of both lists and
     * takes the new DDL's default.
     */
    private void restoreTables(SQLiteDatabase db, Class<? extends AbstractDao<?, ?>>... daoClasses) {

        for (int i = 0; i < daoClasses.length; i++) {
            DaoConfig  daoConfig = new DaoConfig(db, daoClasses[i]);

            String tableName = daoConfig.tablename;
            String tempTableName = daoConfig.tablename.concat("_TEMP");
            ArrayList<String> properties = new ArrayList<>();

            for (int j = 0; j < daoConfig.properties.length; j++) {
                String columnName = daoConfig.properties[j].columnName;

                // A column missing from the temp table is skipped, which keeps the SELECT valid.
                if (getColumnNames(db, tempTableName).contains(columnName)) {
                    properties.add(columnName);
                }
            }

            StringBuilder insertTableStringBuilder = new StringBuilder();
            insertTableStringBuilder.append("INSERT INTO ").append(tableName).append(" (");
            insertTableStringBuilder.append(TextUtils.join(",", properties));
            insertTableStringBuilder.append(") SELECT ");
            insertTableStringBuilder.append(TextUtils.join(",", properties));
            insertTableStringBuilder.append(" FROM ").append(tempTableName).append(";");

            StringBuilder dropTableStringBuilder = new StringBuilder();
            dropTableStringBuilder.append("DROP TABLE ").append(tempTableName);

            WvLogger.e2(this,">>>>>>>>>>preInsertBookData = "+insertTableStringBuilder.toString());
            //保存旧数据至新表
            db.execSQL(insertTableStringBuilder.toString());
            //删除临时表
            db.execSQL(dropTableStringBuilder.toString());

        }
    }

    /**
     * Only these four Java types are mapped. Any other type throws, including primitive int and
     * boolean.
     */
    private String getSqlType(Class<?> clazz) throws Exception {

        String sqlType = null;

        if (clazz.equals(String.class)) {
            sqlType = "TEXT";

        } else if (clazz.equals(Long.class) || clazz.equals(Integer.class) || clazz.equals(long.class)) {
            sqlType = "INTEGER";

        } else if (clazz.equals(Boolean.class)) {
            sqlType = "BOOLEAN";

        }else{
            throw new Exception(migrationErrorMessage.concat(" - Class: ").concat(clazz.toString()));
        }

        return sqlType;
    }

    /**
     * 获取表的字段名
     */
    private static List<String> getColumnNames(SQLiteDatabase db, String tableName) {

        List<String> columns = new ArrayList<>();
        Cursor cursor = null;

        try {
            cursor = db.rawQuery("SELECT * FROM " + tableName + " limit 1", null);

            if (cursor != null) {
                columns = new ArrayList<>(Arrays.asList(cursor.getColumnNames()));
            }
        } catch (Exception e) {
            Log.v(tableName, e.getMessage(), e);
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return columns;
    }


}
