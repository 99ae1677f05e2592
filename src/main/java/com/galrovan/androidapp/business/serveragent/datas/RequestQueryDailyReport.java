/*
 * Builds the "queryDailyReport" request for one student on one date, and holds the
 * StudentDailyReport list in data, the only @Expose field. The constructor passes the public
 * ACTION to RequestBase and stores five strings, which toPostParams emits in declaration order.
 */
package com.galrovan.androidapp.business.serveragent.datas;

import com.google.gson.annotations.Expose;
import com.galrovan.androidapp.business.userdata.StudentDailyReport;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class RequestQueryDailyReport extends RequestBase {
	
	private static final long serialVersionUID = 6030644628554077017L;

	/**
	 * 日志查询请求命令
	 */
	public final static String ACTION = "queryDailyReport";
	
	public String userToken;
	public String timestamp;
	public String schoolId;
	/**
	 * 需要查询日志记录的学生ID
	 */
	public String studentId;
	/**
	 * 查询日志记录的日期
	 */
	public String querytDate;
	
	/**
	 * 返回查询学生日志数据集
	 */
	@Expose 
	public ArrayList<StudentDailyReport> data;
	
	public RequestQueryDailyReport(String userToken, String timestamp,
			String schoolId, String studentId, String querytDate) {
		super(ACTION);
		this.userToken = userToken;
		this.timestamp = timestamp;
		this.schoolId = schoolId;
		this.studentId = studentId;
		this.querytDate = querytDate;
	}
	
	@Override
	public String getRequestName() {
		return getClass().getSimpleName();
	}

	/**
	 * The date is sent under the key "querytDate", spelled exactly as the field. Renaming the
	 * field leaves this key unchanged, while editing the key string changes what is sent.
	 */
	@Override
	public ArrayList<BasicNameValuePair> toPostParams() {
		ArrayList<BasicNameValuePair> paramers = new ArrayList<BasicNameValuePair>();
		paramers.add(new BasicNameValuePair("userToken", userToken));
		paramers.add(new BasicNameValuePair("timestamp", timestamp));
		paramers.add(new BasicNameValuePair("schoolId", schoolId));
		paramers.add(new BasicNameValuePair("studentId", studentId));
		paramers.add(new BasicNameValuePair("querytDate", querytDate));
		return paramers;
	}
	

	 
}
