/*
 * Models one "unbindDevice" request: the constructor gives the action name to RequestBase and
 * keeps the user token, timestamp and two device identifiers, which toPostParams turns into four
 * form pairs. It has no @Expose field and no data field, so no reply body is kept on the object.
 */
package com.galrovan.androidapp.business.serveragent.datas;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class RequestUnbindDevice extends RequestBase {

	/**
	 * Public, so other classes can read this action name without building a request.
	 */
	public static final String ACTION = "unbindDevice";

	private static final long serialVersionUID = -5382007009228761988L;
	public String userToken;
	public String timestamp;
	public String baiduUserId;
	public String channelId;

	public RequestUnbindDevice(String userToken, String timestamp,
			String baiduUserId, String channelId) {
		super(ACTION);
		this.userToken = userToken;
		this.timestamp = timestamp;
		this.baiduUserId = baiduUserId;
		this.channelId = channelId;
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
		postParams.add(new BasicNameValuePair("baiduUserId", baiduUserId));
		postParams.add(new BasicNameValuePair("channelId", channelId));
		return postParams;
	}

}
