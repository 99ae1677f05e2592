/*
 * Builds the form parameters for the "pubStudentTrend" action from strings given to the
 * constructor. The constructor passes the action name to RequestBase and keeps each argument in a
 * public field. toPostParams reads those fields when it is called, so any field changed after
 * construction is sent with its new value. Only the data field carries Gson's @Expose mark.
 */
package com.galrovan.androidapp.business.serveragent.datas;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class RequestPubStudentTrend extends RequestBase{
	private static final long serialVersionUID = 1231095331402974654L;
	private final static String ACTION = "pubStudentTrend";
	
	public String userToken;
	public String timestamp;
	public String schoolId;
	public String content;
	public String pics;
	public String videos;
	public String audios;
	public String scope;
	public String studentId;
	
	@Expose public String data;

	public RequestPubStudentTrend(String userToken, String timestamp,
			String schoolId, String content, String pics, String videos,
			String audios, String scope, String studentId) {
		super(ACTION);
		this.userToken = userToken;
		this.timestamp = timestamp;
		this.schoolId = schoolId;
		this.content = content;
		this.pics = pics;
		this.videos = videos;
		this.audios = audios;
		this.scope = scope;
		this.studentId = studentId;
	}

	/**
	 * Returns the runtime simple class name, for example "RequestPubStudentTrend", which is
	 * independent of ACTION; a subclass would report its own name.
	 */
	@Override
	public String getRequestName() {
		return getClass().getSimpleName();
	}

	/**
	 * The first four pairs are always added, even when their field is null. The five trailing
	 * fields are appended only when non-null, in a fixed order. For example, with pics and videos
	 * null and scope set, the list holds userToken, timestamp, schoolId, content, scope, and then
	 * studentId if it is present.
	 */
	@Override
	public ArrayList<BasicNameValuePair> toPostParams() {
		ArrayList<BasicNameValuePair> paramers = new ArrayList<BasicNameValuePair>();
		paramers.add(new BasicNameValuePair("userToken", userToken));
		paramers.add(new BasicNameValuePair("timestamp", timestamp));
		paramers.add(new BasicNameValuePair("schoolId", schoolId));
		paramers.add(new BasicNameValuePair("content", content));
		if(pics != null)
			paramers.add(new BasicNameValuePair("pics", pics));
		if(videos != null)
			paramers.add(new BasicNameValuePair("videos", videos));
		if(audios != null)
			paramers.add(new BasicNameValuePair("audios", audios));
		if(scope != null)
			paramers.add(new BasicNameValuePair("scope", scope));
		if(studentId != null)
			paramers.add(new BasicNameValuePair("studentId", studentId));
		return paramers;
	}
	
	

	
}
