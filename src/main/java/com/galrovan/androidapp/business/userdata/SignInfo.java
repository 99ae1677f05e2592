/*
 * Plain Gson model with five String fields, signin and signout among them, and no methods.
 */
package com.galrovan.androidapp.business.userdata;

import com.google.gson.annotations.Expose;

/**
 * 签到签退的模型定义
 * 
 */
public class SignInfo {
	@Expose
	public String studentId;
	@Expose
	public String signin;
	@Expose
	public String signout;
	@Expose
	public String signDate;
	@Expose
	public String reportId;
}
