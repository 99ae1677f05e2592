/*
 * Asks for a school's review content for one year and month. The constructor passes
 * querySchoolReviewContent to RequestBase and stores five strings, and toPostParams sends them in
 * constructor order. No @Expose response field is declared, so this object keeps no reply payload.
 */
package com.galrovan.androidapp.business.serveragent.datas;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class RequestQuerySchoolReviewContent extends RequestBase
{
	private static final long serialVersionUID = 1350838684465462267L;
	
	private static final String ACTION = "querySchoolReviewContent";

	public String userToken;
	public String timestamp;
	public String schoolId;
	/**
	 * Year and month are separate strings sent as given. Nothing here checks their format or
	 * range, so a value such as "13" for month is posted unchanged.
	 */
	public String year;
	public String month;
	
	public RequestQuerySchoolReviewContent(String userToken, String timestamp, String schoolId, String year, String month)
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
