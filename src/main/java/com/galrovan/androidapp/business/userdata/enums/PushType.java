/*
 * Lists twelve push-message categories, codes 1 to 12, each with a Chinese label read through
 * getDesc. The setters change fields on the shared enum constants, so a change is seen by every
 * user of that constant for the life of the process.
 */
package com.galrovan.androidapp.business.userdata.enums;

public enum PushType {
  news(1, "新闻"), action(2, "活动"), notice(3, "通知"), homework(4, "作业"), food(
                  5, "食谱"), schedual(6, "课程表"),knowledge(7,"育儿知识"),story(8,"睡前故事"),
                  trend(9,"学生动态"),status(10,"今日状态"),checkinout(11,"签到信息"),
                  onlineMsg(12,"留言信息");

  private int code;
  private String desc;

  public String getDesc() {
    return desc;
  }

  public void setDesc(String desc) {
    this.desc = desc;
  }

  public int getCode() {
    return code;
  }

  public void setCode(int code) {
    this.code = code;
  }

  private PushType(int code, String desc) {
    this.code = code;
    this.desc = desc;
  }

}
