/*
 * Builds the "queryClassContact" request for one class, sending the token, timestamp, school id,
 * class id and updateTime. The constructor gives RequestBase the action name and stores the five
 * strings, and toPostParams emits all five as pairs in that order. The data field, a List of
 * UserInfo, is the only member marked @Expose. A Gson instance limited to exposed fields will
 * therefore fill or write only that field.
 */
package com.galrovan.androidapp.business.serveragent.datas;

import com.google.gson.annotations.Expose;
import com.galrovan.androidapp.business.userdata.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class RequestQueryClassContact extends RequestBase {

	private static final long serialVersionUID = -735834594503621375L;

	/**
	 * 班级通信录请求命令
	 */
	private final static String ACTION = "queryClassContact";
	
	public String userToken;
	public String timestamp;
	public String schoolId;
	/**
	 * 班级ID
	 */
	public String classId;
	
	/**
	 * toPostParams sends this unconditionally, so a null here still produces an updateTime pair.
	 */
	public String updateTime;
	
	/**
	 * 返回班级用户的数据集
	 */
	@Expose 
	public List<UserInfo> data;
	
	public RequestQueryClassContact(String userToken, String timestamp,
			String schoolId, String classId, String updateTime) {
		super(ACTION);
		this.userToken = userToken;
		this.timestamp = timestamp;
		this.schoolId = schoolId;
		this.classId = classId;
		this.updateTime = updateTime;
	}

	@Override
	public String getRequestName() {
		return getClass().getSimpleName();
	}
	
	@Override
	public ArrayList<BasicNameValuePair> toPostParams() {
		ArrayList<BasicNameValuePair> paramers = new ArrayList<BasicNameValuePair>();
		paramers.add(new BasicNameValuePair("userToken", userToken));
		paramers.add(new BasicNameValuePair("timestamp", timestamp));
		paramers.add(new BasicNameValuePair("schoolId", schoolId));
		paramers.add(new BasicNameValuePair("classId", classId));
		paramers.add(new BasicNameValuePair("updateTime", updateTime));
		return paramers;
	}

}
