/*
 * News-publishing request: the constructor stores the token, timestamp, school id, news type,
 * title and an Info object under action "pubNews". toPostParams flattens that Info into separate
 * form pairs and sends only its non-null optional fields.
 */
package com.galrovan.androidapp.business.serveragent.datas;

import com.google.gson.annotations.Expose;
import com.galrovan.androidapp.business.userdata.Info;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class RequestPubNews extends RequestBase {
	public static final String ACTION = "pubNews";

	private static final long serialVersionUID = -944590369403146610L;

	public String userToken;
	
	public String timestamp;
	
	public String schoolId;

	public String newsType;

	public String title;

	/**
	 * Must be non-null when toPostParams runs, since its fields are read without a check; a null
	 * info throws NullPointerException there.
	 */
	public Info info;
		
	@Expose 
	public String data;


	public RequestPubNews(String userToken, String timestamp,
			String schoolId, String newsType, String title,
		Info info) {
		super(ACTION);
		this.userToken = userToken;
		this.timestamp = timestamp;
		this.schoolId = schoolId;
		this.newsType = newsType;
		this.title = title;
		this.info = info;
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
		
		// newsType and title are always added, null or not.
		postParams.add(new BasicNameValuePair("newsType", newsType));

		postParams.add(new BasicNameValuePair("title", title));

		// Example: an Info with only content and scope set gives seven pairs: the three common
		// ones, newsType, title, content and scope.
		if(info.content != null) postParams.add(new BasicNameValuePair("content", info.content));

		if(info.pics != null) postParams.add(new BasicNameValuePair("pics", info.pics));

		if(info.videos != null) postParams.add(new BasicNameValuePair("videos", info.videos));

		if(info.audios != null) postParams.add(new BasicNameValuePair("audios", info.audios));

		// scope is the one Info value added unconditionally, even when null.
		postParams.add(new BasicNameValuePair("scope", info.scope));
		
		// The registration window and contact fields follow the same null-skip rule as the media
		// fields above.
		if(info.registerStartTime != null)postParams.add(new BasicNameValuePair("registerStartTime", info.registerStartTime));

		if(info.registerEndTime != null)postParams.add(new BasicNameValuePair("registerEndTime", info.registerEndTime));

		if(info.linkman != null)postParams.add(new BasicNameValuePair("linkman", info.linkman));

		if(info.telephone != null)postParams.add(new BasicNameValuePair("telephone", info.telephone));

		return postParams;
	}
	
}
