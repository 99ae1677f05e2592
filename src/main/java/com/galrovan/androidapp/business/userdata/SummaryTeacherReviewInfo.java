/*
 * Plain Gson model with seven String fields; goodTimes, middleTimes and badTimes are counts held
 * as text, and RequestSummaryTeacherReview receives a list of these.
 */
package com.galrovan.androidapp.business.userdata;

import com.google.gson.annotations.Expose;

/**
 * 老师评论信息的总结信息数据结构
 */
public class SummaryTeacherReviewInfo {
	@Expose
	public String icon;
	@Expose
	public String mobile;
	@Expose
	public String userId;
	@Expose
	public String goodTimes;
	@Expose
	public String badTimes;
	@Expose
	public String realName;
	@Expose
	public String middleTimes;
}
