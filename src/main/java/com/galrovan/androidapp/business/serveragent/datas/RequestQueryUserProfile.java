/*
 * Looks up one user's profile. The constructor passes queryUserProfile to RequestBase and stores
 * four strings. toPostParams posts them in constructor order, and the reply is meant to be held in
 * data as a single UserInfo.
 */
package com.galrovan.androidapp.business.serveragent.datas;

import com.google.gson.annotations.Expose;
import com.galrovan.androidapp.business.userdata.UserInfo;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class RequestQueryUserProfile extends RequestBase
{
	private static final long serialVersionUID = -8563198643924562949L;

	private static final String ACTION = "queryUserProfile";

	public String userToken;
	public String timestamp;
	public String schoolId;
	/**
	 * queryUserId is a value separate from the userToken posted alongside it, and it is sent under
	 * its own key.
	 */
	public String queryUserId;

	/**
	 * A single UserInfo, the same type that RequestQuerySchoolTeachers holds as a list. The
	 * constructor leaves it unset.
	 */
	@Expose
	public UserInfo data;

	public RequestQueryUserProfile(String userToken, String timestamp, String schoolId, String queryUserId)
	{
		super(ACTION);
		this.userToken = userToken;
		this.timestamp = timestamp;
		this.schoolId = schoolId;
		this.queryUserId = queryUserId;
	}

	@Override
	public String getRequestName()
	{
		return getClass().getSimpleName();
	}

	@Override
	public ArrayList<BasicNameValuePair> toPostParams()
	{
		ArrayList<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
		postParams.add(new BasicNameValuePair("userToken", userToken));
		postParams.add(new BasicNameValuePair("timestamp", timestamp));
		postParams.add(new BasicNameValuePair("schoolId", schoolId));
		postParams.add(new BasicNameValuePair("queryUserId", queryUserId));
		return postParams;
	}

}
