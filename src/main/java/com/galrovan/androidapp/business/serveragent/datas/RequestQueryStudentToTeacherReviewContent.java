/*
 * Requests the review content tied to one student. The constructor passes
 * queryStudentToTeacherReviewContent to RequestBase and stores token, timestamp, school id and
 * student id. toPostParams posts those four in that order, and the results are meant to be held in
 * data.
 */
package com.galrovan.androidapp.business.serveragent.datas;

import com.google.gson.annotations.Expose;
import com.galrovan.androidapp.business.userdata.StudentToTeacherReviewContent;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class RequestQueryStudentToTeacherReviewContent extends RequestBase
{
	private static final long serialVersionUID = 91823342089183995L;
	public static final String ACTION = "queryStudentToTeacherReviewContent";

	public String userToken;

	public String timestamp;

	public String schoolId;

	/**
	 * studentId is always posted, even when null. In the trend-list request, by contrast,
	 * studentId is optional.
	 */
	public String studentId;

	/**
	 * A plain list payload with no paging wrapper. The constructor leaves it unset.
	 */
	@Expose
	public ArrayList<StudentToTeacherReviewContent> data;

	public RequestQueryStudentToTeacherReviewContent(String userToken, String timestamp, String schoolId,
			String studentId)
	{
		super(RequestQueryStudentToTeacherReviewContent.ACTION);
		this.userToken = userToken;
		this.timestamp = timestamp;
		this.schoolId = schoolId;
		this.studentId = studentId;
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
		postParams.add(new BasicNameValuePair("studentId", studentId));
		return postParams;
	}
}
