/*
 * Receives Baidu push service broadcasts and connectivity changes and passes them on. Custom push
 * messages are parsed as JSON into NotificationMsg and mapped by infoType to an app-wide broadcast
 * action, followed by a sound and, while the app is in the background, a status-bar notification.
 * Bind responses and network changes go to the static listener list, tag-list responses trigger
 * deletion of every listed tag, and notification clicks open CustomActivity. Listeners stay in the
 * static list until unregistPushMessageListener empties it.
 */
package com.galrovan.androidapp.baidupush;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;

import com.baidu.android.pushservice.PushManager;
import com.google.gson.annotations.Expose;
import com.galrovan.androidapp.R;
import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.business.userdata.ChatMessage;
import com.galrovan.androidapp.business.userdata.NotificationMsg;
import com.galrovan.androidapp.business.userdata.UserInfo;
import com.galrovan.androidapp.business.userdata.enums.PushType;
import com.galrovan.androidapp.network.NetUtil;

import java.util.ArrayList;
import java.util.List;

public class MessageReceiver extends BroadcastReceiver {
	/**
	 * Callbacks for registered listeners; within this receiver only onBind and onNetChange are
	 * invoked.
	 */
	public interface PushMessageListener{
		void onBind(String method,int errorCode,BindingData bindingData);
		void onNotify(String notifyTitle,String notifyMsg);
		void  onMessage(ChatMessage message);
		void onNewFriend(UserInfo userInfo);
		void onNetChange(boolean isNetworkConnected);
	}
	
	public static final int NOTIFY_ID=0;
	public static final String RESPONSE = "response";
	public static final String TAG = MessageReceiver.class.getSimpleName();
	public static int mNewNum = 0;
	/**
	 * Shared by every receiver instance; registration does not check for duplicates, so a listener
	 * added twice gets each event twice.
	 */
	public static ArrayList<PushMessageListener> pushMessageListeners=new ArrayList<MessageReceiver.PushMessageListener>();

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "onReceive"); 
		//收到穿过来的消息
		if (intent.getAction().equals("com.baidu.android.pushservice.action.MESSAGE")) {
			String message = intent.getExtras().getString("message_string");
			Log.d("test", "收到推送消息 ："+message);
			
			// Any exception from parsing, such as malformed JSON or a non-numeric infoType, is
			// logged and dropped so that onReceive returns normally.
			try{
				parseMessage(context,message);
			}catch(Exception e){
				Log.e("test", e.toString());
			}
		}
		//百度服务回应
		else if (intent.getAction().equals("com.baidu.android.pushservice.action.RECEIVE")) {
			Log.d(TAG, "ACTION_RECEIVE"); 
			// 处理绑定等方法的返回数据
			String method = intent.getStringExtra("method");
			// PushManager.startWork后的返回值
			int errorCode = intent.getIntExtra("error_msg",0);
			String content = new String(intent.getByteArrayExtra("content"));// 返回内容
			// A tag-list reply starts removal of all returned tags, but only when the call
			// reported error code 0.
			if ("method_listtags".equals(method)) {
				if (errorCode == 0 && content != null) {
					deleteTags(content);
				}
			}
			else if ("method_del_tags".equals(method) || "method_set_tags".equals(method)) {
			} else {
				Log.i(TAG, "绑定用户 = " + content);
				// Any method other than the tag methods is treated as a bind reply: a
				// service-unavailable text is only logged; otherwise the JSON is parsed and handed
				// to every listener with the method and error code.
				if(content.contains("Service not available")){
					Log.e(TAG, "绑定用户错误 = " + content);
				}else{
					BindingData bindingData = App.getInstance().getGson().fromJson(content, BindingData.class);
					for(int i=0;i<pushMessageListeners.size();i++){
						pushMessageListeners.get(i).onBind(method, errorCode, bindingData);
					}
				}
			}
		} 
		//通知被点击
		else if (intent.getAction().equals("com.baidu.android.pushservice.action.notification.CLICK")) {
			Intent activityIntent = new Intent();
			// A receiver context has no task of its own, so the new activity needs
			// FLAG_ACTIVITY_NEW_TASK; the push extras are copied so CustomActivity receives them.
			activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activityIntent.setClass(context, CustomActivity.class);
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				activityIntent.putExtras(bundle);
			}
			context.startActivity(activityIntent);
		}
		// 网络状态监控
		else if(intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)){
			// The connected state is read from NetUtil on each connectivity broadcast and given to
			// every listener.
			boolean isNetworkConnected=NetUtil.isNetConnected(context);
			for(int i=0;i<pushMessageListeners.size();i++){
				pushMessageListeners.get(i).onNetChange(isNetworkConnected);
			}
		}
	}

	/**
	 * Collects the group names from the tag-list reply and asks PushManager to delete them all; an
	 * empty list skips the call.
	 */
	private void deleteTags(String content) {
		TagListResult tagResult = App.getInstance().getGson().fromJson(content, TagListResult.class);
		List<String> tags = new ArrayList<String>();
		for(TagGroup tag:tagResult.response_params.groups){
			tags.add(tag.name);
		}
		if(tags.size()>0){
			PushManager.delTags(App.getInstance(), tags);
		}
	}
	/**
	 * Private Gson shapes for the tag-list reply, read as response_params.groups[].name.
	 */
	private class TagGroup{
		@Expose
		public String name;
	}
	private class TagParam{
		@Expose
		public ArrayList<TagGroup> groups;
	}
	private class TagListResult{
		@Expose
		public TagParam response_params;
	}
	public static void registPushMessageListener(PushMessageListener listener){
		pushMessageListeners.add(listener);
	}
	/**
	 * Removes every listener at once, not only the caller's.
	 */
	public static void unregistPushMessageListener(){
		pushMessageListeners.clear();
	}
	
	//处理消息,发送对应的广播
	private void parseMessage(Context context,String message){
		// 自定义内容的json串
		NotificationMsg notificationMsg=App.getInstance().getGson().fromJson(message, NotificationMsg.class);
		// A missing or empty infoType drops the message with no broadcast, sound or notification.
		if(notificationMsg.custom_content.infoType==null||notificationMsg.custom_content.infoType.length()<=0){
			return ;
		}
		
		// Integer.valueOf throws on non-numeric text, which onReceive catches; a code that matches
		// no PushType sends no menu broadcast but still plays the sound and may notify.
		int pushType=Integer.valueOf(notificationMsg.custom_content.infoType);
		Intent intent=null;
		Log.e("test3", "parseMessage pushType = "+pushType);
		if(pushType==PushType.news.getCode()){
			intent=new Intent("INTENT_ACTION_MENU_NOTIFICATION_NEWS");
		}else if(pushType==PushType.action.getCode()){
			intent=new Intent("INTENT_ACTION_MENU_NOTIFICATION_ACTION");
		}else if(pushType==PushType.notice.getCode()){
			intent=new Intent("INTENT_ACTION_MENU_NOTIFICATION_NOTICE");
		}else if(pushType==PushType.homework.getCode()){
			intent=new Intent("INTENT_ACTION_MENU_NOTIFICATION_HOMEWORK");
		}else if(pushType==PushType.food.getCode()){
			intent=new Intent("INTENT_ACTION_MENU_NOTIFICATION_FOOD");
		}else if(pushType==PushType.schedual.getCode()){
			intent=new Intent("INTENT_ACTION_MENU_NOTIFICATION_SCHEDUAL");
		}else if(pushType==PushType.knowledge.getCode()){
			intent=new Intent("INTENT_ACTION_MENU_NOTIFICATION_KNOWLEDGE");
		}else if(pushType==PushType.story.getCode()){
			intent=new Intent("INTENT_ACTION_MENU_NOTIFICATION_STORY");
		}else if(pushType==PushType.trend.getCode()){
			intent=new Intent("INTENT_ACTION_MENU_NOTIFICATION_TREND");
		}else if(pushType==PushType.status.getCode()){
			intent=new Intent("INTENT_ACTION_MENU_NOTIFICATION_STATUS");
		}else if(pushType==PushType.checkinout.getCode()){
			intent=new Intent("INTENT_ACTION_MENU_NOTIFICATION_CHECKINOUT");
		}else if(pushType==PushType.onlineMsg.getCode()){
			intent=new Intent("INTENT_ACTION_MENU_NOTIFICATION_ONLINEMSG");
		}
		if(intent!=null){
			context.sendBroadcast(intent);
		}
		//处理消息
		//广播通知
		if(pushType==PushType.onlineMsg.getCode()){
			//在线消息接收
			Intent onlineMsgIntent=new Intent("INTENT_ACTION_ONLINEMSG");
			// Online messages therefore send two broadcasts: the menu broadcast above and this
			// one.
			context.sendBroadcast(onlineMsgIntent);
		}
		//播放声音
		App.getInstance().playSound();
		
		//判断是否处于后台
		if(App.getInstance().isBackground()){
			//新消息提醒
			notify(notificationMsg.title,notificationMsg.description);
		}
	}
	/**
	 * Builds an auto-cancelling notification whose PendingIntent opens CustomActivity with the
	 * title and description as extras; the fixed ID 10000 makes each new notification replace the
	 * previous one, and FLAG_UPDATE_CURRENT replaces the extras of the earlier pending intent.
	 */
	private void notify(String notifyTitle,String notifyMsg){
		int ID=10000;
		App app=App.getInstance();
		NotificationManager notificationManager = (NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification();
		notification.icon = R.drawable.icon;
		notification.tickerText = notifyMsg;
		notification.when = System.currentTimeMillis();
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		Intent intent = new Intent(app, CustomActivity.class);
		intent.putExtra("title", notifyTitle);
		intent.putExtra("description", notifyMsg);
		PendingIntent pi = PendingIntent.getActivity(app, 0, intent,   
	            PendingIntent.FLAG_UPDATE_CURRENT);  
	    notification.setLatestEventInfo(app, "校讯通", notifyMsg, pi);
	    notificationManager.notify(ID, notification);
	}
	private void paraseContent(Context context, int errorCode, String content) {
	}

}
