/*
 * Message-publishing request: the constructor stores the token, timestamp, school id, target id,
 * text content and voice under action "pubMessage". toPostParams always sends the first four, and
 * sends content and voice only when they are non-null.
 */
package com.galrovan.androidapp.business.serveragent.datas;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class RequestPubMessage extends RequestBase{
	public static final String ACTION = "pubMessage";

	private static final long serialVersionUID = 2825253692928136612L;

	public String userToken;
	
	public String timestamp;
	
	public String schoolId;

	public String targetId;
	
	public String content;
	
	public String voice;
	
	@Expose 
	public String data;


	public RequestPubMessage(String userToken, String timestamp,
			String schoolId, String targetId, String content, String voice) {
		super(ACTION);
		this.userToken = userToken;
		this.timestamp = timestamp;
		this.schoolId = schoolId;
		this.targetId = targetId;
		this.content = content;
		this.voice = voice;
	}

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
		
		// targetId is added even when null.
		postParams.add(new BasicNameValuePair("targetId", targetId));
		
		// Content and voice are independent: a voice-only message omits content, a text-only one
		// omits voice, and with both null just four pairs are sent.
		if (content != null) {
			postParams.add(new BasicNameValuePair("content", content));
		}
		
		if (voice != null) {
			postParams.add(new BasicNameValuePair("voice", voice));
		}
		return postParams;	
		}
}
