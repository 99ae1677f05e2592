package com.galrovan.androidapp.database;

import android.content.Context;

import com.galrovan.androidapp.business.userdata.ChatMessage;
import com.galrovan.androidapp.business.userdata.ClassInfo;
import com.galrovan.androidapp.business.userdata.Info;
import com.galrovan.androidapp.business.userdata.SchoolInfo;
import com.galrovan.androidapp.business.userdata.UserInfo;
import com.galrovan.androidapp.database.dao.ActivityRegisterDao;
import com.galrovan.androidapp.database.dao.ClassInfoDao;
import com.galrovan.androidapp.database.dao.CourseDao;
import com.galrovan.androidapp.database.dao.FoodDao;
import com.galrovan.androidapp.database.dao.HasReadDao;
import com.galrovan.androidapp.database.dao.HomeworkDao;
import com.galrovan.androidapp.database.dao.InfoDao;
import com.galrovan.androidapp.database.dao.InfoReplyDao;
import com.galrovan.androidapp.database.dao.KnowledgeDao;
import com.galrovan.androidapp.database.dao.MessageDao;
import com.galrovan.androidapp.database.dao.SchoolInfoDao;
import com.galrovan.androidapp.database.dao.StoryDao;
import com.galrovan.androidapp.database.dao.StudentDailyReportDao;
import com.galrovan.androidapp.database.dao.StudentTrendDao;
import com.galrovan.androidapp.database.dao.UnreadDao;
import com.galrovan.androidapp.database.dao.UserInfoDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DBModel {
	private static boolean isInit = false;
	
	private static UnreadDao unreadDao;
	private static HasReadDao hasReadDao;
	
	private static UserInfoDao userInfoDao;
	private static SchoolInfoDao schoolInfoDao;
	private static ClassInfoDao classInfoDao;
	
	private static MessageDao messageDao;
	private static HomeworkDao homeworkDao;
	private static CourseDao courseDao;
	private static FoodDao foodDao;
	private static KnowledgeDao knowledgeDao;
	private static StoryDao storyDao;
	private static StudentTrendDao studentTrendDao;
	private static StudentDailyReportDao studentDailyReportDao;
	private static InfoDao infoDao;
	private static InfoReplyDao infoReplyDao;
	private static ActivityRegisterDao activityRegisterDao;
	
	public static void iniDbTable(Context context) {
		unreadDao = new UnreadDao(context);
		hasReadDao = new HasReadDao(context);
		
		userInfoDao = new UserInfoDao(context);
		schoolInfoDao = new SchoolInfoDao(context);
		classInfoDao = new ClassInfoDao(context);
		
		messageDao = new MessageDao(context);
		homeworkDao = new HomeworkDao(context);
		courseDao = new CourseDao(context);
		foodDao = new FoodDao(context);
		knowledgeDao = new KnowledgeDao(context);
		storyDao = new StoryDao(context);
		studentTrendDao = new StudentTrendDao(context);
		studentDailyReportDao = new StudentDailyReportDao(context);
		infoDao = new InfoDao(context);
		infoReplyDao = new InfoReplyDao(context);
		activityRegisterDao = new ActivityRegisterDao(context);
		
		isInit = true;
	}
	
	public static void clearDbTable() {
		isInit = false;
		
		unreadDao = null;
		hasReadDao = null;
		
		userInfoDao = null;
		schoolInfoDao = null;
		classInfoDao = null;
		
		messageDao = null;
		homeworkDao = null;
		courseDao = null;
		foodDao = null;
		knowledgeDao = null;
		storyDao = null;
		studentTrendDao = null;
		studentDailyReportDao = null;
		infoDao = null;
		infoReplyDao = null;
		activityRegisterDao = null;
	}
	
	/** HasRead表相关方法 */
	
	public static long setHasRead(int contentType, int infoId) {
		if (!isInit || isHasRead(contentType, infoId))
			return 0;
		
		return hasReadDao.insertInfoId(contentType, infoId);
	}

	public static long setHasRead(int contentType, List<Integer> infoIds) {
		if (!isInit)
			return 0;
		
		return hasReadDao.insertInfoIds(contentType, infoIds);
	}
	
	public static HashMap<Integer, Integer> fetchHashReadMap(int contentType) {
		if (!isInit)
			return new HashMap<Integer, Integer>();
		
		return hasReadDao.fetchTypeAll(contentType);
	}
	
	public static boolean isHasRead(int contentType, int infoId) {
		if (!isInit)
			return false;
		
		HashMap<Integer, Integer> hasReadMap = hasReadDao.fetchTypeAll(contentType);
		if (hasReadMap.containsKey(Integer.valueOf(infoId)))
			return true;
		
		return false;
	}

	/** UserInfo表相关方法 */
    
    public static long setUserInfo(UserInfo info) {
    	if (!isInit)
    		return 0;
    	
        return userInfoDao.insertUser(info);
    }
    
    public static long deleteUserInfo(int userId) {
    	if (!isInit)
    		return 0;
    	
    	return userInfoDao.deleteUserInfo(userId);
    }

    public static long setUserInfos(List<UserInfo> infos) {
    	if (!isInit)
    		return 0;
    	
        return userInfoDao.insertUsers(infos);
    }
    
	public static long removeContacts() {
		if (!isInit)
			return 0;

		return userInfoDao.removeContacts();
	}
	
	public static List<UserInfo> fetchClassStudents(int classId) {
		if (!isInit)
			return new ArrayList<UserInfo>();
		
		return userInfoDao.fetchClassStudents(classId);
	}
    
    public static int updateUserInfo(UserInfo info) {
    	if (!isInit)
    		return 0;
    	
        return userInfoDao.updateUserInfo(info);
    }

    public static UserInfo fetchUserInfo(int userId) {
    	if (!isInit)
    		return new UserInfo();
    	
        return userInfoDao.fetchUserInfo(userId);
    }
    
    public static List<UserInfo> fetchContacts() {
    	if (!isInit)
    		return new ArrayList<UserInfo>();
    	
        return userInfoDao.fetchContacts();
    }

    public static List<UserInfo> fetchTeachers() {
    	if (!isInit)
    		return new ArrayList<UserInfo>();
    	return userInfoDao.fetchTeachers();
    }
    
    /** SchoolInfo相关方法 */
    
    public static long setSchoolInfo(SchoolInfo info) {
    	if (!isInit)
            return 0;
        return schoolInfoDao.insertSchoolInfo(info);
    }
    
    /** ClassInfo相关方法 */
    
    public static long setClassInfo(ClassInfo info) {
    	if (!isInit)
            return 0;
    	
        return classInfoDao.insertClassInfo(info);
    }

    public static SchoolInfo fetchSchool() {
    	if (!isInit)
    		return new SchoolInfo();
    	
        return schoolInfoDao.fetchSchool();
    }
    
    public static List<ClassInfo> fetchClasses() {
    	if (!isInit)
    		return new ArrayList<ClassInfo>();
    	
        return classInfoDao.fetchClasses();
    }
    
    public static ClassInfo fetchClassInfo(int classId) {
    	if (!isInit)
    		return new ClassInfo();
    	
    	return classInfoDao.fetchClassInfo(classId);
    }
    
    public static long deleteUserClasses() {
    	if (!isInit)
    		return 0;
    	
    	return classInfoDao.deleteUserClasses();
    }
    
    /** Message 相关方法 */
    
    public static long saveMessage(ChatMessage msg) {
    	if (!isInit)
    		return 0;
    	
        return messageDao.insertMessage(msg);
    }
    
    public static List<ChatMessage> fetchMessages() {
    	if (!isInit)
    		return new ArrayList<ChatMessage>();
    	
        return messageDao.fetchMessages();
    }
    
    /** Info相关方法 */
    
    public static long saveInfos(List<Info> infos) {
    	if (!isInit)
    		return 0;
    	
    	return infoDao.insertInfos(infos);
    }
    
    public static String getLastUpdateTimeOfInfo(int infoType) {
    	if (!isInit)
    		return "";
    	
    	return infoDao.getLastUpdateTimeOfInfo(infoType);
    }
    
    /** 未读消息相关方法 */
	public static void increaseUnread(int pushType) {
	    if (!isInit)
	        return;
	    
		int unreadCount = fetchUnreadCount(pushType) + 1;

		setUnreadCount(pushType, unreadCount);
	}

	public static void clearUnread(int pushType) {
	    if (!isInit)
	        return;
	    
		setUnreadCount(pushType, 0);
	}

	private static long setUnreadCount(int pushType, int unreadCount) {
        if (!isInit)
            return 0;
        
		return unreadDao.setUnreadCount(pushType, unreadCount);
	}

	public static int fetchUnreadCount(int pushType) {
        if (!isInit)
            return 0;
        
		return unreadDao.fetchUnreadCount(pushType);
	}	
}
