/*
 * Wraps an SQLiteOpenHelper so callers pass query arguments and a RowMapper and get mapped objects
 * back: queryForList walks every row, queryForObject takes the first row, and queryForMap is built
 * on queryForList. Reads go through the readable database, and each cursor is closed in a finally
 * block even when the mapper throws; writes are left to callers through getDb(true).
 */
package com.galrovan.androidapp.database.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 简单的查询模板: 查询后按 RowMapper 转换每一行, 并关闭游标。
 */
public class SQLiteTemplate {

	/** 把游标当前行转换为一个对象, rowNum 为游标位置 */
	public interface RowMapper<T> {
		T mapRow(Cursor cursor, int rowNum);
	}

	private SQLiteOpenHelper mOpenHelper;

	public SQLiteTemplate(SQLiteOpenHelper openHelper) {
		mOpenHelper = openHelper;
	}

	public SQLiteDatabase getDb(boolean writeable) {
		// Either call may create or upgrade the database through the helper on first use.
		return writeable ? mOpenHelper.getWritableDatabase() : mOpenHelper.getReadableDatabase();
	}

	/** 返回所有行, 没有数据时返回空列表 */
	public <T> List<T> queryForList(RowMapper<T> rowMapper, String table, String[] columns,
			String selection, String[] selectionArgs, String groupBy, String having,
			String orderBy, String limit) {
		List<T> list = new ArrayList<T>();
		Cursor cursor = null;
		try {
			cursor = getDb(false).query(table, columns, selection, selectionArgs, groupBy,
					having, orderBy, limit);
			// A fresh cursor sits before the first row, so moveToNext visits each row once; an
			// empty result leaves the list empty.
			while (cursor.moveToNext()) {
				list.add(rowMapper.mapRow(cursor, cursor.getPosition()));
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return list;
	}

	/** 返回第一行, 没有数据时返回 null */
	public <T> T queryForObject(RowMapper<T> rowMapper, String table, String[] columns,
			String selection, String[] selectionArgs, String groupBy, String having,
			String orderBy, String limit) {
		Cursor cursor = null;
		try {
			cursor = getDb(false).query(table, columns, selection, selectionArgs, groupBy,
					having, orderBy, limit);
			// Only the first row is mapped; callers pass a limit of "1" to avoid reading more.
			if (cursor.moveToFirst()) {
				return rowMapper.mapRow(cursor, cursor.getPosition());
			}
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}

	/** 每个转换出的值同时作为键和值 */
	public HashMap<Integer, Integer> queryForMap(RowMapper<Integer> rowMapper, String table,
			String[] columns, String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy, String limit) {
		HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
		for (Integer value : queryForList(rowMapper, table, columns, selection, selectionArgs,
				groupBy, having, orderBy, limit)) {
			// Duplicate values collapse into one entry, so mapped values 3, 3 and 5 give {3=3,
			// 5=5}.
			map.put(value, value);
		}
		return map;
	}
}
