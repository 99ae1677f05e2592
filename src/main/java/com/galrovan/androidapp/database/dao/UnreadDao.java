/*
 * Stores one unread counter per push type in tbl_UnRead and creates the table the first time a
 * UnreadDao is built. setUnreadCount writes with an update and falls back to an insert.
 * fetchUnreadCount reads the counter back through the shared row mapper.
 */
package com.galrovan.androidapp.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.database.DBContent;
import com.galrovan.androidapp.database.Database;

/**
 * 每种推送类型(PushType)的未读计数, 每种类型只有一行。
 */
public class UnreadDao {
	private static final String TABLE = "tbl_UnRead";
	private SQLiteTemplate mSqlTemplate;

	/**
	 * Maps a row to its unreadCount column alone, looked up by name, so the query may select all
	 * columns.
	 */
	private static final SQLiteTemplate.RowMapper<Integer> mRowMapper = new SQLiteTemplate.RowMapper<Integer>() {

		@Override
		public Integer mapRow(Cursor cursor, int rowNum) {
			return cursor.getInt(cursor.getColumnIndex("unreadCount"));
		}
	};

	public UnreadDao(Context context) {
		Database database = Database.getInstance(context, App.getDbName());
		mSqlTemplate = new SQLiteTemplate(database.getSQLiteOpenHelper());
		// Database 不建这张表, 第一次使用时创建
		if (!database.tabIsExist(TABLE))
			mSqlTemplate.getDb(true).execSQL(DBContent.UnReadTable.getCreateSQL());
	}

	/** 先更新已有的行, 没有才插入 */
	public long setUnreadCount(int pushType, int count) {
		ContentValues values = new ContentValues();
		values.put("unreadCount", count);
		// The update returns the number of rows it changed, so an existing type makes the method
		// return that count (1 for a single row) rather than a row id.
		int rows = mSqlTemplate.getDb(true).update(TABLE, values, "pushType = ? ",
				new String[] {String.valueOf(pushType)});
		if (rows > 0)
			return rows;

		// pushType joins the values only here, because the update's SET list must not include it;
		// insert returns the new rowId, or -1 when SQLite rejects the row.
		values.put("pushType", pushType);
		return mSqlTemplate.getDb(true).insert(TABLE, null, values);
	}

	/** 没有记录时为 0 */
	public int fetchUnreadCount(int pushType) {
		// The limit "1" takes at most one row even if a type were stored twice.
		Integer count = mSqlTemplate.queryForObject(mRowMapper, TABLE, null, "pushType = ? ",
				new String[] {String.valueOf(pushType)}, null, null, null, "1");
		return count != null ? count.intValue() : 0;
	}
}
