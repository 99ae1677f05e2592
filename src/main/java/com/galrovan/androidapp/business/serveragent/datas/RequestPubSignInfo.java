/*
 * Sign-in record request: the constructor stores the token, timestamp, school id, class id,
 * student ids, sign-in and sign-out times and a date under action "pubSignInfo". toPostParams
 * always sends studentIds and the three common values, and sends the rest only when non-null.
 */
package com.galrovan.androidapp.business.serveragent.datas;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class RequestPubSignInfo extends RequestBase {
	public static final String ACTION = "pubSignInfo";

	private static final long serialVersionUID = -2926033952430673318L;

	public String userToken;
	
	public String timestamp;
	
	public String schoolId;

	public String classId;

	public String studentIds;

	public String signinTime;

	public String signoutTime;

	/**
	 * The capitalised name is used as it stands, both here and as the form key "SignDate"; the
	 * constructor parameter is signDate, so the assignment needs no this.
	 */
	public String SignDate;
		
	@Expose 
	public String data;


	public RequestPubSignInfo(String userToken, String timestamp,
			String schoolId, String classId, String studentIds,
			String signinTime, String signoutTime, String signDate) {
		super(ACTION);
		this.userToken = userToken;
		this.timestamp = timestamp;
		this.schoolId = schoolId;
		this.classId = classId;
		this.studentIds = studentIds;
		this.signinTime = signinTime;
		this.signoutTime = signoutTime;
		SignDate = signDate;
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
		
		 if (classId != null) {
			 postParams.add(new BasicNameValuePair("classId", classId));
		 }
		 
		 // studentIds is the one non-common value posted unconditionally.
		 postParams.add(new BasicNameValuePair("studentIds", studentIds));
		 
		 // Example: with classId and signinTime set but signoutTime and SignDate null, the list
		 // holds six pairs in all.
		 if (signinTime != null) {
			 postParams.add(new BasicNameValuePair("signinTime", signinTime));
		 }
		 
		 if (signoutTime != null) {
			 postParams.add(new BasicNameValuePair("signoutTime", signoutTime));
		 }
		 
		 if (SignDate != null) {
			 postParams.add(new BasicNameValuePair("SignDate", SignDate));
		 }
		return postParams;	
	}
	
}
