/*
 * Owns the app's SQLite database oblara with two tables: reviewedhistory lists viewed seller codes
 * with titles and a last-viewed time, and cache is a key-to-text store. Writes through addHistory
 * and addCache check for an existing row first, updating it if found and inserting otherwise,
 * since neither column has a unique constraint. Timestamps are local-time strings in yyyy-MM-dd
 * HH:mm:ss form. Static addCache and getCache open a short-lived helper and close it afterwards,
 * for callers without an instance.
 */
package com.oblara.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DbHelper extends SQLiteOpenHelper {

    /**
     * 表名
     */
    private static final String TABLE_NAME = "reviewedhistory";
    private static final String TABLE_CACHE = "cache";
    /**
     * id namefield
     */
    public static final String FIELD_ID = "_id";
    public static final String FIELD_SELLERCODE = "SellerCode";
    public static final String FIELD_TITLE = "Title";
    /**
     * The column is named ModifiedOn; it holds the last-viewed time written by addHistory and
     * updateHistory.
     */
    public static final String FIELD_REVIEW_DATE = "ModifiedOn";

    public static final String CACHE_FIELD_ID = "id";
    public static final String CACHE_FIELD_KEY = "key";
    public static final String CACHE_FIELD_VALUE = "value";
    public static final String CACHE_FIELD_CREATED_ON = "createdon";
    public static final String CACHE_FIELD_MODIFIED_ON = "modifiedon";


    /**
     * 数据库名
     */
    private static final String DATABASE_NAME = "oblara";

    /**
     * 数据库版本
     */
    private static final int DATABASE_VERSION = 1;

    public DbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(String.format(
                "Create table %s(%s integer primary key autoincrement,%s varchar(50) ,%s varchar(50),%s datetime);",
                TABLE_NAME, FIELD_ID, FIELD_SELLERCODE, FIELD_TITLE,
                FIELD_REVIEW_DATE));
        db.execSQL(String.format(
                "Create table %s(%s integer primary key autoincrement,%s varchar(50) ,%s text,%s datetime,%s datetime);",
                TABLE_CACHE, CACHE_FIELD_ID, CACHE_FIELD_KEY, CACHE_FIELD_VALUE,
                CACHE_FIELD_CREATED_ON, CACHE_FIELD_MODIFIED_ON));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version bump drops both tables, losing history and cache, then recreates them empty.
        db.execSQL(" DROP TABLE IF EXISTS " + TABLE_NAME);
        db.execSQL(" DROP TABLE IF EXISTS " + TABLE_CACHE);
        onCreate(db);
    }

    public Cursor selectReviewedHistory() {
        SQLiteDatabase db = getReadableDatabase();
        // Descending order on the timestamp string lists newest first, because the fixed-width
        // format sorts lexicographically in time order; rows with no time (from insert) come last,
        // since SQLite sorts NULL lowest. The caller owns and must close the returned cursor.
        String sqls = " " + FIELD_REVIEW_DATE + " desc";
        return db.query(TABLE_NAME, null, null, null, null, null, sqls);
    }

    public Boolean ifReviewHistoryExist(String sellerCode) {
        Boolean flag = false;
        SQLiteDatabase db = getReadableDatabase();
        // count(*) always returns exactly one row, so moveToFirst and getInt(0) work even with no
        // match; String.valueOf turns a null code into the text null.
        Cursor cursor = db.rawQuery(String.format("select count(*) from %s where %s = ?", TABLE_NAME, FIELD_SELLERCODE), new String[]{String.valueOf(sellerCode)});//执行查询，并接收返回结果
        cursor.moveToFirst();//移到第一条记录
        int count = cursor.getInt(0);//获取第一列的值,第一列的索引从0开始
        cursor.close();
        if (count > 0) {
            flag = true;
        }
        return flag;
    }

    public void addHistory(String code, String title) {
        // Check then write: a known seller code only gets its time refreshed and the new title is
        // dropped, so addHistory("A1","New") after ("A1","Old") keeps Old.
        if (ifReviewHistoryExist(code)) {
            this.updateHistory(code);
        } else {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(FIELD_TITLE, title);
            values.put(FIELD_SELLERCODE, code);
            // SimpleDateFormat uses the device's default time zone, so stored times are local.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date curDate = new Date(System.currentTimeMillis());
            String str = formatter.format(curDate);
            values.put(FIELD_REVIEW_DATE, str);
            db.insert(TABLE_NAME, null, values);
        }
    }

    public void updateHistory(String code) {
        SQLiteDatabase db = getWritableDatabase();
        //修改条件
        String whereClause = FIELD_SELLERCODE + "=?";
        //修改添加参数
        String[] whereArgs = {code};
        //修改
        ContentValues cv = new ContentValues();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());
        String str = formatter.format(curDate);
        cv.put(FIELD_REVIEW_DATE, str);
        // Updates every row with this seller code if duplicates exist.
        db.update(TABLE_NAME, cv, whereClause, whereArgs);
    }

    public long insert(String sellerCode, String title) {
        SQLiteDatabase db = getWritableDatabase();
        /* ContentValues */
        ContentValues cv = new ContentValues();
        cv.put(FIELD_TITLE, title);
        cv.put(FIELD_SELLERCODE, sellerCode);

        // Unlike addHistory, this checks for no duplicate and sets no timestamp; it returns the
        // new row id, or -1 when the insert fails.
        long row = db.insert(TABLE_NAME, null, cv);
        return row;
    }

    public void deleteAll() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_NAME, null, null);

    }

    public void delete(String sellerCode) {
        SQLiteDatabase db = getWritableDatabase();
        String where = FIELD_SELLERCODE + " = ?";
        String[] whereValue = new String[]{sellerCode};
        db.delete(TABLE_NAME, where, whereValue);

    }

    /**
     * 缓存相关
     */
    public static void addCache(Context mContext, String key, String value) {
        // A fresh helper per call, closed in finally so the connection is released even if the
        // query throws.
        DbHelper mBase = new DbHelper(mContext);
        try {
            mBase.addCache(key, value);
        } finally {
            mBase.close();
        }
    }

    public static String getCache(Context mContext, String key) {
        DbHelper mBase = new DbHelper(mContext);
        try {
            return mBase.getCache(key);
        } finally {
            mBase.close();
        }
    }

    public void addCache(String key, String value) {
        // Upsert by key: an existing key has only its value replaced.
        if (ifCacheExist(key)) {
            this.updateCache(key, value);
        } else {
            this.insertCache(key, value);
        }
    }

    public String getCache(String key) {
        String result = null;
        // The existence check runs first so moveToFirst is known to land on a row; if several rows
        // share the key, the first one returned is used, and an unknown key returns null.
        if (this.ifCacheExist(key)) {
            SQLiteDatabase db = getReadableDatabase();
            Cursor cursor = db.rawQuery(String.format("select * from %s where %s = ?", TABLE_CACHE, CACHE_FIELD_KEY), new String[]{String.valueOf(key)});
            cursor.moveToFirst();
            int index = cursor.getColumnIndex(CACHE_FIELD_VALUE);
            result = cursor.getString(index);
            cursor.close();
        }
        return result;
    }

    private Boolean ifCacheExist(String key) {
        Boolean flag = false;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(String.format("select count(*) from %s where %s = ?", TABLE_CACHE, CACHE_FIELD_KEY), new String[]{String.valueOf(key)});//执行查询，并接收返回结果
        cursor.moveToFirst();//移到第一条记录
        int count = cursor.getInt(0);//获取第一列的值,第一列的索引从0开始
        cursor.close();
        if (count > 0) {
            flag = true;
        }
        return flag;
    }

    /**
     * 向缓存表插入数据
     */
    private long insertCache(String key, String value) {
        SQLiteDatabase db = getWritableDatabase();
        /* ContentValues */
        ContentValues cv = new ContentValues();
        cv.put(CACHE_FIELD_KEY, key);
        cv.put(CACHE_FIELD_VALUE, value);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date curDate = new Date(System.currentTimeMillis());
        String str = formatter.format(curDate);
        // Only createdon is set here; updateCache later changes value alone, so createdon keeps
        // the time of the first insert.
        cv.put(CACHE_FIELD_CREATED_ON, str);

        long row = db.insert(TABLE_CACHE, null, cv);
        return row;
    }

    public void deleteAllCache() {
        SQLiteDatabase db = getWritableDatabase();
        db.delete(TABLE_CACHE, null, null);

    }

    /**
     * 通过key删除指定的缓存
     */
    public void deleteCache(String key) {
        SQLiteDatabase db = getWritableDatabase();
        String where = CACHE_FIELD_KEY + " = ?";
        String[] whereValue = new String[]{key};
        db.delete(TABLE_CACHE, where, whereValue);

    }

    /**
     * 更新缓存表内的数据
     */
    public void updateCache(String key, String value) {
        SQLiteDatabase db = getWritableDatabase();
        String whereClause = CACHE_FIELD_KEY + "=?";
        String[] whereArgs = {key};
        ContentValues cv = new ContentValues();
        cv.put(CACHE_FIELD_VALUE, value);
        db.update(TABLE_CACHE, cv, whereClause, whereArgs);
    }
}
