package com.galrovan.androidapp.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Database {
	
	private static Database sInstance = null;
	private static String DATABASE_NAME;

    public static final int DATABASE_VERSION = 1;

	private static DatabaseHelper mOpenHelper = null;
	//数据库中日期时间类型的格式化器
	public static final DateFormat DB_DATE_FORMATTER = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss", Locale.US);
	
	private Database(Context context, String dbName) {
	    DATABASE_NAME = dbName;
		mOpenHelper = new DatabaseHelper(context, dbName);
	}
	
	/** 获取 Database 实例 */
	public static synchronized Database getInstance(Context context, String dbName) {
		if (null == sInstance) {
			sInstance = new Database(context, dbName);
			DATABASE_NAME = dbName;
		} else if (!DATABASE_NAME.equals(dbName) && null != sInstance) {
		    mOpenHelper.close();
		    sInstance = new Database(context, dbName);
		}
		
		return sInstance;
	}
	
	/**
	 * 获得 SQLiteOpenHelper 对象
	 * @return 返回 SQLiteOpenHelper 对象
	 */
	public SQLiteOpenHelper getSQLiteOpenHelper() {
		return mOpenHelper;
	}
	
	public SQLiteDatabase getDb(boolean writeable) {
		return writeable ? mOpenHelper.getWritableDatabase() : mOpenHelper.getReadableDatabase();
	}
	
	public void close() {
		if (null != sInstance) {
			mOpenHelper.close();
			sInstance = null;
		}
	}
	/** 创建所有的表 */
	private static void createAllTables(SQLiteDatabase db) {
	    db.execSQL(DBContent.UserInfoTable.getCreateSQL());
	    db.execSQL(DBContent.SchoolInfoTable.getCreateSQL());
	    db.execSQL(DBContent.ClassInfoTable.getCreateSQL());
	    db.execSQL(DBContent.InfoTable.getCreateSQL());
	    db.execSQL(DBContent.MessageTable.getCreateSQL());
        db.execSQL(DBContent.HasReadTable.getCreateSQL());		
    }
	/**
	 * 检查表是否存在
	 * @param tabName
	 * @return
	 */
	public boolean tabIsExist(String tabName){
	boolean result = false;
	if(tabName == null){
		return false;
	}
	Cursor cursor = null;
        StringBuilder sb = new StringBuilder();
        try {
            sb.append("select count(*) as c from sqlite_master where type ='table' and name = ? ");
        	cursor = getDb(false).rawQuery(sb.toString(), new String[] {tabName.trim()});
            if(cursor.moveToNext()){
                int count = cursor.getInt(0);
                if(count>0){
                    result = true;
                }
            }
            cursor.close();
        } catch (Exception e) {
        }
     
       return result;
}
	/**
	 * 数据库打开辅助类
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {

		/**
		 * DatabaseHelper 构造方法
		 * @param context 上下文
		 * @param dbName 数据库名
		 */
		public DatabaseHelper(Context context, String dbName) {
			super(context, dbName, null, DATABASE_VERSION);
		}

		/**
		 * 第一次创建数据库时创建所有的表
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			Log.d("test","Create Database.");
			createAllTables(db);
		}

		/**
		 * 数据库升级时调用, 目前只记录版本号
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.d("test", "Upgrade Database version from : " + oldVersion + " to " + newVersion);
		}

		@Override
		public void onOpen(SQLiteDatabase db) {
			Log.d("test","Open Database.");
			super.onOpen(db);
		}

		public boolean tabbleIsExist(SQLiteDatabase db, String tableName) {
            boolean result = false;
            if (tableName == null) {
                return result;
            }

            Cursor cursor = null;
            try {
                cursor = db.query("sqlite_master", new String[] {
                    "name"
                }, "type='table' and name=? ", new String[] {tableName}, null,
                        null, null);
                if (cursor.moveToNext()) {
                    return true;
                }
            } catch (Exception e) {
                Log.e("test", "check table is exist error.", e);
            } finally {
                cursor.close();
            }

            return result;
        }
	}
}
