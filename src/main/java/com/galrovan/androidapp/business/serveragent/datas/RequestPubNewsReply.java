/*
 * News-reply request: the constructor stores the token, timestamp, school id, reply content and
 * info id under action "pubNewsReply", and toPostParams emits all five as form pairs.
 */
package com.galrovan.androidapp.business.serveragent.datas;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class RequestPubNewsReply extends RequestBase{
	public static final String ACTION = "pubNewsReply";

	private static final long serialVersionUID = -443577714642651555L;

	public String userToken;
	
	public String timestamp;
	
	public String schoolId;

	public String content;
	
	public String infoId;
		
	@Expose 
	public String data;

	public RequestPubNewsReply(String userToken, String timestamp,
			String schoolId, String content, String infoId) {
		super(ACTION);
		this.userToken = userToken;
		this.timestamp = timestamp;
		this.schoolId = schoolId;
		this.content = content;
		this.infoId = infoId;
	}

	/**
	 * Returns "RequestPubNewsReply", the simple class name.
	 */
	@Override
	public String getRequestName() {
		return getClass().getSimpleName();		
	}

	@Override
	public ArrayList<BasicNameValuePair> toPostParams() {
		ArrayList<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
		postParams.add(new BasicNameValuePair("userToken", userToken));
		postParams.add(new BasicNameValuePair("timestamp", timestamp));
		postParams.add(new BasicNameValuePair("schoolId", schoolId));
		
		// There are no null checks: content and infoId are posted even when null, after the three
		// common pairs.
		postParams.add(new BasicNameValuePair("content", content));

		postParams.add(new BasicNameValuePair("infoId", infoId));
		
		return postParams;
	}
		
}
