/*
 * Review-content request: stores the token, timestamp, school id and content under action
 * "pubReviewContent", and toPostParams sends all four as form pairs, null or not.
 */
package com.galrovan.androidapp.business.serveragent.datas;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class RequestPubReviewContent extends RequestBase{
	private static final String ACTION = "pubReviewContent";

	private static final long serialVersionUID = -4020382817023254457L;

	public String userToken;
	
	public String timestamp;
	
	public String schoolId;

	public String content;

	public RequestPubReviewContent(String userToken, String timestamp,
			String schoolId, String content) {
		super(ACTION);
		this.userToken = userToken;
		this.timestamp = timestamp;
		this.schoolId = schoolId;
		this.content = content;
	}

	@Override
	public String getRequestName() {
		// Yields "RequestPubReviewContent".
		return getClass().getSimpleName();
	}

	@Override
	public ArrayList<BasicNameValuePair> toPostParams() {
		ArrayList<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
		postParams.add(new BasicNameValuePair("userToken", userToken));
		postParams.add(new BasicNameValuePair("timestamp", timestamp));
		postParams.add(new BasicNameValuePair("schoolId", schoolId));
		
		postParams.add(new BasicNameValuePair("content", content));
		
		return postParams;
	}
		
}
