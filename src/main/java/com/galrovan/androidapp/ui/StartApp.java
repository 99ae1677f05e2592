package com.galrovan.androidapp.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.baidu.android.pushservice.PushConstants;
import com.baidu.android.pushservice.PushManager;
import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.baidupush.BindingData;
import com.galrovan.androidapp.baidupush.MessageReceiver;
import com.galrovan.androidapp.business.userdata.ChatMessage;
import com.galrovan.androidapp.business.userdata.UserInfo;
import com.galrovan.androidapp.ui.main.GalroVanMain;
import com.galrovan.androidapp.utils.Utils;

/**
 * 启动页：启动推送服务，然后把记住的已登录用户送到主界面，其他情况送到登录界面。没有界面，决定后即结束。
 */
public class StartApp extends Activity {

	private static final String PUSH_API_KEY = "galrovan";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startPush(getApplicationContext());

		// Logged in means the stored login flag is on and App still holds that user; either
		// missing sends the user to the login screen.
		boolean loggedIn = Utils.isLogin(this) && App.getUsersConfig() != null;
		startActivity(new Intent(this, loggedIn ? GalroVanMain.class : LoginActivity.class));
		finish();
	}

	/**
	 * Registers the one listener (logout removes every listener, so it is added again here) and
	 * starts the push service, whose bind answer reaches the listener.
	 */
	private static void startPush(Context context) {
		if (!MessageReceiver.pushMessageListeners.contains(PUSH_LISTENER)) {
			MessageReceiver.registPushMessageListener(PUSH_LISTENER);
		}
		PushManager.startWork(context, PushConstants.LOGIN_TYPE_API_KEY, PUSH_API_KEY);
	}

	private static final MessageReceiver.PushMessageListener PUSH_LISTENER = new MessageReceiver.PushMessageListener() {
		@Override
		public void onBind(String method, int errorCode, BindingData bindingData) {
			// Only a successful bind carrying both ids is kept; GalroVanMain sends them to the server.
			if (errorCode != 0 || bindingData == null || bindingData.response_params == null) {
				return;
			}
			Context context = App.getInstance();
			Utils.setBaiduUserId(context, bindingData.response_params.user_id);
			Utils.setBaiduChannelId(context, bindingData.response_params.channel_id);
			Utils.setBind(context, true);
		}

		@Override
		public void onNetChange(boolean isNetworkConnected) {
			if (isNetworkConnected) {
				App.getInstance().sendBroadcast(new Intent("INTENT_ACTION_NET_CONNECT"));
			}
		}

		@Override
		public void onNotify(String notifyTitle, String notifyMsg) {
		}

		@Override
		public void onMessage(ChatMessage message) {
		}

		@Override
		public void onNewFriend(UserInfo userInfo) {
		}
	};
}
