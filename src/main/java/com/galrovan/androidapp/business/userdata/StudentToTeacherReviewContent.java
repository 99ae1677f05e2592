/*
 * Plain Gson model with nine String fields and no methods, pairing a student's name and icon with
 * a teacher's; ReviewId needs its capitalised key under default naming.
 */
package com.galrovan.androidapp.business.userdata;

import com.google.gson.annotations.Expose;

/**
 * 评论信息的数据结构
 * 
 */
public class StudentToTeacherReviewContent {
	@Expose
	public String addTime;
	@Expose
	public String reviewContent;
	@Expose
	public String studentIcon;
	@Expose
	public String teacherName;
	@Expose
	public String ReviewId;
	@Expose
	public String studentId;
	@Expose
	public String studentName;
	@Expose
	public String teacherIcon;
	@Expose
	public String teacherId;
}
