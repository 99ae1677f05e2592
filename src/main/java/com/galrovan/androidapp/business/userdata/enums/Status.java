/*
 * Gives each of the three ratings a code from 1 to 3 and a Chinese label, exposed through
 * read-only getters.
 */
package com.galrovan.androidapp.business.userdata.enums;

/**
 * 今日状态各项的取值, desc 即发给服务器的文字
 */
public enum Status {
	good(1, "好"), general(2, "一般"), bad(3, "差");

	private int code;
	private String desc;

	private Status(int code, String desc) {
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
