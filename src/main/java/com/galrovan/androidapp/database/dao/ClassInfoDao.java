package com.galrovan.androidapp.database.dao;

import android.content.Context;
import android.database.Cursor;

import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.business.userdata.ClassInfo;
import com.galrovan.androidapp.database.DBContent;
import com.galrovan.androidapp.database.Database;

import java.util.List;

public class ClassInfoDao {
    private SQLiteTemplate mSqlTemplate;
    private static final SQLiteTemplate.RowMapper<ClassInfo> mRowMapper = new SQLiteTemplate.RowMapper<ClassInfo>() {
    	
		@Override
		public ClassInfo mapRow(Cursor cursor, int rowNum) {
			ClassInfo ri = new ClassInfo();
			
			ri.classId = cursor.getInt(cursor.getColumnIndex("classId"));
            ri.schoolId = cursor.getInt(cursor.getColumnIndex("schoolId"));
            ri.className = cursor.getString(cursor.getColumnIndex("className"));
            ri.addTime = cursor.getString(cursor.getColumnIndex("addTime"));
            ri.updateTime = cursor.getString(cursor.getColumnIndex("updateTime"));
            ri.isAccept = cursor.getInt(cursor.getColumnIndex("isAccept"));

            return ri;
        }
    };
    
    public ClassInfoDao(Context context) {
        mSqlTemplate = new SQLiteTemplate(Database.getInstance(context, App.getDbName()).getSQLiteOpenHelper());
    }
    
    // 目前总是返回 false
    public boolean isClassExists(int classId) {
        if(!App.mDb.tabIsExist("tbl_ClassInfo")) {
        }
		return false;
    }
    
    public long insertClassInfo(ClassInfo classInfo) {
        if(!App.mDb.tabIsExist("tbl_ClassInfo"))
            mSqlTemplate.getDb(true).execSQL(DBContent.ClassInfoTable.getCreateSQL());
        if (!isClassExists(classInfo.classId))
            return mSqlTemplate.getDb(true).insert("tbl_ClassInfo", null, ClassInfo.makeContactValues(classInfo));
        
        return 0;
    }

	public List<ClassInfo> fetchClasses() {
        return mSqlTemplate.queryForList(mRowMapper, "tbl_ClassInfo", null, null,
                null, null, null, "", null);
    }
	
	public ClassInfo fetchClassInfo(int classId) {
	    return mSqlTemplate.queryForObject(mRowMapper, "tbl_ClassInfo", null, "classId = ? "
	            , new String[] {String.valueOf(classId)}, null, null, "", null);
	}

	public long deleteUserClasses() {
		return mSqlTemplate.getDb(true).delete("tbl_ClassInfo", null, null);
	}
}
