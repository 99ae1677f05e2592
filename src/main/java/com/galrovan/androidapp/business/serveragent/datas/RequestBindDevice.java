/*
 * Bind-device request: the constructor stores five strings and fixes the action to "bindDevice",
 * and toPostParams turns them into form pairs in a fixed order for the caller to post.
 */
package com.galrovan.androidapp.business.serveragent.datas;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class RequestBindDevice extends RequestBase{

	public static final String ACTION = "bindDevice";
	
	/**
	 * An explicit serialVersionUID keeps serialized instances readable after edits to the class;
	 * changing it makes earlier serialized copies fail to deserialize.
	 */
	private static final long serialVersionUID = 4462287791600602600L;

	/**
	 * 请求的userToken
	 */

	private String userToken;
	   
	private String terminal;

	private String timeStamp;

	private String baiduUserId;

	private String channelId;

	/**
	 * 构造函数。保存请求内容，初始化action；
	 * @param userToken
	 * @param terminal
	 * @param timeStamp
	 * @param baiduUserId
	 * @param channelId
	 */	
	  public RequestBindDevice(String userToken, String terminal,String timeStamp,String baiduUserId,String channelId){
		 super(ACTION);
		 this.userToken=userToken;
		 this.terminal=terminal;	
		 this.timeStamp=timeStamp;
		 this.baiduUserId=baiduUserId;
		 this.channelId=channelId;
	}
	
	
	@Override
	public ArrayList<BasicNameValuePair> toPostParams(){
		ArrayList<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
		// All five pairs are added even when a value is null, and the key here is camelCase
		// "timeStamp", whereas the other requests in this package send "timestamp".
		postParams.add(new BasicNameValuePair("userToken",userToken));
		postParams.add(new BasicNameValuePair("terminal",terminal));
		postParams.add(new BasicNameValuePair("timeStamp",timeStamp));
		postParams.add(new BasicNameValuePair("baiduUserId",baiduUserId));
		postParams.add(new BasicNameValuePair("channelId",channelId));
		return postParams;        

	}

	@Override
	public String getRequestName() {
		return getClass().getSimpleName();
	}
	

}
