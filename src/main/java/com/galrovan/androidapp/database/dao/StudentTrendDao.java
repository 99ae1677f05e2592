/*
 * Prepares tbl_studentTrend for use. Construction looks up the shared Database by App's database
 * name, keeps a SQLiteTemplate over its open helper, and executes DBContent's create SQL for the
 * table whenever tabIsExist says it is not there yet.
 */
package com.galrovan.androidapp.database.dao;

import android.content.Context;

import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.database.DBContent;
import com.galrovan.androidapp.database.Database;

public class StudentTrendDao {
	private SQLiteTemplate mSqlTemplate;

	public StudentTrendDao(Context context) {
		Database database = Database.getInstance(context, App.getDbName());
		mSqlTemplate = new SQLiteTemplate(database.getSQLiteOpenHelper());
		// Database 不建这张表, 第一次使用时创建
		if (!database.tabIsExist("tbl_studentTrend"))
			mSqlTemplate.getDb(true).execSQL(DBContent.StudentTrendTable.getCreateSQL());
	}
}
