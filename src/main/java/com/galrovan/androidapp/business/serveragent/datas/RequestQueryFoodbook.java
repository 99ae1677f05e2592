/*
 * Builds the "queryFoodbook" request for a date range from a start date and an end date, plus the
 * shared token, timestamp and school id. The Food list is held in data, the only @Expose field.
 * The constructor passes the public ACTION to RequestBase, and toPostParams emits five pairs in
 * declaration order.
 */
package com.galrovan.androidapp.business.serveragent.datas;

import com.google.gson.annotations.Expose;
import com.galrovan.androidapp.business.userdata.Food;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;

public class RequestQueryFoodbook extends RequestBase {

	private static final long serialVersionUID = 639282820341299185L;
	
	/**
	 * 请求命令：查询食谱
	 */
	public final static String ACTION = "queryFoodbook";
	
	public String userToken;
	public String timestamp;
	
	public String schoolId;
	/**
	 * 食谱查询日期范围：开始日期
	 */
	public String startDate;
	/**
	 * 食谱查询日期范围：结束日期
	 */
	public String endDate;
	
	/**
	 * 
	 * 返回的数据集
	 */
	@Expose public ArrayList<Food> data;

	
	public RequestQueryFoodbook(String userToken, String timestamp,String schoolId,
			String startDate, String endDate) {
		super(ACTION);
		this.userToken = userToken;
		this.timestamp = timestamp;
		this.schoolId = schoolId;
		this.startDate = startDate;
		this.endDate = endDate;
	}
	
	@Override
	public String getRequestName() {
		return getClass().getSimpleName();
	}

	/**
	 * Both ends of the range are always sent, even when null. Nothing here checks that startDate
	 * comes before endDate.
	 */
	@Override
	public ArrayList<BasicNameValuePair> toPostParams() {
		ArrayList<BasicNameValuePair> paramers = new ArrayList<BasicNameValuePair>();
		paramers.add(new BasicNameValuePair("userToken", userToken));
		paramers.add(new BasicNameValuePair("timestamp", timestamp));
		paramers.add(new BasicNameValuePair("schoolId", schoolId));
		paramers.add(new BasicNameValuePair("startDate", startDate));
		paramers.add(new BasicNameValuePair("endDate", endDate));
		return paramers;
	}
	

}
