/*
 * Builds the paged "queryMessage" request from skip and limit strings, an optional targetId, and
 * the shared token, timestamp and school id. The constructor passes ACTION to RequestBase, and
 * toPostParams emits five or six pairs. The reply shape is the inner Data class held in data,
 * whose counters are ints and whose list holds ChatMessage entries.
 */
package com.galrovan.androidapp.business.serveragent.datas;

import com.google.gson.annotations.Expose;
import com.galrovan.androidapp.business.userdata.ChatMessage;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class RequestQueryMessage extends RequestBase {	
	
	private static final long serialVersionUID = -3444726268618890942L;
	public final static String ACTION = "queryMessage";
	
	public String userToken;
	public String timestamp;
	public String schoolId;
	/**
	 * 数据查询跳过的记录数
	 */
	public String skip;
	/**
	 * 数据请求行数
	 */
	public String limit;
	/**
	 * 接收消息用户ID
	 */
	public String targetId;
	
	@Expose public Data data;

	public RequestQueryMessage(String userToken, String timestamp,String schoolId,
			String skip, String limit, String targetId) {
		super(ACTION);
		this.userToken = userToken;
		this.timestamp = timestamp;
		this.schoolId = schoolId;
		this.skip = skip;
		this.limit = limit;
		this.targetId = targetId;
	}
	
	@Override
	public String getRequestName() {
		return getClass().getSimpleName();
	}
	
	/**
	 * targetId is the only optional key. When it is null the list stops after limit with five
	 * pairs; otherwise a sixth targetId pair follows. For skip "20" and limit "10", those strings
	 * are sent unchanged.
	 */
	@Override
	public ArrayList<BasicNameValuePair> toPostParams() {
		ArrayList<BasicNameValuePair> paramers = new ArrayList<BasicNameValuePair>();
		paramers.add(new BasicNameValuePair("userToken", userToken));
		paramers.add(new BasicNameValuePair("timestamp", timestamp));
		paramers.add(new BasicNameValuePair("schoolId", schoolId));
		paramers.add(new BasicNameValuePair("skip", skip));
		paramers.add(new BasicNameValuePair("limit", limit));
		if(targetId != null)
			paramers.add(new BasicNameValuePair("targetId", targetId));
		
		return paramers;
	}
	
	/**
	 * A non-static inner class with a no-argument constructor. recordCount, skip and limit are
	 * ints here, so they are held as numbers rather than strings.
	 */
	public class Data {
		
		/**
		 * 返回记录总数
		 */
		@Expose public int recordCount;
		/**
		 * 跳过的记录数
		 */
		@Expose public int skip;
		/**
		 * 请求返回的记录数
		 */
		@Expose public int limit;
		@Expose public List<ChatMessage> list;
		
		public Data() {
		}
	}
}
