/*
 * Builds the "queryHomework" request for one class over a date window, and holds the Homework list
 * in data, the single @Expose field. The constructor passes the public ACTION to RequestBase and
 * stores six strings. toPostParams turns them into five or six pairs.
 */
package com.galrovan.androidapp.business.serveragent.datas;

import com.google.gson.annotations.Expose;
import com.galrovan.androidapp.business.userdata.Homework;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class RequestQueryHomework extends RequestBase {

	private static final long serialVersionUID = -5741831454148540107L;

	/**
	 * 查询作业请求命令
	 */
	public final static String ACTION = "queryHomework";
	
	public String userToken;
	public String timestamp;
	public String schoolId;
	/**
	 * 班级ID
	 */
	public String classId;
	/**
	 * 查询作业开始时间
	 */
	public String startDate;
	/**
	 * 查询作业结束时间
	 */
	public String endDate;
	
	/**
	 * 返回查询的作业数据集
	 */
	@Expose
	public ArrayList<Homework> data;

	public RequestQueryHomework(String userToken, String timestamp,
			String schoolId, String classId, String startDate, String endDate) {
		super(ACTION);
		this.userToken = userToken;
		this.timestamp = timestamp;
		this.schoolId = schoolId;
		this.classId = classId;
		this.startDate = startDate;
		this.endDate = endDate;
	}
	
	@Override
	public String getRequestName() {
		return getClass().getSimpleName();
	}

	/**
	 * startDate is the only optional key. When it is null the list has five pairs and classId is
	 * followed directly by endDate. Otherwise startDate sits between them, giving six pairs.
	 * endDate is always added, even when it is null.
	 */
	@Override
	public ArrayList<BasicNameValuePair> toPostParams() {
		ArrayList<BasicNameValuePair> paramers = new ArrayList<BasicNameValuePair>();
		paramers.add(new BasicNameValuePair("userToken", userToken));
		paramers.add(new BasicNameValuePair("timestamp", timestamp));
		paramers.add(new BasicNameValuePair("schoolId", schoolId));
		paramers.add(new BasicNameValuePair("classId", classId));
		if(startDate != null)
			paramers.add(new BasicNameValuePair("startDate", startDate));		
		paramers.add(new BasicNameValuePair("endDate", endDate));
		return paramers;
	}
	

}
