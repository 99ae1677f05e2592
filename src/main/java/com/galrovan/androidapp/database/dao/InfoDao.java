package com.galrovan.androidapp.database.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.business.userdata.Info;
import com.galrovan.androidapp.database.DBContent;
import com.galrovan.androidapp.database.Database;

import java.util.List;

public class InfoDao {
    private SQLiteTemplate mSqlTemplate;

    public InfoDao(Context context) {
        mSqlTemplate = new SQLiteTemplate(Database.getInstance(context, App.getDbName()).getSQLiteOpenHelper());
    }
    
    public long insertInfos(List<Info> infos) {
        if(!App.mDb.tabIsExist("tbl_Info"))
        	mSqlTemplate.getDb(true).execSQL(DBContent.InfoTable.getCreateSQL());

		int count = 0;
		SQLiteDatabase db = mSqlTemplate.getDb(true);
		try {
			db.beginTransaction();

			for (Info info : infos) {
				long result = db.insert("tbl_Info", null, Info.makeContactValues(info));
				if (-1 != result)
					count++;
			}

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}

		return count;
    }
    
    private static final SQLiteTemplate.RowMapper<Info> mRowMapper = new SQLiteTemplate.RowMapper<Info>() {

		@Override
		public Info mapRow(Cursor cursor, int rowNum) {
			Info info = new Info();
			
			info.infoId = cursor.getInt(cursor.getColumnIndex("infoId"));
			info.schoolId = cursor.getInt(cursor.getColumnIndex("schoolId"));
			info.userId = cursor.getInt(cursor.getColumnIndex("userId"));
			info.infoType = cursor.getInt(cursor.getColumnIndex("infoType"));
			info.title = cursor.getString(cursor.getColumnIndex("title"));
			info.content = cursor.getString(cursor.getColumnIndex("content"));
			info.pics = cursor.getString(cursor.getColumnIndex("pics"));
			info.videos = cursor.getString(cursor.getColumnIndex("videos"));
			info.audios = cursor.getString(cursor.getColumnIndex("audios"));
			info.scope = cursor.getString(cursor.getColumnIndex("scope"));
            info.registerStartTime = cursor.getString(cursor.getColumnIndex("registerStartTime"));
            info.registerEndTime = cursor.getString(cursor.getColumnIndex("registerEndTime"));
			info.addTime = cursor.getString(cursor.getColumnIndex("addTime"));
			info.updateTime = cursor.getString(cursor.getColumnIndex("updateTime"));
			info.IsAccept = cursor.getInt(cursor.getColumnIndex("IsAccept"));
			info.pubType = cursor.getInt(cursor.getColumnIndex("pubType"));
			info.goodHits = cursor.getInt(cursor.getColumnIndex("goodHits"));
			info.replyCont = cursor.getInt(cursor.getColumnIndex("replyCont"));
			info.shareCount = cursor.getInt(cursor.getColumnIndex("shareCount"));
            info.linkman = cursor.getString(cursor.getColumnIndex("linkman"));
            info.telephone = cursor.getString(cursor.getColumnIndex("telephone"));
			return info;
		}
    	
    };
    
    public String getLastUpdateTimeOfInfo(int infoType) {
    	Info info = mSqlTemplate.queryForObject(mRowMapper, "tbl_Info", null, "infoType =? ",
    			new String[] {String.valueOf(infoType)}, null, null, "updateTime DESC ", "1");

		return info != null ? info.updateTime : null;
    }
}
