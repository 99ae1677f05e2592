/*
 * Gson model with top-level title and description, plus a nested JSON object under the key
 * custom_content that is read into CustomContent.
 */
package com.galrovan.androidapp.business.userdata;

import com.google.gson.annotations.Expose;

/**
 * 通知推送的数据结构
 * 
 */
public class NotificationMsg {
	public class CustomContent {
		@Expose
		public String infoType;
		@Expose
		public String infoId;
	}

	@Expose
	public String description;
	@Expose
	public String title;
	@Expose
	public CustomContent custom_content;
}
