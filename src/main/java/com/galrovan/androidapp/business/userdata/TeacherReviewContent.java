/*
 * Plain Gson model with nine String fields and no methods, carrying student, class and teacher
 * ids; ReviewId keeps its capitalised key.
 */
package com.galrovan.androidapp.business.userdata;

import com.google.gson.annotations.Expose;

/**
 * 评论信息的数据结构
 * 
 */
public class TeacherReviewContent {
	@Expose
	public String icon;
	@Expose
	public String studentId;
	@Expose
	public String addTime;
	@Expose
	public String ReviewId;
	@Expose
	public String reviewContent;
	@Expose
	public String classId;
	@Expose
	public String className;
	@Expose
	public String studentName;
	@Expose
	public String teacherId;
}
