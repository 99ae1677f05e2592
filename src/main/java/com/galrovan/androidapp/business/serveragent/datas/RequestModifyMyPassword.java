/*
 * Password-change request: the constructor stores the token, timestamp, school id and the old and
 * new passwords under action "modifyMyPassword", and toPostParams emits all five as form pairs.
 */
package com.galrovan.androidapp.business.serveragent.datas;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class RequestModifyMyPassword extends RequestBase{
	private static final String ACTION = "modifyMyPassword";

	private static final long serialVersionUID = -4071030457283245646L;

	public String userToken;

	public String timestamp;

	public String schoolId;

	public String oldPassword;

	public String newPassword;
		
	@Expose 
	public String data;

	public RequestModifyMyPassword(String userToken,String timestamp,String schoolId,String oldPassword,String newPassword) {
		super(ACTION);
		this.userToken = userToken;
		this.timestamp = timestamp;
		this.schoolId = schoolId;
		this.oldPassword = oldPassword;
		this.newPassword = newPassword;

	}

	@Override
	public String getRequestName() {
		return getClass().getSimpleName();
	
	}

	@Override
	public ArrayList<BasicNameValuePair> toPostParams() {
		ArrayList<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
		// Every pair is added unconditionally, so a null argument yields a pair with a null value
		// rather than an omitted key.
		postParams.add(new BasicNameValuePair("userToken",userToken));
		postParams.add(new BasicNameValuePair("timestamp",timestamp));
		postParams.add(new BasicNameValuePair("schoolId",schoolId));
		
		postParams.add(new BasicNameValuePair("oldPassword",oldPassword));

		postParams.add(new BasicNameValuePair("newPassword",newPassword));
		return postParams;
	}
}
