/*
 * Models one "summaryTeacherReview" request for a school, year and month: the constructor hands
 * the action name to RequestBase and stores five strings, toPostParams sends them as form pairs,
 * and the reply list lands in data. data is the only @Expose field, so a Gson that requires the
 * annotation reads just the reply.
 */
package com.galrovan.androidapp.business.serveragent.datas;

import com.google.gson.annotations.Expose;
import com.galrovan.androidapp.business.userdata.SummaryTeacherReviewInfo;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class RequestSummaryTeacherReview extends RequestBase {

	private static final String ACTION = "summaryTeacherReview";

	private static final long serialVersionUID = -805532619026810368L;
	public String userToken;
	public String timestamp;
	public String schoolId;
	/**
	 * Year and month are sent exactly as given, unchecked, so padding such as "04" versus "4"
	 * passes straight through.
	 */
	public String year;
	public String month;
	@Expose
	public ArrayList<SummaryTeacherReviewInfo> data;


	public RequestSummaryTeacherReview(String userToken, String timestamp,
			String schoolId, String year, String month) {
		super(ACTION);
		this.userToken = userToken;
		this.timestamp = timestamp;
		this.schoolId = schoolId;
		this.year = year;
		this.month = month;
	}

	@Override
	public String getRequestName() {

		return this.getClass().getSimpleName();
	}

	@Override
	public ArrayList<BasicNameValuePair> toPostParams() {
		ArrayList<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
		postParams.add(new BasicNameValuePair("userToken", userToken));
		postParams.add(new BasicNameValuePair("timestamp", timestamp));
		postParams.add(new BasicNameValuePair("schoolId", schoolId));
		postParams.add(new BasicNameValuePair("year", year));
		postParams.add(new BasicNameValuePair("month", month));
		return postParams;

	}

}
