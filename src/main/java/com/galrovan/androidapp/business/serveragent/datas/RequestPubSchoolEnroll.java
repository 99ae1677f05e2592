/*
 * School-enrolment request: the constructor stores the token, timestamp, school id, real name,
 * mobile, address, email and age under action "pubSchoolEnroll". toPostParams always sends the
 * first five, and sends the last three only when they hold text.
 */
package com.galrovan.androidapp.business.serveragent.datas;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class RequestPubSchoolEnroll extends RequestBase {
	public static final String ACTION = "pubSchoolEnroll";

	private static final long serialVersionUID = 7982725577327206692L;

	public String userToken;
	
	public String timestamp;
	
	public String schoolId;

	public String realName;

	public String mobile;
	
	public String address;
	
	public String email;
	
	public String age;
		
	@Expose 
	public String data;


	public RequestPubSchoolEnroll(String userToken, String timestamp,
			String schoolId, String realName, String mobile, String address,
			String email, String age) {
		super(ACTION);
		this.userToken = userToken; 
		this.timestamp = timestamp;
		this.schoolId = schoolId;
		this.realName = realName;
		this.mobile = mobile;
		this.address = address;
		this.email = email;
		this.age = age;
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
		
		// realName and mobile are added without checks, so a null goes out as a null-valued pair.
		postParams.add(new BasicNameValuePair("realName", realName));

		postParams.add(new BasicNameValuePair("mobile", mobile));

		// Unlike the null-only checks elsewhere, empty strings are skipped too: an address of ""
		// or null is omitted, while an address of "x" is sent. With all three empty, the list
		// holds five pairs.
		if(address != null&&address.length()>0) postParams.add(new BasicNameValuePair("address", address));

		if(email != null&&email.length()>0) postParams.add(new BasicNameValuePair("email", email));

		if(age != null&&age.length()>0) postParams.add(new BasicNameValuePair("age", age));
		
		return postParams;
	}
	
}
