/*
 * Stores and reads online messages in the current user's database. The constructor binds to the
 * file named by App.getDbName at that moment and creates the table if it is missing; reads map
 * each row to a ChatMessage by column name through SQLiteTemplate.
 */
package com.galrovan.androidapp.database.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.business.userdata.ChatMessage;
import com.galrovan.androidapp.database.DBContent;
import com.galrovan.androidapp.database.Database;

import java.util.List;

/**
 * tbl_Message: 在线留言。
 */
public class MessageDao {
	private static final String TABLE = "tbl_Message";
	private SQLiteTemplate mSqlTemplate;

	/**
	 * Columns are looked up by name on every row; rowNum is not used.
	 */
	private static final SQLiteTemplate.RowMapper<ChatMessage> mRowMapper = new SQLiteTemplate.RowMapper<ChatMessage>() {

		@Override
		public ChatMessage mapRow(Cursor cursor, int rowNum) {
			ChatMessage msg = new ChatMessage();
			msg.messageId = cursor.getInt(cursor.getColumnIndex("messageId"));
			msg.userId = cursor.getInt(cursor.getColumnIndex("userId"));
			msg.targetId = cursor.getInt(cursor.getColumnIndex("targetId"));
			msg.voice = cursor.getString(cursor.getColumnIndex("voice"));
			msg.content = cursor.getString(cursor.getColumnIndex("content"));
			// 建表语句里的 "addTime\t" 实际列名是 addTime
			msg.addTime = cursor.getString(cursor.getColumnIndex("addTime"));
			msg.updateTime = cursor.getString(cursor.getColumnIndex("updateTime"));
			msg.schoolId = cursor.getInt(cursor.getColumnIndex("schoolId"));
			return msg;
		}
	};

	/**
	 * The database is chosen when the object is built, so an instance created before a user switch
	 * keeps the database obtained for the earlier user.
	 */
	public MessageDao(Context context) {
		Database database = Database.getInstance(context, App.getDbName());
		mSqlTemplate = new SQLiteTemplate(database.getSQLiteOpenHelper());
		if (!database.tabIsExist(TABLE))
			mSqlTemplate.getDb(true).execSQL(DBContent.MessageTable.getCreateSQL());
	}

	/** 同一 messageId 再次保存时替换旧行 */
	public long insertMessage(ChatMessage msg) {
		// Returns the row id, or -1 when the insert fails.
		return mSqlTemplate.getDb(true).insertWithOnConflict(TABLE, null,
				ChatMessage.makeContactValues(msg), SQLiteDatabase.CONFLICT_REPLACE);
	}

	public List<ChatMessage> fetchMessages() {
		// Ordered by messageId, not by time; App.getComparator sorts by time when that is needed.
		return mSqlTemplate.queryForList(mRowMapper, TABLE, null, null, null, null, null,
				"messageId ASC", null);
	}
}
