/*
 * Plain Gson model with nineteen String fields and no methods, including numbered picture and text
 * slots from 1 to 4.
 */
package com.galrovan.androidapp.business.userdata;

import com.google.gson.annotations.Expose;

public class Food {
	@Expose
	public String isAccept;
	@Expose
	public String foodInfo;
	@Expose
	public String foodDate;
	/**
	 * Capitalised: under Gson's default naming, this field is filled only from the exact key "Id".
	 */
	@Expose
	public String Id;
	@Expose
	public String schoolId;
	@Expose
	public String pic1;
	@Expose
	public String pic2;
	@Expose
	public String pic3;
	@Expose
	public String pic4;
	@Expose
	public String foodInfo1;
	@Expose
	public String foodInfo2;
	@Expose
	public String foodInfo3;
	@Expose
	public String foodInfo4;

	@Expose
	public String addTime;
	@Expose
	public String updateTime;

	@Expose
	public String pic1All;
	@Expose
	public String pic2All;
	@Expose
	public String pic3All;
	@Expose
	public String pic4All;
}
