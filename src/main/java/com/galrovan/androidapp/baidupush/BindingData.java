/*
 * Gson model of the Baidu push bind response: a request id plus the app, channel and user ids.
 */
package com.galrovan.androidapp.baidupush;

import com.google.gson.annotations.Expose;

public class BindingData {
	@Expose
	public String request_id;
	@Expose
	public LoginContent response_params;
	
	public class LoginContent{
		@Expose
		public String appid;
		@Expose
		public String channel_id;
		@Expose
		public String user_id;
	}
}
