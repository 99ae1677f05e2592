/*
 * Gives each of the three sign-in states a code from 0 to 2 and a Chinese label, exposed through
 * read-only getters.
 */
package com.galrovan.androidapp.business.userdata.enums;

/**
 * 签到状态
 */
public enum SignStatus {
	idle(0, "未签到"), signin(1, "已签到"), signout(2, "已签退");

	private int code;
	private String desc;

	private SignStatus(int code, String desc) {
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
