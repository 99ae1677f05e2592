/*
 * Plain Gson model with fifteen fields and no methods. infoId is the only int, so a non-numeric
 * infoId in JSON makes Gson fail, while counts such as hits and goodHits stay Strings.
 */
package com.galrovan.androidapp.business.userdata;

import com.google.gson.annotations.Expose;

public class StudentTrend {
	@Expose
	public String studentId;
	@Expose
	public String teacherId;
	@Expose
	public String isAccept;
	@Expose
	public String scope;
	@Expose
	public String hits;
	@Expose
	public String pics;
	@Expose
	public String goodHits;
	@Expose
	public String addTime;
	@Expose
	public String updateTime;
	@Expose
	public String replyCount;
	@Expose
	public String audios;
	@Expose
	public String videos;
	@Expose
	public int infoId;
	@Expose
	public String content;
	@Expose
	public String schoolId;
}
