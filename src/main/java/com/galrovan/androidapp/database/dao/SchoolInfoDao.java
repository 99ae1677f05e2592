/*
 * Keeps the signed-in user's school as a single row in that user's database. The constructor binds
 * to the file from App.getDbName and creates the table when it is missing; insertSchoolInfo clears
 * the table before inserting, and fetchSchool reads at most one row through SQLiteTemplate. Reads
 * map the columns back into a SchoolInfo by name, so callers get either the stored school or an
 * empty placeholder object.
 */
package com.galrovan.androidapp.database.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.business.userdata.SchoolInfo;
import com.galrovan.androidapp.database.DBContent;
import com.galrovan.androidapp.database.Database;

/**
 * tbl_School: 当前用户所在的学校, 只有一行。
 */
public class SchoolInfoDao {
	private static final String TABLE = "tbl_School";
	private SQLiteTemplate mSqlTemplate;

	/**
	 * Each field is read by column name, so the mapping does not depend on the order of columns in
	 * the table; schoolId and isAccept are read as ints and the rest as strings.
	 */
	private static final SQLiteTemplate.RowMapper<SchoolInfo> mRowMapper = new SQLiteTemplate.RowMapper<SchoolInfo>() {

		@Override
		public SchoolInfo mapRow(Cursor cursor, int rowNum) {
			SchoolInfo school = new SchoolInfo();
			school.schoolId = cursor.getInt(cursor.getColumnIndex("schoolId"));
			school.schoolName = cursor.getString(cursor.getColumnIndex("schoolName"));
			school.shortName = cursor.getString(cursor.getColumnIndex("shortName"));
			school.icon = cursor.getString(cursor.getColumnIndex("icon"));
			school.province = cursor.getString(cursor.getColumnIndex("province"));
			school.city = cursor.getString(cursor.getColumnIndex("city"));
			school.address = cursor.getString(cursor.getColumnIndex("address"));
			school.addTime = cursor.getString(cursor.getColumnIndex("addTime"));
			school.telephone = cursor.getString(cursor.getColumnIndex("telephone"));
			school.updateTime = cursor.getString(cursor.getColumnIndex("updateTime"));
			school.isAccept = cursor.getInt(cursor.getColumnIndex("isAccept"));
			school.Intro = cursor.getString(cursor.getColumnIndex("Intro"));
			school.teacherIntro = cursor.getString(cursor.getColumnIndex("teacherIntro"));
			school.enrollIntro = cursor.getString(cursor.getColumnIndex("enrollIntro"));
			school.longitude = cursor.getString(cursor.getColumnIndex("longitude"));
			school.latitude = cursor.getString(cursor.getColumnIndex("latitude"));
			school.area = cursor.getString(cursor.getColumnIndex("area"));
			school.linkman = cursor.getString(cursor.getColumnIndex("linkman"));
			school.mobile = cursor.getString(cursor.getColumnIndex("mobile"));
			school.map = cursor.getString(cursor.getColumnIndex("map"));
			school.creator = cursor.getString(cursor.getColumnIndex("creator"));
			school.pics = cursor.getString(cursor.getColumnIndex("pics"));
			school.endTime = cursor.getString(cursor.getColumnIndex("endTime"));
			school.pubType = cursor.getString(cursor.getColumnIndex("pubType"));
			school.smsAccept = cursor.getString(cursor.getColumnIndex("smsAccept"));
			school.smartAccept = cursor.getString(cursor.getColumnIndex("smartAccept"));
			school.smsCount = cursor.getString(cursor.getColumnIndex("smsCount"));
			school.smsUsername = cursor.getString(cursor.getColumnIndex("smsUsername"));
			school.comment = cursor.getString(cursor.getColumnIndex("comment"));
			return school;
		}
	};

	/**
	 * Binds to the database of the user signed in when the object is built; the table is created
	 * on the first use of that file.
	 */
	public SchoolInfoDao(Context context) {
		Database database = Database.getInstance(context, App.getDbName());
		mSqlTemplate = new SQLiteTemplate(database.getSQLiteOpenHelper());
		if (!database.tabIsExist(TABLE))
			mSqlTemplate.getDb(true).execSQL(DBContent.SchoolInfoTable.getCreateSQL());
	}

	/** 替换原有的学校记录 */
	public long insertSchoolInfo(SchoolInfo school) {
		SQLiteDatabase db = mSqlTemplate.getDb(true);
		// Deleting every row before the insert keeps the table at one row, so fetchSchool sees the
		// most recently inserted school.
		db.delete(TABLE, null, null);
		// Returns the new row id, or -1 if the insert fails, in which case the table stays empty
		// after the delete.
		return db.insert(TABLE, null, SchoolInfo.makeContactValues(school));
	}

	/** 没有时返回空对象, 不返回 null */
	public SchoolInfo fetchSchool() {
		// A limit of "1" reads at most one row. When there is no row, a new SchoolInfo is
		// returned, and App.openUserDb treats a schoolId of 0 as no stored school.
		SchoolInfo school = mSqlTemplate.queryForObject(mRowMapper, TABLE, null, null, null,
				null, null, null, "1");
		return school != null ? school : new SchoolInfo();
	}
}
