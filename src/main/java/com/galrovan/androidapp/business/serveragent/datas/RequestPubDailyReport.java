/*
 * Daily-report request: the constructor stores thirteen strings under action "pubDailyReport", and
 * toPostParams builds the form. It always sends the token, timestamp, school id and the six
 * observation fields, and adds the student ids, content and report date only when they are
 * non-null.
 */
package com.galrovan.androidapp.business.serveragent.datas;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class RequestPubDailyReport extends RequestBase {
	public static final String ACTION = "pubDailyReport";

	private static final long serialVersionUID = -1453278122854209268L;

	public String userToken;
	
	public String timestamp;
	
	public String schoolId;
	
	/**
	 * studentId and studentIds are checked separately, so either, both or neither may be sent.
	 */
	public String studentId;

	public String studentIds;

	/**
	 * 体温
	 */
	public String temperature;

	/**
	 * 用餐情况
	 */
	public String eat;

	/**
	 * 饮水情况
	 */
	public String water;

	/**
	 * 睡眠时间
	 */
	public String sleeping;

	/**
	 * 大小便情况
	 */
	public String urinate;

	/**
	 * 情绪
	 */
	public String emotion;
	
	/**
	 * Optional free text; it is omitted from the form when null.
	 */
	public String content;

	/**
	 * 日志日期
	 */
	public String reportDate;
		
	@Expose 
	public String data;


	public RequestPubDailyReport(String userToken, String timestamp,
			String schoolId, String studentId, String studentIds,
			String temperature, String eat, String water, String sleeping,
			String urinate, String emotion, String content, String reportDate) {
		super(ACTION);
		this.userToken = userToken;
		this.timestamp = timestamp;
		this.schoolId = schoolId;
		this.studentId = studentId;
		this.studentIds = studentIds;
		this.temperature = temperature;
		this.eat = eat;
		this.water = water;
		this.sleeping = sleeping;
		this.urinate = urinate;
		this.emotion = emotion;
		this.content = content;
		this.reportDate = reportDate;
	}

	@Override
	public String getRequestName() {
		return getClass().getSimpleName();
		
	}

	@Override
	public ArrayList<BasicNameValuePair> toPostParams() {
		ArrayList<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
		postParams.add(new BasicNameValuePair("userToken", userToken));
		postParams.add(new BasicNameValuePair("timestamp", timestamp));
		postParams.add(new BasicNameValuePair("schoolId", schoolId));
		
		// Example: studentId "s1" with studentIds null adds only studentId, and when both are
		// non-null both keys are added.
		if (studentId != null) {
			postParams.add(new BasicNameValuePair("studentId", studentId));
		}

		if (studentIds != null) {
			postParams.add(new BasicNameValuePair("studentIds", studentIds));
		}
		
		// The six observation values from temperature to emotion are added without null checks, so
		// a missing value goes out as a pair with a null value.
		postParams.add(new BasicNameValuePair("temperature", temperature));
		
		postParams.add(new BasicNameValuePair("eat", eat));

		postParams.add(new BasicNameValuePair("water", water));
		
		postParams.add(new BasicNameValuePair("sleeping", sleeping));
		
		postParams.add(new BasicNameValuePair("urinate", urinate));
		
		postParams.add(new BasicNameValuePair("emotion", emotion));
		
		if (content != null) {
			postParams.add(new BasicNameValuePair("content", content));
		}
		
		// With every optional value null, the list holds nine pairs: the three common ones and the
		// six observations.
		if (reportDate != null) {
			postParams.add(new BasicNameValuePair("reportDate", reportDate));
		}
		return postParams;	
	}

}
