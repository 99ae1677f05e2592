/*
 * Fetches a teacher's review summary for a year and month. The constructor passes
 * queryTeacherReviewSmmary to RequestBase and stores six strings, and toPostParams posts them. The
 * reply is meant to be held in data as a list of TeacherReviewSmmary.
 */
package com.galrovan.androidapp.business.serveragent.datas;

import com.google.gson.annotations.Expose;
import com.galrovan.androidapp.business.userdata.TeacherReviewSmmary;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class RequestQueryTeacherReviewSmmary extends RequestBase
{

	private static final long serialVersionUID = -3582579630438915144L;
	private static final String ACTION = "queryTeacherReviewSmmary";

	public String userToken;
	public String timestamp;
	public String schoolId;
	public String teacherId;
	public String year;
	public String month;

	/**
	 * The request fields and posted pairs are identical to RequestQueryTeacherReviewContent, so
	 * the action name is the only difference in what is sent.
	 */
	@Expose
	public ArrayList<TeacherReviewSmmary> data;

	public RequestQueryTeacherReviewSmmary(String userToken, String timestamp, String schoolId, String teacherId,
			String year, String month)
	{
		super(ACTION);
		this.userToken = userToken;
		this.timestamp = timestamp;
		this.schoolId = schoolId;
		this.teacherId = teacherId;
		this.year = year;
		this.month = month;

	}

	@Override
	public String getRequestName()
	{
		return getClass().getSimpleName();
	}

	@Override
	public ArrayList<BasicNameValuePair> toPostParams()
	{
		// All six pairs are always posted, null values included, in constructor order.
		ArrayList<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
		postParams.add(new BasicNameValuePair("userToken", userToken));
		postParams.add(new BasicNameValuePair("timestamp", timestamp));
		postParams.add(new BasicNameValuePair("schoolId", schoolId));
		postParams.add(new BasicNameValuePair("teacherId", teacherId));
		postParams.add(new BasicNameValuePair("year", year));
		postParams.add(new BasicNameValuePair("month", month));

		return postParams;
	}

}
