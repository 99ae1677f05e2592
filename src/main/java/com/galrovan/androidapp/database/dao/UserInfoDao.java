/*
 * Reads and writes users in tbl_User, creating the table on first construction. Single-user writes
 * (insertUser, updateUserInfo, deleteUserInfo) match on userId across every class, while
 * insertUsers replaces rows per userId and classId pair inside one transaction. The contact and
 * teacher reads load the rows and pass them through distinctOthers, which drops the logged-in user
 * from App.getUsersConfig() and keeps one row per userId. Every read maps rows with the same
 * all-column mapper.
 */
package com.galrovan.androidapp.database.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.business.userdata.UserInfo;
import com.galrovan.androidapp.business.userdata.enums.UserType;
import com.galrovan.androidapp.database.DBContent;
import com.galrovan.androidapp.database.Database;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * tbl_User: 当前登录用户和通讯录(班级学生、老师)。
 * 同一个用户可以在不同班级各有一行(classId 不同)。
 */
public class UserInfoDao {
	private static final String TABLE = "tbl_User";
	private SQLiteTemplate mSqlTemplate;

	/**
	 * Copies each column by name into a new UserInfo, so column order in the table does not
	 * matter, but every named column must exist or getColumnIndex gives -1.
	 */
	private static final SQLiteTemplate.RowMapper<UserInfo> mRowMapper = new SQLiteTemplate.RowMapper<UserInfo>() {

		@Override
		public UserInfo mapRow(Cursor cursor, int rowNum) {
			UserInfo info = new UserInfo();
			info.userId = cursor.getInt(cursor.getColumnIndex("userId"));
			info.classId = cursor.getInt(cursor.getColumnIndex("classId"));
			info.userToken = cursor.getString(cursor.getColumnIndex("userToken"));
			info.userName = cursor.getString(cursor.getColumnIndex("userName"));
			info.userPass = cursor.getString(cursor.getColumnIndex("userPass"));
			info.userType = cursor.getInt(cursor.getColumnIndex("userType"));
			info.telephone = cursor.getString(cursor.getColumnIndex("telephone"));
			info.mobile = cursor.getString(cursor.getColumnIndex("mobile"));
			info.icon = cursor.getString(cursor.getColumnIndex("icon"));
			info.realName = cursor.getString(cursor.getColumnIndex("realName"));
			info.age = cursor.getInt(cursor.getColumnIndex("age"));
			info.email = cursor.getString(cursor.getColumnIndex("email"));
			info.loginStatus = cursor.getInt(cursor.getColumnIndex("loginStatus"));
			info.addTime = cursor.getString(cursor.getColumnIndex("addTime"));
			info.updateTime = cursor.getString(cursor.getColumnIndex("updateTime"));
			info.isAccept = cursor.getInt(cursor.getColumnIndex("isAccept"));
			info.roleId = cursor.getInt(cursor.getColumnIndex("roleId"));
			info.signStatus = cursor.getInt(cursor.getColumnIndex("signStatus"));
			info.signDate = cursor.getString(cursor.getColumnIndex("signDate"));
			return info;
		}
	};

	public UserInfoDao(Context context) {
		Database database = Database.getInstance(context, App.getDbName());
		mSqlTemplate = new SQLiteTemplate(database.getSQLiteOpenHelper());
		if (!database.tabIsExist(TABLE))
			mSqlTemplate.getDb(true).execSQL(DBContent.UserInfoTable.getCreateSQL());
	}

	/** 先删除同一 userId 的行再插入, 返回 rowId */
	public long insertUser(UserInfo info) {
		SQLiteDatabase db = mSqlTemplate.getDb(true);
		// Deletes the user's rows in every class, not only the one being inserted, so after this
		// call the user has exactly one row.
		db.delete(TABLE, "userId = ? ", new String[] {String.valueOf(info.userId)});
		return db.insert(TABLE, null, UserInfo.makeContactValues(info));
	}

	/** 一个事务内插入, 同一用户同一班级的旧行先删除; 返回插入的行数 */
	public long insertUsers(List<UserInfo> infos) {
		int count = 0;
		// A null list inserts nothing and returns 0.
		if (infos == null)
			return count;

		SQLiteDatabase db = mSqlTemplate.getDb(true);
		try {
			db.beginTransaction();
			for (UserInfo info : infos) {
				// Matching on both userId and classId keeps the same user's rows in other classes,
				// so a student listed in two classes ends with two rows.
				db.delete(TABLE, "userId = ? AND classId = ? ", new String[] {
						String.valueOf(info.userId), String.valueOf(info.classId)});
				long result = db.insert(TABLE, null, UserInfo.makeContactValues(info));
				// insert returns -1 on failure; that row is logged and left out of the count, and
				// the loop goes on.
				if (-1 == result)
					Log.e("test", "cann't insert the contact : " + info.userId);
				else
					count++;
			}
			// Without this mark endTransaction rolls back every delete and insert; for example, 3
			// users with one failed insert commit 2 rows and return 2.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return count;
	}

	public long deleteUserInfo(int userId) {
		return mSqlTemplate.getDb(true).delete(TABLE, "userId = ? ",
				new String[] {String.valueOf(userId)});
	}

	/** 删除通讯录: 除当前登录用户以外的所有行 */
	public long removeContacts() {
		UserInfo self = App.getUsersConfig();
		// With no logged-in user there is no row to keep, so every row is deleted.
		if (self == null)
			return mSqlTemplate.getDb(true).delete(TABLE, null, null);

		return mSqlTemplate.getDb(true).delete(TABLE, "userId <> ? ",
				new String[] {String.valueOf(self.userId)});
	}

	public List<UserInfo> fetchClassStudents(int classId) {
		// Only rows of this class whose userType equals the student code are returned, possibly
		// several per page of teachers excluded.
		return mSqlTemplate.queryForList(mRowMapper, TABLE, null, "classId = ? AND userType = ? ",
				new String[] {String.valueOf(classId), String.valueOf(UserType.student.getCode())},
				null, null, null, null);
	}

	/** 更新该用户所有行; 没有班级的资料(classId 为 0)不覆盖本地的 classId */
	public int updateUserInfo(UserInfo info) {
		ContentValues values = UserInfo.makeContactValues(info);
		// Dropping the classId column leaves each stored row's class as it was; any other value
		// overwrites classId on all of the user's rows.
		if (info.classId == 0)
			values.remove(DBContent.UserInfoTable.Columns.CLASSID);
		// Returns how many rows changed, which is more than 1 when the user appears in several
		// classes.
		return mSqlTemplate.getDb(true).update(TABLE, values, "userId = ? ",
				new String[] {String.valueOf(info.userId)});
	}

	/** 没有时返回空对象, 不返回 null */
	public UserInfo fetchUserInfo(int userId) {
		UserInfo info = mSqlTemplate.queryForObject(mRowMapper, TABLE, null, "userId = ? ",
				new String[] {String.valueOf(userId)}, null, null, null, "1");
		// Callers get an empty UserInfo instead of null, so a missing user reads as default field
		// values such as userId 0.
		return info != null ? info : new UserInfo();
	}

	/** 通讯录: 除自己以外的用户, 每个用户一条 */
	public List<UserInfo> fetchContacts() {
		return distinctOthers(mSqlTemplate.queryForList(mRowMapper, TABLE, null, null, null,
				null, null, null, null));
	}

	/** 非学生用户(老师、园长、管理员), 不含自己 */
	public List<UserInfo> fetchTeachers() {
		return distinctOthers(mSqlTemplate.queryForList(mRowMapper, TABLE, null, "userType <> ? ",
				new String[] {String.valueOf(UserType.student.getCode())}, null, null, null, null));
	}

	/**
	 * Keeps the first row seen for each userId in query order and skips the logged-in user; with
	 * no logged-in user selfId is -1, so no row is skipped for being self. Example: rows (5, class
	 * 1), (5, class 2), (7, class 1) with self 7 give one row, user 5 in class 1.
	 */
	private static List<UserInfo> distinctOthers(List<UserInfo> rows) {
		UserInfo self = App.getUsersConfig();
		int selfId = self != null ? self.userId : -1;
		Set<Integer> seen = new HashSet<Integer>();
		List<UserInfo> result = new ArrayList<UserInfo>();
		for (UserInfo info : rows) {
			if (info.userId == selfId || !seen.add(info.userId))
				continue;
			result.add(info);
		}
		return result;
	}
}
