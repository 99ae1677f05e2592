/*
 * Builds the "queryMyClasses" request from the token, timestamp and school id, and holds the
 * ClassInfo list in data, the only @Expose field. It sends the same three keys as
 * RequestQueryClasses. The differences are the action name passed to RequestBase and that ACTION
 * is private here.
 */
package com.galrovan.androidapp.business.serveragent.datas;

import com.google.gson.annotations.Expose;
import com.galrovan.androidapp.business.userdata.ClassInfo;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class RequestQueryMyClasses extends RequestBase {
	private static final long serialVersionUID = -2085549669651604322L;
	/**
	 * 查询班级请求命令
	 */
	private final static String ACTION = "queryMyClasses";
	
	public String userToken;
	public String timestamp;
	public String schoolId;
	
	@Expose 
	public ArrayList<ClassInfo> data;
	
	public RequestQueryMyClasses(String userToken, String timestamp,
			String schoolId) {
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
	 * All three pairs are added unconditionally, in a new list on each call.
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
