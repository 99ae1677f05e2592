/*
 * Holds one class record as Gson reads it, and makeContactValues copies its six exposed fields
 * into ContentValues under keys equal to the field names.
 */
package com.galrovan.androidapp.business.userdata;

import android.content.ContentValues;

import com.google.gson.annotations.Expose;

/**
 * { "classId":15, "schoolId":17, "isAccept":0,
 * "className":"211大班Ke5281jluh主任测试", "addTime":"/Date(1428446253997)/",
 * "updateTime":"/Date(1428564186767)/"}
 * 
 */
public class ClassInfo {
	public boolean isSelect;
	@Expose
	public int classId;
	@Expose
	public int schoolId;
	/**
	 * Kept as int, so a JSON 0 or 1 converts directly, and put stores it as an Integer.
	 */
	@Expose
	public int isAccept;
	@Expose
	public String className;
	@Expose
	public String addTime;
	@Expose
	public String updateTime;
	
	public static ContentValues makeContactValues(ClassInfo classInfo) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("classId", classInfo.classId);
		initialValues.put("schoolId", classInfo.schoolId);
		initialValues.put("className",
				classInfo.className);
		initialValues.put("addTime",
				classInfo.addTime);
		initialValues.put("updateTime",
				classInfo.updateTime);
		initialValues.put("isAccept", classInfo.isAccept);
		return initialValues;
	}
}
