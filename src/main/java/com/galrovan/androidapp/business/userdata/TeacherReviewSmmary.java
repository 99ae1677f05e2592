/*
 * Plain Gson model with good, middle and bad counts for each of the six categories also rated in
 * ReviewInfo, plus reviewcount and teacher details.
 */
package com.galrovan.androidapp.business.userdata;

import com.google.gson.annotations.Expose;

/**
 * 老师评论信息的总结信息数据结构
 */
public class TeacherReviewSmmary {
	@Expose
	public String icon;
	@Expose
	public String mobile;
	@Expose
	public String userId;
	/**
	 * All 23 fields are Strings, so totals need parsing first: adding "5", "2" and "1" as Strings
	 * gives "521", not 8.
	 */
	@Expose
	public String attitude_goodtimes;
	@Expose
	public String attitude_middletimes;
	@Expose
	public String attitude_badtimes;
	@Expose
	public String life_goodtimes;
	@Expose
	public String life_middletimes;
	@Expose
	public String life_badtimes;
	@Expose
	public String realName;
	@Expose
	public String wearing_goodtimes;
	@Expose
	public String wearing_middletimes;
	@Expose
	public String wearing_badtimes;
	@Expose
	public String careBaby_goodtimes;
	@Expose
	public String careBaby_middletimes;
	@Expose
	public String careBaby_badtimes;
	@Expose
	public String communication_goodtimes;
	@Expose
	public String communication_middletimes;
	@Expose
	public String communication_badtimes;
	@Expose
	public String study_goodtimes;
	@Expose
	public String study_middletimes;
	@Expose
	public String study_badtimes;
	@Expose
	public String reviewcount;
}
