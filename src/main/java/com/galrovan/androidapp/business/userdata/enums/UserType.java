/*
 * Gives each of the four user kinds a code from 1 to 4 and a Chinese label; groupMamager is the
 * constant for code 4.
 */
package com.galrovan.androidapp.business.userdata.enums;

/**
 * 用户类型
 */
public enum UserType {
	student(1, "学生"), teacher(2, "老师"), headmaster(3, "园长"), groupMamager(4, "管理员");

	private int code;
	private String desc;

	private UserType(int code, String desc) {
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
