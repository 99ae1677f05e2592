/*
 * Holds a school's profile as Gson reads it and, through makeContactValues, as one set of
 * ContentValues. Both cover the same 29 fields, so a field added here also needs a matching put
 * below before it can be stored.
 */
package com.galrovan.androidapp.business.userdata;

import android.content.ContentValues;

import com.google.gson.annotations.Expose;

public class SchoolInfo {
	/**
	 * Capitalised: under Gson's default naming it is filled only from the key "Intro", and it is
	 * stored under that same key.
	 */
	@Expose
	public String Intro;
	/**
	 * One of only two int fields, the other being schoolId; every other field, counts and
	 * coordinates included, is a String.
	 */
	@Expose
	public int isAccept;
	@Expose
	public String addTime;
	@Expose
	public String address;
	@Expose
	public String comment;
	@Expose
	public String creator;
	@Expose
	public String endTime;
	@Expose
	public String enrollIntro;
	@Expose
	public String icon;
	/**
	 * Coordinates stay text, so a value such as "113.26" is stored as a string, not a number, and
	 * must be parsed before any distance calculation.
	 */
	@Expose
	public String latitude;
	@Expose
	public String linkman;
	@Expose
	public String longitude;
	@Expose
	public String map;
	@Expose
	public String mobile;
	@Expose
	public String schoolName;
	@Expose
	public String pics;
	@Expose
	public String pubType;
	@Expose
	public String shortName;
	@Expose
	public String smartAccept;
	@Expose
	public String smsAccept;
	/**
	 * A count held as a String; Gson accepts a JSON number here as text, so 5 arrives as "5".
	 */
	@Expose
	public String smsCount;
	@Expose
	public String smsUsername;
	@Expose
	public String telephone;
	@Expose
	public String province;
	@Expose
	public String city;
	@Expose
	public String area;
	@Expose
	public String teacherIntro;
	@Expose
	public int schoolId;
	@Expose
	public String updateTime;

	/**
	 * Every field goes in under a key equal to its name; the two ints are boxed to Integer, and
	 * null Strings are stored as null values.
	 */
	public static ContentValues makeContactValues(SchoolInfo school) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("schoolId", school.schoolId);
		initialValues.put("schoolName",
				school.schoolName);
		initialValues.put("shortName",
				school.shortName);
		initialValues.put("icon", school.icon);
		initialValues.put("province", school.province);
		initialValues.put("city", school.city);
		initialValues.put("address", school.address);
		initialValues.put("addTime", school.addTime);
		initialValues.put("telephone", school.telephone);
		initialValues
				.put("updateTime", school.updateTime);
		initialValues
				.put("isAccept", school.isAccept);
		initialValues.put("Intro", school.Intro);
		initialValues.put("teacherIntro",
				school.teacherIntro);
		initialValues.put("enrollIntro",
				school.enrollIntro);
		initialValues.put("longitude", school.longitude);
		initialValues.put("latitude", school.latitude);
		initialValues.put("area", school.area);
		initialValues.put("linkman", school.linkman);
		initialValues.put("mobile", school.mobile);
		initialValues.put("map", school.map);
		initialValues.put("creator", school.creator);
		initialValues.put("pics", school.pics);
		initialValues.put("endTime", school.endTime);
		initialValues.put("pubType", school.pubType);
		initialValues.put("smsAccept",
				school.smsAccept);
		initialValues.put("smartAccept",
				school.smartAccept);
		initialValues.put("smsCount", school.smsCount);
		initialValues.put("smsUsername",
				school.smsUsername);
		initialValues.put("comment", school.comment);
		return initialValues;
	}
}
