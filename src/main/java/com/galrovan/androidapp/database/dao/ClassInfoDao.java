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
			ClassInfo classInfo = new ClassInfo();
			
			classInfo.classId = cursor.getInt(cursor.getColumnIndex("classId"));
            classInfo.schoolId = cursor.getInt(cursor.getColumnIndex("schoolId"));
            classInfo.className = cursor.getString(cursor.getColumnIndex("className"));
            classInfo.addTime = cursor.getString(cursor.getColumnIndex("addTime"));
            classInfo.updateTime = cursor.getString(cursor.getColumnIndex("updateTime"));
            classInfo.isAccept = cursor.getInt(cursor.getColumnIndex("isAccept"));

            return classInfo;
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
