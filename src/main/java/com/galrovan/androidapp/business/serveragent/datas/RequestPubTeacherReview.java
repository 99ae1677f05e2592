/*
 * Carries the form for the "pubTeacherReview" action: a teacher id, six aspect fields from wearing
 * through communication, and free review text, plus the token, timestamp and school id shared by
 * the other requests. The constructor passes the action name to RequestBase and stores all eleven
 * arguments. toPostParams emits them as eleven pairs in declaration order. Only data is marked
 * @Expose.
 */
package com.galrovan.androidapp.business.serveragent.datas;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class RequestPubTeacherReview extends RequestBase{
	private static final long serialVersionUID = -2931564003300567521L;
	
	private final static String ACTION = "pubTeacherReview";
	
	public String userToken;
	public String timestamp;
	public String schoolId;
	public String teacherId;
	public String wearing;
	public String attitude;
	public String careBaby;
	public String study;
	public String life;
	public String communication;
	public String reviewContent;
	
	@Expose public String data;

	
	
	/**
	 * Argument order matters here. All eleven parameters are Strings, so swapping two of them
	 * still compiles and silently sends a value under the wrong key.
	 */
	public RequestPubTeacherReview(String userToken, String timestamp,
			String schoolId, String teacherId, String wearing,
			String attitude, String careBaby, String study, String life,
			String communication, String reviewContent) {
		super(ACTION);
		this.userToken = userToken;
		this.timestamp = timestamp;
		this.schoolId = schoolId;
		this.teacherId = teacherId;
		this.wearing = wearing;
		this.attitude = attitude;
		this.careBaby = careBaby;
		this.study = study;
		this.life = life;
		this.communication = communication;
		this.reviewContent = reviewContent;
	}

	@Override
	public String getRequestName() {
		return getClass().getSimpleName();
	}

	/**
	 * All eleven pairs are always added and none is skipped for null, so the list length is fixed
	 * at eleven.
	 */
	@Override
	public ArrayList<BasicNameValuePair> toPostParams() {
		ArrayList<BasicNameValuePair> paramers = new ArrayList<BasicNameValuePair>();
		paramers.add(new BasicNameValuePair("userToken", userToken));
		paramers.add(new BasicNameValuePair("timestamp", timestamp));
		paramers.add(new BasicNameValuePair("schoolId", schoolId));
		paramers.add(new BasicNameValuePair("teacherId", teacherId));
		paramers.add(new BasicNameValuePair("wearing", wearing));
		paramers.add(new BasicNameValuePair("attitude", attitude));
		paramers.add(new BasicNameValuePair("careBaby", careBaby));
		paramers.add(new BasicNameValuePair("study", study));
		paramers.add(new BasicNameValuePair("life", life));
		paramers.add(new BasicNameValuePair("communication", communication));
		paramers.add(new BasicNameValuePair("reviewContent", reviewContent));
		return paramers;
	}
	
	
}
