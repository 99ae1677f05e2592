/*
 * Builds the "queryAboutUs" request from only the token, timestamp and school id. The constructor
 * passes the action name to RequestBase. toPostParams later turns the three stored fields into
 * three pairs. data, the single @Expose field, is a plain String.
 */
package com.galrovan.androidapp.business.serveragent.datas;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class RequestQueryAboutUs extends RequestBase{

	private static final long serialVersionUID = 207194580285286216L;

	private final static String ACTION = "queryAboutUs";
	
	
	public String userToken;
	public String timestamp;
	public String schoolId;

	@Expose public String data;
	
	public RequestQueryAboutUs(String userToken, String timestamp, String schoolId) {
		super(ACTION);
		this.userToken = userToken;
		this.timestamp = timestamp;
		this.schoolId = schoolId;
	}
	
	@Override
	public String getRequestName() {
		return getClass().getSimpleName();
	}
	
	/**
	 * Each call builds a new list of exactly three pairs, and null fields are included as they
	 * are.
	 */
	@Override
	public ArrayList<BasicNameValuePair> toPostParams() {
		ArrayList<BasicNameValuePair> paramers = new ArrayList<BasicNameValuePair>();
		paramers.add(new BasicNameValuePair("userToken", userToken));
		paramers.add(new BasicNameValuePair("timestamp", timestamp));
		paramers.add(new BasicNameValuePair("schoolId", schoolId));
		return paramers;
	}
}
