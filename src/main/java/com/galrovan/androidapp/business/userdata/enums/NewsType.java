/*
 * Maps four news categories to codes 1 to 4 with Chinese labels; getDesc(int) returns the label
 * from its own literals, so getDesc(4) gives 作业 and any other code gives an empty string.
 */
package com.galrovan.androidapp.business.userdata.enums;

public enum NewsType {
  news(1, "新闻"), action(2, "活动"), notice(3, "通知"), homework(4, "作业");
  private int code;
  private String desc;

  private NewsType(int code, String desc) {
    this.code = code;
    this.desc = desc;
  }

  public static String getDesc(int type) {
    String Desc = "";
    if (type == 1) {
      Desc = "新闻";
    } else if (type == 2) {
      Desc = "活动";

    } else if (type == 3) {
      Desc = "通知";

    } else if (type == 4) {
      Desc = "作业";

    }
    return Desc;
  }

  public void setDesc(String desc) {
    this.desc = desc;
  }

  public int getCode() {
    return code;
  }

  /**
   * Changes the code on the single shared constant, so every use of that constant sees the new
   * value.
   */
  public void setCode(int code) {
    this.code = code;
  }

}
