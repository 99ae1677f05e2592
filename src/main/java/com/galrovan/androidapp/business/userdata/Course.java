/*
 * Plain Gson model of a course entry with nine String fields and no methods, so times compare as
 * text: "08:20:00" sorts before "09:25:00" only because both are zero-padded.
 */
package com.galrovan.androidapp.business.userdata;

import com.google.gson.annotations.Expose;

/**
 * 超级课程表数据结构 "Id":116, "courseDate":"20150327",
 * "courseInfo":"缺米粉营坳攀亩鄂降瓜染寞佳庭", "schoolId":"6", "classId":"12",
 * "addTime":"/Date(1432222501639)/", "updateTime":"/Date(1432222501639)/",
 * "startTime":"08:20:00", "endTime":"09:25:00", "courseId":"11"
 * 
 */
public class Course {
	@Expose
	public String courseId;
	@Expose
	public String courseDate;
	@Expose
	public String courseInfo;
	@Expose
	public String startTime;
	@Expose
	public String endTime;

	@Expose
	public String schoolId;
	@Expose
	public String classId;
	@Expose
	public String addTime;
	@Expose
	public String updateTime;

}
