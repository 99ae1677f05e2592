/*
 * Turns a raw JSON reply from the server into the typed response object for the request that
 * produced it. parse first hands the text to parseError, which reads the shared responseCode and
 * responseMessage fields and, when a non-login reply says the session is gone, sets
 * App.appUserKickout and opens KickoutConfirmActivity. While that flag is set, parse returns null.
 * Otherwise the request name is matched against the simple name of each datas class, and Gson
 * fills the matched class from the same JSON; a name with no match gives null. saveToSDCard is a
 * separate helper that writes a string to a file on external storage.
 */
package com.galrovan.androidapp.business.serveragent;

import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.business.serveragent.datas.RequestBase;
import com.galrovan.androidapp.business.serveragent.datas.RequestBindDevice;
import com.galrovan.androidapp.business.serveragent.datas.RequestLogin;
import com.galrovan.androidapp.business.serveragent.datas.RequestModifyMyPassword;
import com.galrovan.androidapp.business.serveragent.datas.RequestModifyMyProfile;
import com.galrovan.androidapp.business.serveragent.datas.RequestParseError;
import com.galrovan.androidapp.business.serveragent.datas.RequestPubActivityRegister;
import com.galrovan.androidapp.business.serveragent.datas.RequestPubDailyReport;
import com.galrovan.androidapp.business.serveragent.datas.RequestPubHomework;
import com.galrovan.androidapp.business.serveragent.datas.RequestPubMessage;
import com.galrovan.androidapp.business.serveragent.datas.RequestPubNews;
import com.galrovan.androidapp.business.serveragent.datas.RequestPubNewsReply;
import com.galrovan.androidapp.business.serveragent.datas.RequestPubReviewContent;
import com.galrovan.androidapp.business.serveragent.datas.RequestPubSchoolEnroll;
import com.galrovan.androidapp.business.serveragent.datas.RequestPubSignInfo;
import com.galrovan.androidapp.business.serveragent.datas.RequestPubStudentTrend;
import com.galrovan.androidapp.business.serveragent.datas.RequestPubStudentTrendReply;
import com.galrovan.androidapp.business.serveragent.datas.RequestPubSuggest;
import com.galrovan.androidapp.business.serveragent.datas.RequestPubTeacherReview;
import com.galrovan.androidapp.business.serveragent.datas.RequestQueryAboutUs;
import com.galrovan.androidapp.business.serveragent.datas.RequestQueryClassContact;
import com.galrovan.androidapp.business.serveragent.datas.RequestQueryClasses;
import com.galrovan.androidapp.business.serveragent.datas.RequestQueryCourse;
import com.galrovan.androidapp.business.serveragent.datas.RequestQueryDailyReport;
import com.galrovan.androidapp.business.serveragent.datas.RequestQueryFoodbook;
import com.galrovan.androidapp.business.serveragent.datas.RequestQueryHomework;
import com.galrovan.androidapp.business.serveragent.datas.RequestQueryKnowledge;
import com.galrovan.androidapp.business.serveragent.datas.RequestQueryMessage;
import com.galrovan.androidapp.business.serveragent.datas.RequestQueryMyClasses;
import com.galrovan.androidapp.business.serveragent.datas.RequestQueryNewList;
import com.galrovan.androidapp.business.serveragent.datas.RequestQueryNewsReply;
import com.galrovan.androidapp.business.serveragent.datas.RequestQuerySchool;
import com.galrovan.androidapp.business.serveragent.datas.RequestQuerySchoolReviewContent;
import com.galrovan.androidapp.business.serveragent.datas.RequestQuerySchoolTeachers;
import com.galrovan.androidapp.business.serveragent.datas.RequestQuerySignInfo;
import com.galrovan.androidapp.business.serveragent.datas.RequestQueryStory;
import com.galrovan.androidapp.business.serveragent.datas.RequestQueryStudentToTeacherReviewContent;
import com.galrovan.androidapp.business.serveragent.datas.RequestQueryStudentTrendList;
import com.galrovan.androidapp.business.serveragent.datas.RequestQueryStudentTrendReply;
import com.galrovan.androidapp.business.serveragent.datas.RequestQueryTeacherReview;
import com.galrovan.androidapp.business.serveragent.datas.RequestQueryTeacherReviewContent;
import com.galrovan.androidapp.business.serveragent.datas.RequestQueryTeacherReviewSmmary;
import com.galrovan.androidapp.business.serveragent.datas.RequestQueryUserProfile;
import com.galrovan.androidapp.business.serveragent.datas.RequestShouldReviewTips;
import com.galrovan.androidapp.business.serveragent.datas.RequestSummaryTeacherReview;
import com.galrovan.androidapp.business.serveragent.datas.RequestUnbindDevice;
import com.galrovan.androidapp.business.serveragent.datas.RequestUploadFile;
import com.galrovan.androidapp.ui.comm.KickoutConfirmActivity;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Has no instance state: every member is static, and the mutable state it reads or changes lives
 * in App's static fields, with Gson taken from App.getInstance() on each call.
 */
public class ParseResponse {
	
 
	
	/**
	 * The same JSON text is parsed twice, once into RequestParseError for the shared error fields
	 * and once into the class chosen by requestName, so requestName must be the simple class name
	 * of a datas response type.
	 */
	public static RequestBase parse(String requestName,String jsonRequest)
	{
		// Stays null when the user is kicked out, when no branch matches requestName, or when Gson
		// yields null for the given text.
		RequestBase result = null;	// 返回的数据
		// Must run before the flag check below, so that a kickout reply seen in this very call is
		// caught and no typed object is built from it.
		parseError(requestName,jsonRequest);// 首先解析响应错误信息
		// The flag is static and is tested here whether this call or an earlier one set it, so
		// while it stays set every parse returns null and listeners receive null.
		if(App.appUserKickout)	// 如果用户被踢了
			return result;
		
		// 登录相关接口   Start
		if(requestName.equals(RequestLogin.class.getSimpleName()))// 登录接口
		{			
			// Each branch compares requestName with a class's simple name; for example,
			// RequestLogin.class gives the string RequestLogin. Renaming a datas class, or adding
			// one without a branch here, makes its replies come back null. Gson fills the matched
			// class by field name from the whole JSON.
			result = App.getInstance().getGson().fromJson(jsonRequest, RequestLogin.class);
		}
		else if(requestName.equals(RequestBindDevice.class.getSimpleName()))// 绑定设备
		{			
			result = App.getInstance().getGson().fromJson(jsonRequest, RequestBindDevice.class);
		}
		else if(requestName.equals(RequestUnbindDevice.class.getSimpleName()))// 解绑绑定设备
		{			
			result = App.getInstance().getGson().fromJson(jsonRequest, RequestUnbindDevice.class);
		}
		else if(requestName.equals(RequestQuerySchool.class.getSimpleName()))// 获取学校信息
		{			
			result = App.getInstance().getGson().fromJson(jsonRequest, RequestQuerySchool.class);
		}
		else if(requestName.equals(RequestQueryNewList.class.getSimpleName()))// 查询佳作分享
		{			
			result = App.getInstance().getGson().fromJson(jsonRequest, RequestQueryNewList.class);
		}
		else if(requestName.equals(RequestQueryClasses.class.getSimpleName()))// 查询学校所有班级信息
		{			
			result = App.getInstance().getGson().fromJson(jsonRequest, RequestQueryClasses.class);
		}
		else if(requestName.equals(RequestUploadFile.class.getSimpleName()))// 文件上传接口
		{			
			result = App.getInstance().getGson().fromJson(jsonRequest, RequestUploadFile.class);
		}
		else if(requestName.equals(RequestPubNews.class.getSimpleName()))// 发布动态图片信息接口
		{			
			result = App.getInstance().getGson().fromJson(jsonRequest, RequestPubNews.class);
		}
		else if(requestName.equals(RequestPubNewsReply.class.getSimpleName()))// 发表对动态信息回复
		{			
			result = App.getInstance().getGson().fromJson(jsonRequest, RequestPubNewsReply.class);
		}
		else if(requestName.equals(RequestQueryNewsReply.class.getSimpleName()))// 返回动态回复内容
		{			
			result = App.getInstance().getGson().fromJson(jsonRequest, RequestQueryNewsReply.class);
		}
		else if(requestName.equals(RequestQueryStudentTrendList.class.getSimpleName()))// 获取学生动态列表
		{			
			result = App.getInstance().getGson().fromJson(jsonRequest, RequestQueryStudentTrendList.class);
		}
		else if(requestName.equals(RequestPubStudentTrend.class.getSimpleName()))// 发表学生动态信息
		{			
			result = App.getInstance().getGson().fromJson(jsonRequest, RequestPubStudentTrend.class);
		}
		else if(requestName.equals(RequestPubStudentTrendReply.class.getSimpleName()))// 发表学生动态信息回复
		{			
			result = App.getInstance().getGson().fromJson(jsonRequest, RequestPubStudentTrendReply.class);
		}
		else if(requestName.equals(RequestQueryStudentTrendReply.class.getSimpleName()))// 读取学生动态信息回复
		{			
			result = App.getInstance().getGson().fromJson(jsonRequest, RequestQueryStudentTrendReply.class);
		}
		else if(requestName.equals(RequestQueryUserProfile.class.getSimpleName()))// 获取用户详细个人信息
		{			
			result = App.getInstance().getGson().fromJson(jsonRequest, RequestQueryUserProfile.class);
		}
		else if(requestName.equals(RequestQueryClassContact.class.getSimpleName()))// 获取班级班级通讯录
		{			
			result = App.getInstance().getGson().fromJson(jsonRequest, RequestQueryClassContact.class);
		}
		else if(requestName.equals(RequestQuerySchoolTeachers.class.getSimpleName()))// 获取幼儿园老师通讯录
		{			
			result = App.getInstance().getGson().fromJson(jsonRequest, RequestQuerySchoolTeachers.class);
		}
		else if(requestName.equals(RequestModifyMyProfile.class.getSimpleName()))// 修改个人信息
		{			
			result = App.getInstance().getGson().fromJson(jsonRequest, RequestModifyMyProfile.class);
		}
		else if(requestName.equals(RequestModifyMyPassword.class.getSimpleName()))// 修改个人登录密码
		{			
			result = App.getInstance().getGson().fromJson(jsonRequest, RequestModifyMyPassword.class);
		}
		else if(requestName.equals(RequestPubMessage.class.getSimpleName()))// 发送单聊和群聊消息广播
		{			
			result = App.getInstance().getGson().fromJson(jsonRequest, RequestPubMessage.class);
		}
		else if(requestName.equals(RequestQueryMessage.class.getSimpleName()))// 发送拉取群聊和单聊未读信息
		{			
			result = App.getInstance().getGson().fromJson(jsonRequest, RequestQueryMessage.class);
		}
		
		
		///////////////////// 通知相关的接口 ///////////////////////////
		else if(requestName.equals(RequestQueryCourse.class.getSimpleName()))// 获取课程表
		{			
			// The section comments group the branches only for reading, and order does not change
			// the outcome because every compared simple name is distinct.
			result = App.getInstance().getGson().fromJson(jsonRequest, RequestQueryCourse.class);
		}
		else if(requestName.equals(RequestQuerySignInfo.class.getSimpleName()))// 获取签到图片地址
		{			
			result = App.getInstance().getGson().fromJson(jsonRequest, RequestQuerySignInfo.class);
		}
		else if(requestName.equals(RequestQueryFoodbook.class.getSimpleName()))// 获取食谱
		{			
			result = App.getInstance().getGson().fromJson(jsonRequest, RequestQueryFoodbook.class);
		}
		else if(requestName.equals(RequestQueryHomework.class.getSimpleName()))// 返回老师布置的作业
		{			
			result = App.getInstance().getGson().fromJson(jsonRequest, RequestQueryHomework.class);
		}
		else if(requestName.equals(RequestQueryKnowledge.class.getSimpleName()))// 返回希望老师讲解的知识
		{			
			result = App.getInstance().getGson().fromJson(jsonRequest, RequestQueryKnowledge.class);
		}
		else if(requestName.equals(RequestQueryStory.class.getSimpleName()))// 返回故事分享列表
		{			
			result = App.getInstance().getGson().fromJson(jsonRequest, RequestQueryStory.class);
		}
		else if(requestName.equals(RequestPubSignInfo.class.getSimpleName()))// 发布签到图片
		{			
			result = App.getInstance().getGson().fromJson(jsonRequest, RequestPubSignInfo.class);
		}
		else if(requestName.equals(RequestPubHomework.class.getSimpleName()))// 发布作业通知
		{			
			result = App.getInstance().getGson().fromJson(jsonRequest, RequestPubHomework.class);
		}
		else if(requestName.equals(RequestPubDailyReport.class.getSimpleName()))// 发送课堂表现
		{			
			result = App.getInstance().getGson().fromJson(jsonRequest, RequestPubDailyReport.class);
		}
		else if(requestName.equals(RequestQueryDailyReport.class.getSimpleName()))// 拉取最新的课堂表现
		{			
			result = App.getInstance().getGson().fromJson(jsonRequest, RequestQueryDailyReport.class);
		}
		else if(requestName.equals(RequestPubActivityRegister.class.getSimpleName()))// 发布活动报名
		{			
			result = App.getInstance().getGson().fromJson(jsonRequest, RequestPubActivityRegister.class);
		}
		else if(requestName.equals(RequestPubSchoolEnroll.class.getSimpleName()))// 发布幼儿园报名
		{			
			result = App.getInstance().getGson().fromJson(jsonRequest, RequestPubSchoolEnroll.class);
		}
		// 个人中心拉取数据  Start
		else if(requestName.equals(RequestPubSuggest.class.getSimpleName()))// 发布意见反馈
		{			
			result = App.getInstance().getGson().fromJson(jsonRequest, RequestPubSuggest.class);
		}
		else if(requestName.equals(RequestQueryAboutUs.class.getSimpleName()))// 拉取关于我们
		{			
			result = App.getInstance().getGson().fromJson(jsonRequest, RequestQueryAboutUs.class);
		}
		else if(requestName.equals(RequestQueryMyClasses.class.getSimpleName()))// 返回用户任教班级信息
		{			
			result = App.getInstance().getGson().fromJson(jsonRequest, RequestQueryMyClasses.class);
		}
		else if(requestName.equals(RequestShouldReviewTips.class.getSimpleName()))// 获取本月需要点评的提醒
		{			
			result = App.getInstance().getGson().fromJson(jsonRequest, RequestShouldReviewTips.class);
		}
		else if(requestName.equals(RequestQueryTeacherReview.class.getSimpleName()))// 老师-校长查询点评界面
		{			
			result = App.getInstance().getGson().fromJson(jsonRequest, RequestQueryTeacherReview.class);
		}
		else if(requestName.equals(RequestPubTeacherReview.class.getSimpleName()))// 老师校长家长教研-点评
		{			
			result = App.getInstance().getGson().fromJson(jsonRequest, RequestPubTeacherReview.class);
		}
		else if(requestName.equals(RequestPubReviewContent.class.getSimpleName()))// 老师校长-家长教研-发表点评分数内容
		{			
			result = App.getInstance().getGson().fromJson(jsonRequest, RequestPubReviewContent.class);
		}
		else if(requestName.equals(RequestSummaryTeacherReview.class.getSimpleName()))// 老师校长家长教研-查询老师点评综合情况
		{			
			result = App.getInstance().getGson().fromJson(jsonRequest, RequestSummaryTeacherReview.class);
		}
		else if(requestName.equals(RequestQuerySchoolReviewContent.class.getSimpleName()))// 查询幼儿园点评枚举内容
		{			
			result = App.getInstance().getGson().fromJson(jsonRequest, RequestQuerySchoolReviewContent.class);
		}
		else if(requestName.equals(RequestQueryTeacherReviewContent.class.getSimpleName()))// 查询老师点评的枚举内容
		{			
			result = App.getInstance().getGson().fromJson(jsonRequest, RequestQueryTeacherReviewContent.class);
		}
		else if(requestName.equals(RequestQueryStudentToTeacherReviewContent.class.getSimpleName()))// 查询家长对老师点评的枚举内容
		{			
			result = App.getInstance().getGson().fromJson(jsonRequest, RequestQueryStudentToTeacherReviewContent.class);
		}
		else if(requestName.equals(RequestQueryTeacherReviewSmmary.class.getSimpleName()))// 校长-家长-点查询老师点评综合情况
		{			
			// A name matching none of the branches, including RequestParseError itself, falls
			// through and leaves result null.
			result = App.getInstance().getGson().fromJson(jsonRequest, RequestQueryTeacherReviewSmmary.class);
		}
		
		// The caller receives the base type and must cast it back to the class named by
		// requestName.
		return result;	
	}
	
	/**
	 * 解析错误信息
	 * 
	 * @param jsonRequest
	 */
	private static void parseError(String requestName,String jsonRequest) {		
		// Malformed JSON makes Gson throw here, before any typed parsing, and the exception
		// propagates out of parse to its caller.
		RequestParseError requestError = App.getInstance().getGson().fromJson(jsonRequest, RequestParseError.class);
		
		// Every test must hold. For example, a reply with code 1 whose message contains
		// KICKOUT_MSG triggers a kickout on RequestQuerySchool. The same reply to RequestLogin
		// does not, and neither does a reply with code 0.
		if(requestError!=null&&requestError.responseCode!=0&&!requestName.equals(RequestLogin.class.getSimpleName())&&requestError.responseMessage!=null&&requestError.responseMessage.contains(KICKOUT_MSG))	// 如果返回错误信息
		{
			Log.e("test3", "err message : "+requestError.responseMessage+" err code : "+requestError.responseCode);
			// Set before the activity starts so that parse drops this reply right after this
			// method returns; the flag is not checked on entry, so each matching reply starts the
			// activity again.
			App.appUserKickout = true;	// 踢出太久没有登录的用户
			
			// Built from the application context rather than from an activity, which is why the
			// NEW_TASK flag below is needed.
			Intent intent = new Intent(App.getInstance().getApplicationContext(),KickoutConfirmActivity.class);
			// The text travels under the key KEY_ERROR_MESSAGE, so the receiving activity must
			// read it with that exact key; the fixed prefix is followed by a newline and then the
			// server's own message.
			intent.putExtra("KEY_ERROR_MESSAGE", "调用接口出错啦!\n"+requestError.responseMessage);
			// Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a
			// non-activity context; without it, startActivity throws.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			App.getInstance().startActivity(intent);
		}
	}

	/**
	 * The text parseError searches for in responseMessage.
	 */
	private final static String KICKOUT_MSG = "用户未登录或超时";	// 踢出消息
	
	
	
	/**
	 * Writes inputText to filename in the root of external storage, replacing any existing file;
	 * it is independent of parse and returns nothing, so callers cannot tell whether the write
	 * succeeded.
	 */
	public static void saveToSDCard(String filename, String inputText)

	{

	// Every exception is caught below and ignored, including an I/O error, a file that cannot be
	// opened, or a null inputText.
	try

	{

	// filename is resolved against the external storage root, so a name containing separators
	// points into subfolders, which must already exist because nothing here creates them.
	File file = new File(Environment.getExternalStorageDirectory(), filename);
	// The result of delete is not checked, and opening the stream below truncates an existing file
	// anyway.
	if(file.exists())
		file.delete();

	FileOutputStream os = new FileOutputStream(file);

	// The inner finally closes the stream even when write throws, before the outer catch discards
	// the error.
	try {
	// getBytes() with no argument uses the platform default charset, which is UTF-8 on Android.
	os.write(inputText.getBytes());
	} finally {
	os.close();
	}

	} catch (Exception e)

	{

	}
	}
}
