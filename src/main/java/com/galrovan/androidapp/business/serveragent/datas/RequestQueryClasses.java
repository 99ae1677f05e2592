/*
 * Builds the "queryClasses" request from the token, timestamp and school id, and holds an
 * ArrayList of ClassInfo in data. ACTION is public in this class, so other code can read the
 * action name, and the constructor passes it to RequestBase. toPostParams returns a new list of
 * three pairs on each call.
 */
package com.galrovan.androidapp.business.serveragent.datas;

import com.google.gson.annotations.Expose;
import com.galrovan.androidapp.business.userdata.ClassInfo;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

/**
 * 用户查询班级请求类
 */
public class RequestQueryClasses extends RequestBase {
	
	private static final long serialVersionUID = 228823838734835463L;
	
	/**
	 * 查询班级请求命令
	 */
	public final static String ACTION = "queryClasses";
	
	public String userToken;
	public String timestamp;
	public String schoolId;
	
	/**
	 * 返回的查询班级信息结果
	 */
	@Expose 
	public ArrayList<ClassInfo> data;
	
	public RequestQueryClasses(String userToken, String timestamp, String schoolId) {
		super(ACTION);
		this.userToken = userToken;
		this.timestamp = timestamp;
		this.schoolId = schoolId;
	}

	@Override
	public String getRequestName() {
		return getClass().getSimpleName();
	}
	
	/**
	 * A fresh list is created on each call, so a caller may modify it without affecting later
	 * calls.
	 */
	@Override
	public ArrayList<BasicNameValuePair> toPostParams() {
		ArrayList<BasicNameValuePair> paramers = new ArrayList<BasicNameValuePair>();
		paramers.add(new BasicNameValuePair("userToken", userToken));
		paramers.add(new BasicNameValuePair("timestamp", timestamp));
		paramers.add(new BasicNameValuePair("schoolId", schoolId));
		return paramers;
	}
}
