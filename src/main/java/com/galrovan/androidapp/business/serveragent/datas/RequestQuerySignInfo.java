/*
 * Fetches sign records for one class over a date range. The constructor passes querySignInfo to
 * RequestBase and stores six strings. toPostParams emits them in a fixed order, and the reply list
 * is meant to be held in data.
 */
package com.galrovan.androidapp.business.serveragent.datas;

import com.google.gson.annotations.Expose;
import com.galrovan.androidapp.business.userdata.SignInfo;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class RequestQuerySignInfo extends RequestBase
{
	private static final long serialVersionUID = -8250240100263324279L;
	public static final String ACTION = "querySignInfo";

	public String userToken;

	public String timestamp;

	public String schoolId;
	public String classId;
	/**
	 * startDate and endDate are opaque strings. No order check between them is made here, so a
	 * reversed range is sent unchanged.
	 */
	public String startDate;
	public String endDate;

	/**
	 * Declared as ArrayList rather than List, so any code assigning it must supply an ArrayList.
	 */
	@Expose
	public ArrayList<SignInfo> data;

	public RequestQuerySignInfo(String userToken, String timestamp, String schoolId, String classId, String startDate,
			String endDate)
	{
		super(RequestQuerySignInfo.ACTION);
		this.userToken = userToken;
		this.timestamp = timestamp;
		this.schoolId = schoolId;
		this.classId = classId;
		this.startDate = startDate;
		this.endDate = endDate;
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
		postParams.add(new BasicNameValuePair("classId", classId));
		postParams.add(new BasicNameValuePair("startDate", startDate));
		postParams.add(new BasicNameValuePair("endDate", endDate));
		return postParams;
	}

}
