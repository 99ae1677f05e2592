/*
 * Plain Gson model of one review with fourteen String fields and no methods.
 */
package com.galrovan.androidapp.business.userdata;

import com.google.gson.annotations.Expose;

/**
 * 评论信息的数据结构 "schoolId":"2" "userId":"213", "addTime":"/Date(1430190273507)/",
 * "updateTime":"/Date(1430190273507)/", "accept":0, "reviewContent":"2134",
 * "ReviewId":4, "teacherId":"216", "attitude":1, "communication":0, "study":0,
 * "careBaby":0, "wearing":0, "life":0
 * 
 */
public class ReviewInfo {
	@Expose
	public String schoolId;
	@Expose
	public String userId;
	@Expose
	public String addTime;
	@Expose
	public String updateTime;
	@Expose
	public String isAccept;
	@Expose
	public String reviewContent;
	/**
	 * Capitalised, so under Gson's default naming the key must be exactly "ReviewId".
	 */
	@Expose
	public String ReviewId;
	@Expose
	public String teacherId;
	/**
	 * The six rating fields from attitude to life are Strings; Gson's string adapter accepts JSON
	 * numbers, so "attitude":1 arrives as "1" and must be parsed before any comparison.
	 */
	@Expose
	public String attitude;
	@Expose
	public String communication;
	@Expose
	public String study;
	@Expose
	public String careBaby;
	@Expose
	public String wearing;
	@Expose
	public String life;
}
