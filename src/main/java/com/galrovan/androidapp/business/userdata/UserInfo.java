/*
 * Holds one user's profile as a serializable value object, and turns the part of it that the local
 * user table stores into ContentValues. Fields marked @Expose are the ones a Gson instance set up
 * to honor that annotation reads and writes. The rest (isDailyReport, LastChatMsgTime, classId,
 * firstLetter, signDate, isSelected, signStatus) stay local. makeContactValues writes each field
 * under a key taken from DBContent.UserInfoTable.Columns, so the map lines up with the table that
 * getCreateSQL builds.
 */
package com.galrovan.androidapp.business.userdata;

import android.content.ContentValues;

import com.google.gson.annotations.Expose;
import com.galrovan.androidapp.database.DBContent;

import java.io.Serializable;

public class UserInfo implements Serializable {
  /**
   * A fixed serialVersionUID keeps previously serialized instances readable after compatible field
   * changes; changing it makes old streams fail to deserialize with InvalidClassException.
   */
  private static final long serialVersionUID = -4734640449627114672L;

  @Expose
  public int userId;

  @Expose
  public int roleId;
  @Expose
  public String userToken;

  @Expose
  public String userName;
  @Expose
  public String userPass;
  @Expose
  public String updateUser;

  @Expose
  public int userType;
  @Expose
  public String nickName;
  @Expose
  public String telephone;
  @Expose
  public String mobile;
  @Expose
  public String realName;
  @Expose
  public String sex;
  @Expose
  public String birthday;
  @Expose
  public int age;
  @Expose
  public String email;
  @Expose
  public String company;
  @Expose
  public String position;
  @Expose
  public String postcode;
  @Expose
  public String address;
  @Expose
  public String qq;
  @Expose
  public String createUser;
  @Expose
  public String resume;
  @Expose
  public int loginStatus;
  @Expose
  public String icon;
  @Expose
  public String addTime;
  @Expose
  public String updateTime;
  @Expose
  public int isAccept;
  @Expose
  public String expireTime;

  public boolean isDailyReport;
  public String LastChatMsgTime;

  public int classId;
  public String firstLetter;

  public String signDate;
  public boolean isSelected;
  public int signStatus;//0为未签到，1为已签到

  @Expose
  public String content;

  /**
   * Builds one tbl_User row from friendInfo; a null argument throws NullPointerException on the
   * first field read. userToken is the only key left out when null, so in an update a missing
   * token keeps the stored one, while other null strings are written as SQL NULL. Int fields are
   * always written, so an unset age or classId stores 0. Fields without a column, such as
   * nickName, content and isSelected, are not included.
   */
  public static ContentValues makeContactValues(final UserInfo friendInfo) {
    ContentValues initialValues = new ContentValues();
    if(friendInfo.userToken!=null)
    {
      initialValues.put(DBContent.UserInfoTable.Columns.USERTOKEN, friendInfo.userToken);
    }

    initialValues.put(DBContent.UserInfoTable.Columns.USER_ID, friendInfo.userId);

    initialValues.put(DBContent.UserInfoTable.Columns.USER_NAME, friendInfo.userName);

    initialValues.put(DBContent.UserInfoTable.Columns.USER_PASSWORD,
                      friendInfo.userPass);

    initialValues.put(DBContent.UserInfoTable.Columns.USER_TYPE, friendInfo.userType);

    initialValues.put(DBContent.UserInfoTable.Columns.TELEPHONE,
                      friendInfo.telephone);

    initialValues.put(DBContent.UserInfoTable.Columns.MOBILE, friendInfo.mobile);

    initialValues.put(DBContent.UserInfoTable.Columns.ICON, friendInfo.icon);

    initialValues.put(DBContent.UserInfoTable.Columns.REALNAME,
                      friendInfo.realName);

    initialValues.put(DBContent.UserInfoTable.Columns.AGE, friendInfo.age);

    initialValues.put(DBContent.UserInfoTable.Columns.EMAIL, friendInfo.email);

    initialValues.put(DBContent.UserInfoTable.Columns.LOGIN_STATUS,
                      friendInfo.loginStatus);

    initialValues.put(DBContent.UserInfoTable.Columns.ADD_TIME,
                      friendInfo.addTime);

    initialValues.put(DBContent.UserInfoTable.Columns.UPDATE_TIME,
                      friendInfo.updateTime);

    initialValues.put(DBContent.UserInfoTable.Columns.ISACCETP,
                      friendInfo.isAccept);

    initialValues.put(DBContent.UserInfoTable.Columns.ROLEID,
                      friendInfo.roleId);


    initialValues.put(DBContent.UserInfoTable.Columns.CLASSID,
                      friendInfo.classId);

    initialValues.put(DBContent.UserInfoTable.Columns.SIGNSTATUS,
                      friendInfo.signStatus);

    initialValues.put(DBContent.UserInfoTable.Columns.SIGNDATE,
                      friendInfo.signDate);
    return initialValues;
  }
}
