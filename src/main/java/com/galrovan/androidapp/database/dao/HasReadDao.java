package com.galrovan.androidapp.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.database.DBContent;
import com.galrovan.androidapp.database.Database;

import java.util.HashMap;
import java.util.List;

public class HasReadDao {
    private SQLiteTemplate mSqlTemplate;
    
    public HasReadDao(Context context) {
        mSqlTemplate = new SQLiteTemplate(Database.getInstance(context, App.getDbName()).getSQLiteOpenHelper());
    }
    
    public long insertInfoId(int contentType, int infoId) {
    	if(!App.mDb.tabIsExist("tbl_HasRead"))
            mSqlTemplate.getDb(true).execSQL(DBContent.HasReadTable.getCreateSQL());
        ContentValues initialValues = new ContentValues();
        initialValues.put("infoId", Integer.valueOf(infoId));
        initialValues.put("contentType", Integer.valueOf(contentType));
        return mSqlTemplate.getDb(true).insert("tbl_HasRead", null, initialValues);
    }
    
    public long insertInfoIds(int contentType, List<Integer> infoIds) {
    	int count = 0;
    	HashMap<Integer, Integer> dbHasRead = fetchTypeAll(contentType);
    	
    	SQLiteDatabase db = mSqlTemplate.getDb(true);
    	try {
    		db.beginTransaction();
    		
    		for(Integer id : infoIds) {
    			if (dbHasRead.containsKey(id))
    				continue;
    			
        		ContentValues initialValues = new ContentValues();
        		initialValues.put("infoId", id);
        		initialValues.put("contentType", contentType);
        		long result = db.insert("tbl_HasRead", null, initialValues);
        		if (-1 == result)
        			Log.e("test", "cann't insert the contact : " + infoIds);
        		else
        			count++;
    		}
    		
    		db.setTransactionSuccessful();
    	} finally {
    		db.endTransaction();
    	}
    	
    
        return count;
    }

    public HashMap<Integer, Integer> fetchTypeAll(int contentType) {
    	return mSqlTemplate.queryForMap(mRowMapper, "tbl_HasRead", null, "contentType = ? ",
                new String[] {String.valueOf(contentType)}, null, null, "", null);
    }
    
    private static final SQLiteTemplate.RowMapper<Integer> mRowMapper = new SQLiteTemplate.RowMapper<Integer>() {
   	
		@Override
		public Integer mapRow(Cursor cursor, int rowNum) {
			return cursor.getInt(cursor.getColumnIndex("infoId"));
        }
    };
}
