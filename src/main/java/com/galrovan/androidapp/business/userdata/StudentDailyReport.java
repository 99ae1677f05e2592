/*
 * Plain model read by Gson through its sixteen @Expose String fields; it is also Serializable, so
 * whole objects can pass through Java serialization.
 */
package com.galrovan.androidapp.business.userdata;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class StudentDailyReport  implements Serializable{
	/**
	 * Changing it breaks deserialization of copies written under the old value.
	 */
	private static final long serialVersionUID = 6208612553675045344L;
	public boolean isSelect;
	@Expose
	public String water;
	@Expose
	public String sleeping;
	@Expose
	public String emotion;
	@Expose
	public String signin;
	@Expose
	public String urinate;
	@Expose
	public String signout;
	@Expose
	public String reportId;
	@Expose
	public String studentId;
	@Expose
	public String teacherId;
	@Expose
	public String userId;
	@Expose
	public String eat;
	@Expose
	public String content;
	@Expose
	public String temperature;
	@Expose
	public String schoolId;
	@Expose
	public String addTime;
	@Expose
	public String updateTime;

}
