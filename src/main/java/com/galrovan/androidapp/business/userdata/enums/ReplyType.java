/*
 * Pairs the two reply kinds with codes 1 and 2 and Chinese labels, read back through getCode and
 * getDesc.
 */
package com.galrovan.androidapp.business.userdata.enums;

/**
 * 学生动态回复类型
 */
public enum ReplyType {
	text(1, "评论"), goodHit(2, "点赞");

	private int code;
	private String desc;

	private ReplyType(int code, String desc) {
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
