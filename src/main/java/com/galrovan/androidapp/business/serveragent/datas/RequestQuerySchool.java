/*
 * Fetches one school's details. The constructor hands querySchool to RequestBase and keeps token,
 * time stamp and school id in private fields. Those values leave this object only through
 * toPostParams.
 */
package com.galrovan.androidapp.business.serveragent.datas;

import com.google.gson.annotations.Expose;
import com.galrovan.androidapp.business.userdata.SchoolInfo;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class RequestQuerySchool extends RequestBase
{
	private static final String ACTION = "querySchool";
	private static final long serialVersionUID = 9001219603768571511L;

	private String userToken;
	private String timeStamp;
	private String schoolId;

	/**
	 * A single SchoolInfo object rather than a list. The constructor leaves it unset.
	 */
	@Expose
	public SchoolInfo data;

	public RequestQuerySchool(String userToken, String timeStamp, String schoolId)
	{
		super(RequestQuerySchool.ACTION);

		this.userToken = userToken;
		this.timeStamp = timeStamp;
		this.schoolId = schoolId;
	}

	@Override
	public ArrayList<BasicNameValuePair> toPostParams()
	{
		ArrayList<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
		postParams.add(new BasicNameValuePair("userToken", userToken));
		// The field is named timeStamp, but the form key is the lowercase timestamp used by every
		// other request in this package.
		postParams.add(new BasicNameValuePair("timestamp", timeStamp));
		postParams.add(new BasicNameValuePair("schoolId", schoolId));
		return postParams;
	}

	@Override
	public String getRequestName()
	{
		return getClass().getSimpleName();
	}

}
