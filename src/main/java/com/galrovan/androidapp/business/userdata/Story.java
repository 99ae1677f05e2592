/*
 * Plain Gson model with twelve String fields and no methods; under Gson's default naming, Hits
 * needs the exact key "Hits".
 */
package com.galrovan.androidapp.business.userdata;

import com.google.gson.annotations.Expose;

public class Story {
	@Expose
	public String isAccept;
	@Expose
	public String Hits;
	@Expose
	public String userId;
	@Expose
	public String addTime;
	@Expose
	public String audios;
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
	public String videos;
}
