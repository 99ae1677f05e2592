/*
 * Each constant pairs a numeric code from 0 to 5 with a Chinese label; both are fixed at
 * construction and read only through the getters.
 */
package com.galrovan.androidapp.business.userdata.enums;

/**
 * 本地已读记录的内容类型
 */
public enum ContentType {
	unknown(0, "未知"), news(1, "新闻"), message(2, "留言"), trend(3, "学生动态"), knowledge(4, "育儿知识"), story(5, "睡前故事");

	private int code;
	private String desc;

	private ContentType(int code, String desc) {
		this.code = code;
		this.desc = desc;
	}

	public int getCode() {
		return code;
	}

	public String getDesc() {
		return desc;
	}
}
