/*
 * Gson model that wraps one nested ReviewInfo object together with the teacher's icon, name and
 * id.
 */
package com.galrovan.androidapp.business.userdata;

import com.google.gson.annotations.Expose;

/**
 * 老师上周评语
 * 
 */
public class TeacherReviewInfo {
	@Expose
	public String icon;
	@Expose
	public String teacherName;
	@Expose
	public String teacherId;
	@Expose
	public ReviewInfo reviewInfo;
}
