/*
 * Request placeholder that carries only an action string; getRequestName and toPostParams both
 * return null, so it yields no name and no form body.
 */
package com.galrovan.androidapp.business.serveragent.datas;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class RequestParseError extends RequestBase {
	private static final long serialVersionUID = -70601488010980432L;

	public RequestParseError(String action) {
		super(action);
	}

	@Override
	public String getRequestName() {
		return null;
	}

	@Override
	public ArrayList<BasicNameValuePair> toPostParams() {
		return null;
	}
}
