/*
 * Homework-publishing request: the constructor stores the token, timestamp, school id, class ids,
 * date, content, tips and pics under action "pubHomework". toPostParams turns them into form pairs
 * and skips only a null homeworkDate or a null pics.
 */
package com.galrovan.androidapp.business.serveragent.datas;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class RequestPubHomework  extends RequestBase {
	public static final String ACTION = "pubHomework";

	private static final long serialVersionUID = 3047193660880577304L;

	public String userToken;
	
	public String timestamp;
	
	public String schoolId;

	public String classIds;
	
	public String homeworkDate;
	
	public String content;
	
	public String tips;
	
	public String pics;
	
	@Expose 
	public String data;


	public RequestPubHomework(String userToken, String timestamp,
			String schoolId, String classIds, String homeworkDate,
			String content, String tips, String pics) {
		super(ACTION);
		this.userToken = userToken;
		this.timestamp = timestamp;
		this.schoolId = schoolId;
		this.classIds = classIds;
		this.homeworkDate = homeworkDate;
		this.content = content;
		this.tips = tips;
		this.pics = pics;
	}

	@Override
	public String getRequestName() {
		return getClass().getSimpleName();
	
	}

	@Override
	public ArrayList<BasicNameValuePair> toPostParams() {
		ArrayList<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
		postParams.add(new BasicNameValuePair("userToken",userToken));
		postParams.add(new BasicNameValuePair("timestamp",timestamp));
		postParams.add(new BasicNameValuePair("schoolId",schoolId));

		// classIds, content and tips are sent even when null.
		postParams.add(new BasicNameValuePair("classIds",classIds));

		if (homeworkDate != null) {
			postParams.add(new BasicNameValuePair("homeworkDate",homeworkDate));
		}

		postParams.add(new BasicNameValuePair("content",content));

		postParams.add(new BasicNameValuePair("tips",tips));
		
		// Example: with homeworkDate and pics both null, the list has six pairs: userToken,
		// timestamp, schoolId, classIds, content and tips.
		if (pics != null) {
			postParams.add(new BasicNameValuePair("pics",pics));
		}
		return postParams;
	}
	
}
