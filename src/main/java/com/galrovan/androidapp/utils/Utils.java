/*
 * Stores login and device-binding flags and the push user and channel ids in one private
 * SharedPreferences file, with a getter and a setter for each key. Flags read as false and ids as
 * an empty string until written. Every setter commits synchronously, so the value is on disk when
 * the call returns.
 */
package com.galrovan.androidapp.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 保存在 SharedPreferences 里的登录、推送绑定标志和百度推送的 id。
 */
public class Utils {
	private static final String PREFS_NAME = "galrovan_settings";

	private static final String KEY_BIND = "bind_flag";						// 百度推送已绑定
	private static final String KEY_BINDING_DEVICE = "binding_device_flag";	// 服务器绑定设备成功
	private static final String KEY_LOGIN = "login_flag";					// 自动登录
	private static final String KEY_BAIDU_USER_ID = "baidu_user_id";
	private static final String KEY_BAIDU_CHANNEL_ID = "baidu_channel_id";

	/**
	 * Looked up on every call; the platform caches SharedPreferences per name within a process, so
	 * each call gets the same instance.
	 */
	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static boolean hasBind(Context context) {
		return prefs(context).getBoolean(KEY_BIND, false);
	}

	public static void setBind(Context context, boolean bound) {
		// commit blocks until the write completes, and its boolean result is not checked.
		prefs(context).edit().putBoolean(KEY_BIND, bound).commit();
	}

	public static boolean isBindingDevice(Context context) {
		return prefs(context).getBoolean(KEY_BINDING_DEVICE, false);
	}

	public static void setBingDevice(Context context, boolean bound) {
		prefs(context).edit().putBoolean(KEY_BINDING_DEVICE, bound).commit();
	}

	public static boolean isLogin(Context context) {
		return prefs(context).getBoolean(KEY_LOGIN, false);
	}

	public static void setLogin(Context context, boolean loggedIn) {
		prefs(context).edit().putBoolean(KEY_LOGIN, loggedIn).commit();
	}

	public static String getBaiduUserId(Context context) {
		return prefs(context).getString(KEY_BAIDU_USER_ID, "");
	}

	public static void setBaiduUserId(Context context, String userId) {
		prefs(context).edit().putString(KEY_BAIDU_USER_ID, userId).commit();
	}

	public static String getBaiduChannelId(Context context) {
		return prefs(context).getString(KEY_BAIDU_CHANNEL_ID, "");
	}

	public static void setBaiduChannelId(Context context, String channelId) {
		prefs(context).edit().putString(KEY_BAIDU_CHANNEL_ID, channelId).commit();
	}
}
