/*
 * Fetches a page of replies to one trend item. The constructor passes queryStudentTrendReply to
 * RequestBase and stores six strings, and toPostParams posts all six in constructor order. No
 * @Expose response field is declared, so this class keeps no reply payload.
 */
package com.galrovan.androidapp.business.serveragent.datas;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class RequestQueryStudentTrendReply extends RequestBase
{

	private static final long serialVersionUID = -1459237232079915103L;

	private static final String ACTION = "queryStudentTrendReply";

	public String userToken;
	public String timestamp;
	public String schoolId;
	public String infoId;
	/**
	 * The paging strings are always posted, even when null. RequestQueryNewsReply, in contrast,
	 * sends no paging pairs at all.
	 */
	public String skip;
	public String limit;

	public RequestQueryStudentTrendReply(String userToken, String timestamp, String schoolId, String infoId,
			String skip, String limit)
	{
		super(ACTION);
		this.userToken = userToken;
		this.timestamp = timestamp;
		this.schoolId = schoolId;
		this.infoId = infoId;
		this.skip = skip;
		this.limit = limit;
	}

	@Override
	public String getRequestName()
	{
		return this.getClass().getSimpleName();
	}

	@Override
	public ArrayList<BasicNameValuePair> toPostParams()
	{
		ArrayList<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
		postParams.add(new BasicNameValuePair("userToken", userToken));
		postParams.add(new BasicNameValuePair("timestamp", timestamp));
		postParams.add(new BasicNameValuePair("schoolId", schoolId));
		postParams.add(new BasicNameValuePair("infoId", infoId));
		postParams.add(new BasicNameValuePair("skip", skip));
		postParams.add(new BasicNameValuePair("limit", limit));
		return postParams;
	}

}
