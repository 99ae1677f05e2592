/*
 * Plain Gson model with ten String fields and no methods; under Gson's default naming, Hits is
 * filled only from the exact key "Hits".
 */
package com.galrovan.androidapp.business.userdata;

import com.google.gson.annotations.Expose;

public class Knowledge {
	@Expose
	public String isAccept;
	@Expose
	public String Hits;
	@Expose
	public String addTime;
	@Expose
	public String content;
	@Expose
	public String infoId;
	@Expose
	public String pics;
	@Expose
	public String schoolId;
	@Expose
	public String title;
	@Expose
	public String updateTime;
	@Expose
	public String userId;
}
