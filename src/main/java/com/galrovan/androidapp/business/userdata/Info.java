/*
 * Holds one information item. Gson fills the @Expose fields, and makeContactValues copies 21 of
 * them into ContentValues. Because the class is Serializable, Java serialization can also carry a
 * whole object, isRead included.
 */
package com.galrovan.androidapp.business.userdata;

import android.content.ContentValues;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class Info implements Serializable{
	/**
	 * Changing this value makes objects serialized under the old value fail to deserialize with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 1042519236413142419L;
	public boolean isRead;
	@Expose
	public String addTime;
	@Expose
	public String audios;
	@Expose
	public String commentCount;
	@Expose
	public String content;
	@Expose
	public String friendTime;
	@Expose
	public int goodHits;
	@Expose
	public int infoId;
	@Expose
	public int infoType;
	@Expose
	public String linkman;
	@Expose
	public String pics;
	@Expose
	public int pubType;
	@Expose
	public String realName;
	@Expose
	public String registerEndTime;
	@Expose
	public String registerStartTime;
	@Expose
	public int replyCont;
	@Expose
	public int schoolId;
	@Expose
	public String scope;
	@Expose
	public int shareCount;
	@Expose
	public String telephone;
	@Expose
	public String title;
	@Expose
	public String updateTime;
	@Expose
	public int userId;
	@Expose
	public String videos;
	/**
	 * Capitalised like the key "IsAccept" used below; under Gson's default naming, the JSON key
	 * must match this exact case.
	 */
	@Expose
	public int IsAccept;
	/**
	 * Read from JSON but not copied into ContentValues.
	 */
	@Expose
	public int RowNumber;

	/**
	 * Leaves out isRead, commentCount, friendTime, realName and RowNumber; the other 21 fields go
	 * in under keys equal to their names, with ints boxed as Integer.
	 */
	public static ContentValues makeContactValues(Info info) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("infoId", info.infoId);
		initialValues.put("schoolId", info.schoolId);
		initialValues.put("userId", info.userId);
		initialValues.put("infoType", info.infoType);
		initialValues.put("title", info.title);
		initialValues.put("content", info.content);
		initialValues.put("pics", info.pics);
		initialValues.put("videos", info.videos);
		initialValues.put("audios", info.audios);
		initialValues.put("scope", info.scope);
		initialValues.put("registerStartTime",
				info.registerStartTime);
		initialValues.put("registerEndTime",
				info.registerEndTime);
		initialValues.put("addTime", info.addTime);
		initialValues.put("updateTime", info.updateTime);
		initialValues.put("IsAccept", info.IsAccept);
		initialValues.put("pubType", info.pubType);
		initialValues.put("goodHits", info.goodHits);
		initialValues.put("replyCont", info.replyCont);
		initialValues.put("shareCount", info.shareCount);
		initialValues.put("linkman", info.linkman);
		initialValues.put("telephone", info.telephone);
		return initialValues;
	}

}
