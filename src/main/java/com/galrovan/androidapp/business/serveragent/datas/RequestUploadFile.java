/*
 * Models one "uploadFile" request: the constructor passes the action name to RequestBase and keeps
 * the token, timestamp and fileextend, which toPostParams sends as three form pairs. The reply
 * text lands in data, the only @Expose field.
 */
package com.galrovan.androidapp.business.serveragent.datas;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class RequestUploadFile extends RequestBase {
	public static final String ACTION = "uploadFile";

	private static final long serialVersionUID = 3669072097034565920L;
	public String userToken;
	public String timestamp;
	public String fileextend;

	@Expose
	public String data;

	public RequestUploadFile(String userToken, String timestamp,
			String fileextend) {
		super(ACTION);
		this.userToken = userToken;
		this.timestamp = timestamp;
		this.fileextend = fileextend;
	}

	@Override
	public String getRequestName() {

		return this.getClass().getSimpleName();
	}

	/**
	 * Only these three strings are posted; no file content is added here.
	 */
	@Override
	public ArrayList<BasicNameValuePair> toPostParams() {
		ArrayList<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
		postParams.add(new BasicNameValuePair("userToken", userToken));
		postParams.add(new BasicNameValuePair("timestamp", timestamp));
		postParams.add(new BasicNameValuePair("fileextend", fileextend));
		return postParams;
	}

}
