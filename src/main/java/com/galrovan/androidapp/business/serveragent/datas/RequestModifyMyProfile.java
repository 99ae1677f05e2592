/*
 * Profile-update request: the constructor stores the token, timestamp, school id and six profile
 * strings, and toPostParams always sends the first three but only the profile values that are
 * non-null, which gives a partial update form.
 */
package com.galrovan.androidapp.business.serveragent.datas;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class RequestModifyMyProfile extends RequestBase{
	private static final String ACTION = "modifyMyProfile";

	private static final long serialVersionUID = 2628572701659786340L;
	
	public String userToken;
	
	public String timestamp;
	
	public String schoolId;

	public String telephone;
	
	public String mobile;
	
	public String icon;
	
	public String realName;
	
	public String age;
	
	public String email;
		
	@Expose 
	public String data;

	/**
	 * Pass null for any profile value that should not be sent; an empty string still counts as
	 * present.
	 */
	public RequestModifyMyProfile(String userToken, String timestamp,
			String schoolId, String telephone, String mobile, String icon,
			String realName, String age, String email) {
		super(ACTION);
		this.userToken = userToken;
		this.timestamp = timestamp;
		this.schoolId = schoolId;
		this.telephone = telephone;
		this.mobile = mobile;
		this.icon = icon;
		this.realName = realName;
		this.age = age;
		this.email = email;
	}

	@Override
	public String getRequestName() {
		return getClass().getSimpleName();	
	}

	@Override
	public ArrayList<BasicNameValuePair> toPostParams() {
		ArrayList<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
		// These three keys are added even if their values are null.
		postParams.add(new BasicNameValuePair("userToken",userToken));
		postParams.add(new BasicNameValuePair("timestamp",timestamp));
		postParams.add(new BasicNameValuePair("schoolId",schoolId));
		// The check is for null only, so a telephone of "" is sent as an empty pair. Example: with
		// only mobile and email set, the list holds five pairs: userToken, timestamp, schoolId,
		// mobile and email.
		if(telephone != null) postParams.add(new BasicNameValuePair("telephone",telephone));

		if(mobile != null) postParams.add(new BasicNameValuePair("mobile",mobile));

		if(icon != null) postParams.add(new BasicNameValuePair("icon",icon));

		if(realName != null) postParams.add(new BasicNameValuePair("realName",realName));

		if(age != null) postParams.add(new BasicNameValuePair("age",age));
		
		if(email != null) postParams.add(new BasicNameValuePair("email",email));
		return postParams;
	}
		
}
