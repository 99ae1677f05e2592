/*
 * Builds the paged "queryKnowledge" request from skip and limit strings plus the token, timestamp
 * and school id. The constructor passes ACTION to RequestBase, and toPostParams emits five pairs.
 * Only data, of the inner KnowledgeResponse type, is marked @Expose. It carries the page counters
 * as strings together with the Knowledge list.
 */
package com.galrovan.androidapp.business.serveragent.datas;

import com.google.gson.annotations.Expose;
import com.galrovan.androidapp.business.userdata.Knowledge;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class RequestQueryKnowledge extends RequestBase {
	private static final long serialVersionUID = -2976607589415154639L;
	
	public final static String ACTION = "queryKnowledge";
	
	public String userToken;
	public String timestamp;
	public String schoolId;
	/**
	 * 查询数据跳过的记录数
	 */
	public String skip;
	/**
	 * 查询数据返回的记录数
	 */
	public String limit;
	
	@Expose public KnowledgeResponse data;
	
	public RequestQueryKnowledge(String userToken, String timestamp,
			String schoolId, String skip, String limit) {
		super(ACTION);
		this.userToken = userToken;
		this.timestamp = timestamp;
		this.schoolId = schoolId;
		this.skip = skip;
		this.limit = limit;
	}

	@Override
	public String getRequestName() {
		return getClass().getSimpleName();
	}

	/**
	 * skip and limit are sent exactly as given, with no numeric or range check, and are included
	 * even when null.
	 */
	@Override
	public ArrayList<BasicNameValuePair> toPostParams() {
		ArrayList<BasicNameValuePair> paramers = new ArrayList<BasicNameValuePair>();
		paramers.add(new BasicNameValuePair("userToken", userToken));
		paramers.add(new BasicNameValuePair("timestamp", timestamp));
		paramers.add(new BasicNameValuePair("schoolId", schoolId));
		paramers.add(new BasicNameValuePair("skip", skip));
		paramers.add(new BasicNameValuePair("limit", limit));
		return paramers;
	}

	/**
	 * A non-static inner class, so each instance is tied to an enclosing RequestQueryKnowledge.
	 * Its counters are Strings, unlike the int counters in RequestQueryMessage.Data.
	 */
	public class KnowledgeResponse {
		
		/**
		 * 返回记录总数
		 */
		@Expose public String recordCount;
		/**
		 * 跳过的记录数
		 */
		@Expose public String skip;
		/**
		 * 请求返回的记录数
		 */
		@Expose public String limit;
		
		@Expose public ArrayList<Knowledge> list;
		
		public KnowledgeResponse() {
		}
	}
}
