/*
 * Requests the teacher list of a school. The constructor sends the action querySchoolTeachers to
 * RequestBase and stores four strings. toPostParams posts them in constructor order, and the reply
 * is meant to be held in data as a list of UserInfo.
 */
package com.galrovan.androidapp.business.serveragent.datas;

import com.google.gson.annotations.Expose;
import com.galrovan.androidapp.business.userdata.UserInfo;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class RequestQuerySchoolTeachers extends RequestBase
{
	private static final long serialVersionUID = -1120106057883019540L;
	public static final String ACTION = "querySchoolTeachers";
	
	public String userToken;
	public String timestamp;
	public String schoolId;
	/**
	 * updateTime is always posted, even when null. RequestQueryStudentTrendList instead drops this
	 * pair when it is null.
	 */
	public String updateTime;
	
	/**
	 * The payload is a bare list, not wrapped in a paging object as in the news-list and story
	 * requests.
	 */
	@Expose
	public List<UserInfo> data;
	
	public RequestQuerySchoolTeachers(String userToken,String timestamp,String schoolId,String updateTime)
	{
		super(RequestQuerySchoolTeachers.ACTION);
		this.userToken = userToken;
		this.timestamp = timestamp;
		this.schoolId = schoolId;
		this.updateTime = updateTime;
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
		postParams.add(new BasicNameValuePair("updateTime", updateTime));
		return postParams;
	}

}
