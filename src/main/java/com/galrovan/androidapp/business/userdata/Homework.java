/*
 * Plain data holder read by Gson: twelve @Expose String fields and no methods, so numeric ids
 * arrive as text.
 */
package com.galrovan.androidapp.business.userdata;

import com.google.gson.annotations.Expose;

/**
 * 作业数据机构
 * 
 */

public class Homework {
	@Expose
	public String isAccept;
	@Expose
	public String addTime;
	@Expose
	public String classId;
	@Expose
	public String content;
	@Expose
	public String friendTime;
	@Expose
	public String homeworkId;
	@Expose
	public String pics;
	@Expose
	public String realName;
	@Expose
	public String schoolId;
	@Expose
	public String teacherId;
	@Expose
	public String tips;
	@Expose
	public String updateTime;

}
