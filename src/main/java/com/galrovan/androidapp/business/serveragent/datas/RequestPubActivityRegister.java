/*
 * Activity-registration request: the constructor stores the token, timestamp, school id, info id,
 * contact name and mobile under action "pubActivityRegister", and toPostParams emits all six as
 * form pairs in that order.
 */
package com.galrovan.androidapp.business.serveragent.datas;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class RequestPubActivityRegister extends RequestBase {
	public static final String ACTION = "pubActivityRegister";

	private static final long serialVersionUID = -1329367201405217799L;

	public String userToken;
	
	public String timestamp;
	
	public String schoolId;

	public String infoId;
	
	public String linkman;
	
	public String mobile;
		
	@Expose 
	public String data;

	public RequestPubActivityRegister(String userToken, String timestamp,
			String schoolId, String infoId, String linkman, String mobile) {
		super(ACTION);
		this.userToken = userToken;
		this.timestamp = timestamp;
		this.schoolId = schoolId;
		this.infoId = infoId;
		this.linkman = linkman;
		this.mobile = mobile;
	}

	@Override
	public String getRequestName() {
		return getClass().getSimpleName();
		
	}

	@Override
	public ArrayList<BasicNameValuePair> toPostParams() {
		ArrayList<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
		// There are no null checks here: each of the six pairs is always added, even with a null
		// value.
		postParams.add(new BasicNameValuePair("userToken",userToken));
		postParams.add(new BasicNameValuePair("timestamp",timestamp));
		postParams.add(new BasicNameValuePair("schoolId",schoolId));
		
		postParams.add(new BasicNameValuePair("infoId",infoId));

		postParams.add(new BasicNameValuePair("linkman",linkman));

		postParams.add(new BasicNameValuePair("mobile",mobile));

		return postParams;
	}
	
}
