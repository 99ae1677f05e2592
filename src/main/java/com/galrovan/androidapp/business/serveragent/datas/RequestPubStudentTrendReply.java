/*
 * Carries the form parameters for the "pubStudentTrendReply" action. The constructor hands the
 * action name to RequestBase and keeps six strings in public fields, which toPostParams reads when
 * called. The only @Expose field is data, a plain String.
 */
package com.galrovan.androidapp.business.serveragent.datas;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class RequestPubStudentTrendReply extends RequestBase {
	private static final long serialVersionUID = -8874624891511673375L;
	private final static String ACTION = "pubStudentTrendReply";
	
	
	public String userToken;
	public String timestamp;
	public String schoolId;
	public String content;
	public String infoId;
	public String replyType;
	
	@Expose public String data;
	
	public RequestPubStudentTrendReply(String userToken, String timestamp,
			String schoolId, String content, String infoId, String replyType) {
		super(ACTION);
		this.userToken = userToken;
		this.timestamp = timestamp;
		this.schoolId = schoolId;
		this.content = content;
		this.infoId = infoId;
		this.replyType = replyType;
	}
	
	@Override
	public String getRequestName() {
		return getClass().getSimpleName();
	}
	
	/**
	 * All six pairs are added unconditionally, unlike the optional fields of the trend request, so
	 * a null infoId or replyType still yields a pair with a null value.
	 */
	@Override
	public ArrayList<BasicNameValuePair> toPostParams() {
		ArrayList<BasicNameValuePair> paramers = new ArrayList<BasicNameValuePair>();
		paramers.add(new BasicNameValuePair("userToken", userToken));
		paramers.add(new BasicNameValuePair("timestamp", timestamp));
		paramers.add(new BasicNameValuePair("schoolId", schoolId));
		paramers.add(new BasicNameValuePair("content", content));
		paramers.add(new BasicNameValuePair("infoId", infoId));
		paramers.add(new BasicNameValuePair("replyType", replyType));
		return paramers;
	}
}
