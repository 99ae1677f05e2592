/*
 * Models one "shouldReviewTips" request: the constructor passes that action name to RequestBase
 * and keeps the three request strings, and toPostParams turns them into form pairs. The reply goes
 * in data, the only @Expose field, so a Gson that requires the annotation fills data and skips the
 * request fields.
 */
package com.galrovan.androidapp.business.serveragent.datas;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class RequestShouldReviewTips extends RequestBase {

	private static final String ACTION = "shouldReviewTips";

	private static final long serialVersionUID = -5407480948926996951L;
	public String userToken;
	public String timestamp;
	public String schoolId;
	@Expose
	public String data;

	public RequestShouldReviewTips(String userToken, String timestamp,
			String schoolId) {
		super(ACTION);
		this.userToken = userToken;
		this.timestamp = timestamp;
		this.schoolId = schoolId;
	}

	@Override
	public String getRequestName() {
		return this.getClass().getSimpleName();
	}

	@Override
	public ArrayList<BasicNameValuePair> toPostParams() {
		ArrayList<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
		postParams.add(new BasicNameValuePair("userToken", userToken));
		postParams.add(new BasicNameValuePair("timestamp", timestamp));
		postParams.add(new BasicNameValuePair("schoolId", schoolId));
		return postParams;
	}

}
