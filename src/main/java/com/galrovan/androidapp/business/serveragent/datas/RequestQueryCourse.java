/*
 * Builds the "queryCourse" request for one class on a given date. The constructor passes the
 * public ACTION name to RequestBase and stores five strings. toPostParams turns them into pairs in
 * the order userToken, timestamp, schoolId, classId, courseDate. The result type is an ArrayList
 * of Course held in data, the only @Expose field.
 */
package com.galrovan.androidapp.business.serveragent.datas;

import com.google.gson.annotations.Expose;
import com.galrovan.androidapp.business.userdata.Course;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class RequestQueryCourse extends RequestBase {
	private static final long serialVersionUID = 8895610708883674026L;
	/**
	 * 请求命令：查询课程表
	 */
	public final static String ACTION = "queryCourse";
	
	public String userToken;
	public String timestamp;
	public String schoolId;
	/**
	 * 班级ID
	 */
	public String classId;
	/**
	 * 课程查询日期
	 */
	public String courseDate;
	
	/**
	 * 返回课程能够数据集
	 */
	@Expose
	public ArrayList<Course> data;
	
	public RequestQueryCourse(String userToken, String timestamp,
			String schoolId, String classId, String courseDate) {
		super(ACTION);
		
		this.userToken = userToken;
		this.timestamp = timestamp;
		this.schoolId = schoolId;
		this.classId = classId;
		this.courseDate = courseDate;
	}
	@Override
	public String getRequestName() {
		return getClass().getSimpleName();
	}
	
	/**
	 * None of the five pairs is optional, so a null classId or courseDate is still sent as a pair
	 * with a null value.
	 */
	@Override
	public ArrayList<BasicNameValuePair> toPostParams() {
		ArrayList<BasicNameValuePair> paramers = new ArrayList<BasicNameValuePair>();
		paramers.add(new BasicNameValuePair("userToken", userToken));
		paramers.add(new BasicNameValuePair("timestamp", timestamp));
		paramers.add(new BasicNameValuePair("schoolId", schoolId));
		paramers.add(new BasicNameValuePair("classId", classId));
		paramers.add(new BasicNameValuePair("courseDate", courseDate));
		return paramers;
	}

}
