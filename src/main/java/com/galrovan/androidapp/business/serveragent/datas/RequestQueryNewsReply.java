/*
 * Describes the call that fetches replies to one news item identified by infoId. The constructor
 * passes the action queryNewsReply to RequestBase and stores four strings, toPostParams sends them
 * as form pairs, and the reply is kept in data. ACTION is public here, so other code can refer to
 * the action name.
 */
package com.galrovan.androidapp.business.serveragent.datas;

import com.google.gson.annotations.Expose;
import com.galrovan.androidapp.business.userdata.InfoReply;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class RequestQueryNewsReply extends RequestBase
{
	public static final String ACTION = "queryNewsReply";

	public String userToken;
	public String timestamp;
	public String schoolId;
	public String infoId;

	private static final long serialVersionUID = 1394459433369779330L;

	public RequestQueryNewsReply(String userToken, String timestamp, String schoolId, String infoId)
	{
		super(RequestQueryNewsReply.ACTION);
		this.userToken = userToken;
		this.timestamp = timestamp;
		this.schoolId = schoolId;
		this.infoId = infoId;
	}

	/**
	 * Reply payload. Its recordCount, skip and limit are strings, unlike the int fields of the
	 * news-list reply.
	 */
	public class InfoReplyResponse
	{
		@Expose
		public String recordCount;

		@Expose
		public String skip;

		@Expose
		public String limit;

		@Expose
		public List<InfoReply> list;
	}

	@Expose
	public InfoReplyResponse data;

	@Override
	public ArrayList<BasicNameValuePair> toPostParams()
	{
		// No paging pairs are sent, although the reply carries skip and limit.
		ArrayList<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
		postParams.add(new BasicNameValuePair("userToken", userToken));
		postParams.add(new BasicNameValuePair("timestamp", timestamp));
		postParams.add(new BasicNameValuePair("schoolId", schoolId));
		postParams.add(new BasicNameValuePair("infoId", infoId));
		return postParams;
	}

	@Override
	public String getRequestName()
	{
		return getClass().getSimpleName();
	}
}
