/*
 * Pages through a school's stories. The constructor passes queryStory to RequestBase and stores
 * five strings, including skip and limit for the page window. toPostParams posts them, and the
 * reply is meant to be held in data as a StoryResponse.
 */
package com.galrovan.androidapp.business.serveragent.datas;

import com.google.gson.annotations.Expose;
import com.galrovan.androidapp.business.userdata.Story;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class RequestQueryStory extends RequestBase
{
	private static final long serialVersionUID = -5299518316766563406L;
	public static final String ACTION = "queryStory";

	public String userToken;
	public String timestamp;
	public String schoolId;
	/**
	 * Paging values are strings posted as given, so the caller must format them. For example, "0"
	 * and "10" travel as the pairs skip=0 and limit=10.
	 */
	public String skip;
	public String limit;

	/**
	 * Reply wrapper: the paging values echoed back as strings, plus the list of Story items.
	 */
	public class StoryResponse
	{
		@Expose
		public String recordCount;

		@Expose
		public String skip;

		@Expose
		public String limit;

		@Expose
		public ArrayList<Story> list;
	}

	@Expose
	public StoryResponse data;

	public RequestQueryStory(String userToken, String timestamp, String schoolId, String skip, String limit)
	{
		super(RequestQueryStory.ACTION);
		this.userToken = userToken;
		this.timestamp = timestamp;
		this.schoolId = schoolId;
		this.skip = skip;
		this.limit = limit;
	}

	@Override
	public String getRequestName()
	{
		return getClass().getSimpleName();
	}

	@Override
	public ArrayList<BasicNameValuePair> toPostParams()
	{
		ArrayList<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
		postParams.add(new BasicNameValuePair("userToken", userToken));
		postParams.add(new BasicNameValuePair("timestamp", timestamp));
		postParams.add(new BasicNameValuePair("schoolId", schoolId));
		postParams.add(new BasicNameValuePair("skip", skip));
		postParams.add(new BasicNameValuePair("limit", limit));
		return postParams;
	}
}
