/*
 * Holds app-wide, in-memory lists of news, chat messages and student trends, marking each item
 * read when its id appears in the read map that DBModel returns for its content type. The cache
 * methods merge fetched data into these static collections, and the get-unread methods count items
 * whose isRead is false. The clear-unread methods set those flags, pass the newly read ids to
 * DBModel.setHasRead and broadcast INTENT_ACTION_MENU_REFRESH. The static fields are shared
 * without any locking.
 */
package com.galrovan.androidapp.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;

import com.galrovan.androidapp.business.serveragent.datas.RequestQueryStudentTrendList.TrendListData;
import com.galrovan.androidapp.business.userdata.ChatMessage;
import com.galrovan.androidapp.business.userdata.Homework;
import com.galrovan.androidapp.business.userdata.Info;
import com.galrovan.androidapp.business.userdata.Knowledge;
import com.galrovan.androidapp.business.userdata.SchoolInfo;
import com.galrovan.androidapp.business.userdata.Story;
import com.galrovan.androidapp.business.userdata.enums.ContentType;
import com.galrovan.androidapp.database.DBModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressLint("UseSparseArrays")
public class Cache {
	public static HashMap<Integer,List<Info>> newsDatas=new HashMap<Integer, List<Info>>();
	public static HashMap<Integer,List<ChatMessage>> messageDatas=new HashMap<Integer, List<ChatMessage>>();
	public static List<TrendListData> studentTrendDatas=new ArrayList<TrendListData>();
	public static SchoolInfo schoolInfo=null;
	public static HashMap<String, List<Homework>> homeWorks=new HashMap<String, List<Homework>>();
	public static ArrayList<Knowledge> knowledgeList = new ArrayList<Knowledge>();
	public static ArrayList<Story> storyList = new ArrayList<Story>();
	
	public static void cacheNewsDatas(int newsType,List<Info> newsList){
		// Ids already recorded as read in the database are restored onto the incoming items before
		// they are merged.
		HashMap<Integer,Integer> hasReadMap=DBModel.fetchHashReadMap(ContentType.news.getCode());
		for (Info info : newsList) {
			if(hasReadMap.containsKey(info.infoId)){
				info.isRead=true;
			}
		}
		List<Info> data=newsDatas.get(newsType);
		// When a list for this type exists, only items whose infoId is not already in it are
		// appended; cached ids {1,2} plus incoming {2,3} give {1,2,3}, keeping the earlier item 2.
		if(data!=null){
			HashMap<Integer,Integer> map=new HashMap<Integer, Integer>();
			for (Info info : data) {
				map.put(info.infoId, info.infoId);
			}
			for (Info info : newsList) {
				if(!map.containsKey(info.infoId)){
					data.add(info);
				}
			}
		}else{
			// The caller's list object itself becomes the cached list, so later merges append into
			// that same list.
			newsDatas.put(newsType, newsList);
		}
	}
	public static int getUnreadNews(){
		int unRead=0;
		for (Map.Entry<Integer, List<Info>> item : newsDatas.entrySet()) {
			for (Info info : item.getValue()) {
				if(!info.isRead){
					unRead++;
				}
			}
		}
		return unRead;
	} 
	public static void clearUnreadNews(Context context,int newsType){
		List<Integer> ids=new ArrayList<Integer>();
		List<Info> newsList=newsDatas.get(newsType);
		// A type with no cached list does nothing: no database write and no broadcast.
		if(newsList!=null){
			for (Info info : newsList) {
				if(!info.isRead){
					info.isRead=true;
					ids.add(info.infoId);
				}
			}
			DBModel.setHasRead(ContentType.news.getCode(), ids);
			Intent intent=new Intent("INTENT_ACTION_MENU_REFRESH");
			context.sendBroadcast(intent);
		}
	}
	/**
	 * Groups messages into per-conversation lists keyed by the other party's id: incoming messages
	 * by the sender's userId, the current user's own messages by their targetId.
	 */
	public static void cacheMessageDatas(List<ChatMessage> messageList){
		HashMap<Integer,Integer> hasReadMap=DBModel.fetchHashReadMap(ContentType.message.getCode());
		
		//记录 当前用户本人 发布的消息
		List<ChatMessage> messageDatasSelf=new ArrayList<ChatMessage>();
		for (ChatMessage message : messageList) {
			//用户本人发的消息单独存储 先判断是不是当前用户
			if(message.userId==App.getUsersConfig().userId){
				//当前用户不判断是否已读
				message.setHashRead();
				messageDatasSelf.add(message);
				continue;
			}
			if(hasReadMap.containsKey(message.messageId)){
				message.setHashRead();
			}
			
			List<ChatMessage> userMsgList=messageDatas.get(message.userId);
			if(userMsgList==null){
				userMsgList=new ArrayList<ChatMessage>();
				messageDatas.put(message.userId, userMsgList);
			}
			userMsgList.add(message);
		}
		
		//将属于当前用户本人发送的消息 放入对应的消息列表内
		Iterator<ChatMessage> it=messageDatasSelf.iterator();
		// Own messages are added after all incoming ones, creating a list for a target who has not
		// yet sent anything; the sort below restores the order.
		while(it.hasNext()){
			ChatMessage msgSelf=it.next();
			//自己的消息 存放在 对接收消息的人的 列表中
			int receiverId=parseSelfMsgReveiver(msgSelf);
			if(messageDatas.containsKey(receiverId)){
				messageDatas.get(receiverId).add(msgSelf);
				it.remove();
				
			}else{//没有找到 对应的 消息数据 （可能是以前没有接收到过该用户的消息）
				List<ChatMessage> userMsgList=new ArrayList<ChatMessage>();
				messageDatas.put(receiverId, userMsgList);
				userMsgList.add(msgSelf);
				it.remove();
			}
		}

		// Every conversation list is re-sorted with App's comparator, not only the lists this call
		// touched.
		for (Map.Entry<Integer, List<ChatMessage>> item : messageDatas.entrySet()) {
			List<ChatMessage> userMessages=item.getValue();
			Collections.sort(userMessages, App.getComparator());
		}
	}
	
	
	public static void cacheUserMessageDatas(int userId,List<ChatMessage> messageList){
		
	}
	//解析自己发送出去的消息 对方的ID
	private static int parseSelfMsgReveiver(ChatMessage message){
		return message.targetId;
	}
	
	public static int getUnreadMsg(){
		int unRead=0;
		for (Map.Entry<Integer, List<ChatMessage>> item : messageDatas.entrySet()) {
			for (ChatMessage msg : item.getValue()) {
				if(!msg.isRead){
					unRead++;
				}
			}
		}
		return unRead;
	}
	/**
	 * userId is the conversation key, that is, the other party; a missing conversation skips both
	 * the database write and the broadcast.
	 */
	public static void clearUnreadMessage(Context context,int userId){
		List<ChatMessage> userMsgList=messageDatas.get(userId);
		if(userMsgList!=null){
			List<Integer> ids=new ArrayList<Integer>();
			for (ChatMessage message : userMsgList) {
				if(!message.isRead){
					message.isRead=true;
					ids.add(message.messageId);
				}
			}
			DBModel.setHasRead(ContentType.message.getCode(), ids);
			Intent intent=new Intent("INTENT_ACTION_MENU_REFRESH");
			context.sendBroadcast(intent);
		}
	}
	
	/**
	 * Trends are appended as given, with no check against infoIds already in the list.
	 */
	public static void cacheTrendDatas(List<TrendListData> trendDatas){
		HashMap<Integer,Integer> hasReadMap=DBModel.fetchHashReadMap(ContentType.trend.getCode());
		for (TrendListData trend : trendDatas) {
			if(hasReadMap.containsKey(trend.studentTrend.infoId)){
				trend.isRead=true;
			}
		}
		studentTrendDatas.addAll(trendDatas);
	}
	public static int getUnreadTrend(){
		int unRead=0;
		for (TrendListData trend : studentTrendDatas) {
			if(!trend.isRead){
				unRead++;
			}
		}
		return unRead;
	}
	/**
	 * Unlike the news and message variants, this always writes and broadcasts, even when nothing
	 * was unread and ids is empty.
	 */
	public static void clearUnreadTrend(Context context){
		List<Integer> ids=new ArrayList<Integer>();
		for (TrendListData trend : studentTrendDatas) {
			if(!trend.isRead){
				trend.isRead=true;
				ids.add(trend.studentTrend.infoId);
			}
		}
		DBModel.setHasRead(ContentType.trend.getCode(), ids);
		Intent intent=new Intent("INTENT_ACTION_MENU_REFRESH");
		context.sendBroadcast(intent);
	}
	
	/**
	 * Resets only news, messages and trends; schoolInfo, homeWorks, knowledgeList and storyList
	 * keep their contents.
	 */
	public static void clear(){
		newsDatas.clear();
		messageDatas.clear();
		studentTrendDatas.clear();
	}
}
