/*
 * Plain Gson model with thirteen @Expose fields and no methods; ids and type codes are ints, while
 * times, names and contact details stay Strings.
 */
package com.galrovan.androidapp.business.userdata;

import com.google.gson.annotations.Expose;

public class InfoReply {

	@Expose
	public int IsAccept;
	@Expose
	public int userType;
	@Expose
	public String userName;
	@Expose
	public int replyId;
	@Expose
	public String realName;
	@Expose
	public int userId;// 自己评论则是自己的id，别人各自不同id
	@Expose
	public String addTime;
	@Expose
	public int infoId;
	@Expose
	public int replyType;// 1 是评论 2、是回复别人
	@Expose
	public String content;
	@Expose
	public String mobile;
	@Expose
	public String icon;
	@Expose
	public String updateTime;
}
