/*
 * Carries the four form parameters for the "pubSuggest" action. The constructor passes the action
 * name to RequestBase and stores the token, timestamp, school id and content strings. toPostParams
 * copies them into pairs in that fixed order, and data is the only field marked @Expose.
 */
package com.galrovan.androidapp.business.serveragent.datas;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class RequestPubSuggest extends RequestBase {
	private static final long serialVersionUID = -5362623073099908501L;

	private final static String ACTION = "pubSuggest";
	
	public String userToken;
	public String timestamp;
	public String schoolId;
	public String content;
	
	@Expose public String data;

	public RequestPubSuggest(String userToken, String timestamp,
			String schoolId, String content) {
		super(ACTION);
		this.userToken = userToken;
		this.timestamp = timestamp;
		this.schoolId = schoolId;
		this.content = content;
	}

	@Override
	public String getRequestName() {
		return getClass().getSimpleName();
	}

	/**
	 * No field is optional here, so null values are still added as pairs and the list always has
	 * four entries.
	 */
	@Override
	public ArrayList<BasicNameValuePair> toPostParams() {
		ArrayList<BasicNameValuePair> paramers = new ArrayList<BasicNameValuePair>();
		paramers.add(new BasicNameValuePair("userToken", userToken));
		paramers.add(new BasicNameValuePair("timestamp", timestamp));
		paramers.add(new BasicNameValuePair("schoolId", schoolId));
		paramers.add(new BasicNameValuePair("content", content));
		return paramers;
	}
	
	
}
