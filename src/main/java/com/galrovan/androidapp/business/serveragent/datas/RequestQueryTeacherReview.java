/*
 * Asks for teacher reviews of a school for one year and month. The constructor passes
 * queryTeacherReview to RequestBase, toPostParams posts five strings, and the reply is meant to be
 * held in data as a list of TeacherReviewInfo. Its inputs match RequestQuerySchoolReviewContent;
 * the two differ in action name and in this class having a reply field.
 */
package com.galrovan.androidapp.business.serveragent.datas;

import com.google.gson.annotations.Expose;
import com.galrovan.androidapp.business.userdata.TeacherReviewInfo;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class RequestQueryTeacherReview extends RequestBase
{

	private static final long serialVersionUID = -3463154016214852533L;
	private static final String ACTION = "queryTeacherReview";

	public String userToken;
	public String timestamp;
	public String schoolId;
	/**
	 * Year and month are posted as separate strings, with no format or range check.
	 */
	public String year;
	public String month;
	
	@Expose
	public ArrayList<TeacherReviewInfo> data;
	
	public RequestQueryTeacherReview(String userToken, String timestamp, String schoolId, String year, String month)
	{
		super(ACTION);
		this.userToken = userToken;
		this.timestamp = timestamp;
		this.schoolId = schoolId;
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
		ArrayList<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
		postParams.add(new BasicNameValuePair("userToken", userToken));
		postParams.add(new BasicNameValuePair("timestamp", timestamp));
		postParams.add(new BasicNameValuePair("schoolId", schoolId));
		postParams.add(new BasicNameValuePair("year", year));
		postParams.add(new BasicNameValuePair("month", month));
		
		return postParams;
	}

}
