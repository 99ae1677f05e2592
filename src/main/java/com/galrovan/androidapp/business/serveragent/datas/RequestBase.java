/*
 * Abstract base for server requests: each subclass passes its action to the constructor and
 * supplies post parameters and a name, while all of them share the reply's code and message
 * fields.
 */
package com.galrovan.androidapp.business.serveragent.datas;

import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public abstract class RequestBase implements Serializable {
	
	private static final long serialVersionUID = 1L;
	public String action;
	@Expose 
	public int responseCode;
	
	@Expose 
	public String responseMessage;
	

	public RequestBase(String action) {
		this.action = action;
	}
	
	public abstract ArrayList<BasicNameValuePair> toPostParams();

	public abstract String getRequestName();
}
