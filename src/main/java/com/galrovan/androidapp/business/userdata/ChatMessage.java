/*
 * Holds one chat message as Gson reads it and, through makeContactValues, as a set of
 * ContentValues. The local isRead flag has no @Expose and no key in those values. setHashRead
 * records the read state through DBModel before it sets the flag in memory.
 */
package com.galrovan.androidapp.business.userdata;

import android.content.ContentValues;

import com.google.gson.annotations.Expose;
import com.galrovan.androidapp.business.userdata.enums.ContentType;
import com.galrovan.androidapp.database.DBModel;

/**
 * "addTime\t":"/Date(1428563108907)/", "messageId":5, "content":"5555",
 * "schoolId":2, "targetId":101, "updateTime":"/Date(1428563108907)/",
 * "userId":104, "voice":""}}
 * 
 */
public class ChatMessage {

	/**
	 * Local state only: makeContactValues does not copy it, and setHashRead is the only code here
	 * that sets it.
	 */
	public boolean isRead;
	@Expose
	public int messageId;
	@Expose
	public int userId;
	@Expose
	public int targetId;
	@Expose
	public String voice;
	@Expose
	public String content;
	@Expose
	public String addTime;
	@Expose
	public String updateTime;
	@Expose
	public int schoolId;
	@Override
	public String toString() {
		return "messageId = "+messageId+" userId = "+userId+" targetId = "+targetId;
	}
	
	/**
	 * The database update runs first; if it throws, isRead stays false, so the in-memory flag is
	 * not set for a read the database did not record.
	 */
	public void setHashRead(){
		DBModel.setHasRead(ContentType.message.getCode(), messageId);
		isRead=true;
	}
	
	/**
	 * Each of the eight exposed fields is put once, ints as Integer and text as String, with a
	 * null String stored as a null value.
	 */
	public static ContentValues makeContactValues(ChatMessage message) {
		ContentValues initialValues = new ContentValues();
		initialValues.put("messageId", message.messageId);
		initialValues.put("userId", message.userId);
		initialValues.put("targetId", message.targetId);
		initialValues.put("voice", message.voice);
		initialValues.put("content", message.content);
		initialValues.put("addTime\t", message.addTime);
		initialValues.put("updateTime", message.updateTime);
		initialValues.put("schoolId", message.schoolId);
		return initialValues;
	}

}
