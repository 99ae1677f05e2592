/*
 * Login request: stores user name, password and timestamp, posts them under lowercase keys, and
 * exposes a nested Data holder whose fields receive the login reply.
 */
package com.galrovan.androidapp.business.serveragent.datas;

import com.google.gson.annotations.Expose;
import com.galrovan.androidapp.business.userdata.ClassInfo;
import com.galrovan.androidapp.business.userdata.SchoolInfo;
import com.galrovan.androidapp.business.userdata.UserInfo;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class RequestLogin extends RequestBase{
public static final String ACTION = "login";
	
	private static final long serialVersionUID = 865470902975927023L;

	/**
	 * 请求的username
	 */
	private String userName;
	
	/**
	 * 请求的password
	 */
	private String userPassword;
	   
	
	private String timeStamp;
	
	@Expose 
	public Data data;


	/**
	 * 构造函数。保存请求内容，初始化action；
	 * @param userName
	 * @param userPassword
	 * @param timeStamp
	 */	
	  public RequestLogin(String userName, String userPassword,String timeStamp){
		 super(ACTION);
		 this.userName=userName;
		 this.userPassword=userPassword;	
		 this.timeStamp=timeStamp;
	}
	
	
	@Override
	public ArrayList<BasicNameValuePair> toPostParams(){
		ArrayList<BasicNameValuePair> postParams = new ArrayList<BasicNameValuePair>();
		// Wire keys differ from field names: userName goes out as "username", userPassword as
		// "userpassword" and timeStamp as "timestamp".
		postParams.add(new BasicNameValuePair("username",userName));
		postParams.add(new BasicNameValuePair("userpassword",userPassword));
		postParams.add(new BasicNameValuePair("timestamp",timeStamp));
		return postParams;
	}

	@Override
	public String getRequestName() {
		return getClass().getSimpleName();
		
	}
	
	/**
	 * A non-static inner class, so each Data instance is tied to an enclosing RequestLogin.
	 */
	public class Data{
		@Expose 
		public UserInfo userinfo;
		
		@Expose 
		public SchoolInfo schoolinfo;
		
		@Expose 
		public String functions;
		
		@Expose 
		public ArrayList<ClassInfo> classinfos;
		
	}

}
