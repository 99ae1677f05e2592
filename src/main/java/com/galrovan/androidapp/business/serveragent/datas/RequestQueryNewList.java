/*
 * Describes one paged news-list call. The constructor stores eight string arguments and hands the
 * action name queryNewList to RequestBase. toPostParams turns those strings into form pairs, and
 * the reply is meant to be held in data. getRequestName reports the simple class name rather than
 * the action, so the two identifiers differ: RequestQueryNewList versus queryNewList.
 */
package com.galrovan.androidapp.business.serveragent.datas;

import com.google.gson.annotations.Expose;
import com.galrovan.androidapp.business.userdata.Info;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class RequestQueryNewList extends RequestBase
{
	private static final long serialVersionUID = 4823933505296716652L;

	private static final String ACTION = "queryNewList";

	/**
	 * Request inputs are kept as strings, including the numeric-looking paging values skip and
	 * limit, and are posted as given with no check.
	 */
	public String userToken;
	public String timestamp;
	public String classIds;
	public String schoolId;
	public String skip;
	public String limit;
	public String newsType;
	public String updateTime;

	/**
	 * Reply payload: the paging values echoed back plus the list of Info items. Unlike the request
	 * fields, the counts here are typed as int.
	 */
	public class Data
	{
		@Expose
		public int recordCount;

		@Expose
		public int skip;

		@Expose
		public int limit;

		@Expose
		public List<Info> list;
	}

	@Expose
	public Data data;

	@Override
	public String getRequestName()
	{
		return getClass().getSimpleName();
	}

	public RequestQueryNewList(String userToken, String timestamp, String classIds, String schoolId, String skip,
			String limit, String newsType, String updateTime)
	{
		super(RequestQueryNewList.ACTION);

		this.userToken = userToken;
		this.timestamp = timestamp;
		this.classIds = classIds;
		this.schoolId = schoolId;
		this.skip = skip;
		this.limit = limit;
		this.newsType = newsType;
		this.updateTime = updateTime;
	}

	@Override
	public ArrayList<BasicNameValuePair> toPostParams()
	{
		// Every pair is added even when its value is null, in the same order as the constructor
		// parameters.
		ArrayList<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
		postParams.add(new BasicNameValuePair("userToken", userToken));
		postParams.add(new BasicNameValuePair("timestamp", timestamp));
		postParams.add(new BasicNameValuePair("classIds", classIds));
		postParams.add(new BasicNameValuePair("schoolId", schoolId));
		postParams.add(new BasicNameValuePair("skip", skip));
		postParams.add(new BasicNameValuePair("limit", limit));
		postParams.add(new BasicNameValuePair("newsType", newsType));
		postParams.add(new BasicNameValuePair("updateTime", updateTime));
		return postParams;
	}

}
