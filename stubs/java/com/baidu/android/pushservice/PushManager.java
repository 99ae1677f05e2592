/*
 * STAND-IN for an unserved library (a push service's client). The project's own small
 * implementation: no push server is reached. It binds this device with ids made on the device,
 * holds the tags it is given, and answers every call with the broadcast the app's
 * baidupush.MessageReceiver handles (action RECEIVE, extras method / error_msg / content).
 */
package com.baidu.android.pushservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

public class PushManager {

	private static final String PREFS = "push_service_stand_in";
	private static final String KEY_USER_ID = "user_id";
	private static final String KEY_CHANNEL_ID = "channel_id";
	private static final String KEY_TAGS = "tags";
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private static final Object lock = new Object();

	private PushManager() {
	}

	/**
	 * Binds this device. The answer is a RECEIVE broadcast with method "method_bind", error 0 and
	 * content {request_id, response_params:{appid, channel_id, user_id}}; the two ids are made
	 * once on this device and kept.
	 */
	public static void startWork(Context context, int loginType, String apiKey) {
		SharedPreferences sp = prefs(context);
		String userId;
		String channelId;
		synchronized (lock) {
			userId = sp.getString(KEY_USER_ID, null);
			channelId = sp.getString(KEY_CHANNEL_ID, null);
			if (userId == null || channelId == null) {
				Random random = new Random();
				userId = digits(random, 18);
				channelId = digits(random, 19);
				sp.edit().putString(KEY_USER_ID, userId).putString(KEY_CHANNEL_ID, channelId).commit();
			}
		}
		try {
			JSONObject params = new JSONObject();
			params.put("appid", apiKey == null ? "" : String.valueOf(Math.abs(apiKey.hashCode())));
			params.put("channel_id", channelId);
			params.put("user_id", userId);
			JSONObject content = new JSONObject();
			content.put("request_id", String.valueOf(System.currentTimeMillis()));
			content.put("response_params", params);
			answer(context, PushConstants.METHOD_BIND, content);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Adds the tags to those held; answers with method "method_set_tags". */
	public static void setTags(Context context, List<String> tags) {
		Set<String> held;
		synchronized (lock) {
			held = heldTags(context);
			if (tags != null) {
				held.addAll(tags);
			}
			saveTags(context, held);
		}
		answer(context, PushConstants.METHOD_SET_TAGS, tagDetails(tags));
	}

	/** Removes the tags from those held; answers with method "method_del_tags". */
	public static void delTags(Context context, List<String> tags) {
		synchronized (lock) {
			Set<String> held = heldTags(context);
			if (tags != null) {
				held.removeAll(tags);
			}
			saveTags(context, held);
		}
		answer(context, PushConstants.METHOD_DEL_TAGS, tagDetails(tags));
	}

	/**
	 * Answers with method "method_listtags" and content {response_params:{groups:[{name}]}} naming
	 * every tag held.
	 */
	public static void listTags(Context context) {
		Set<String> held;
		synchronized (lock) {
			held = heldTags(context);
		}
		try {
			JSONArray groups = new JSONArray();
			for (String tag : held) {
				groups.put(new JSONObject().put("name", tag));
			}
			JSONObject params = new JSONObject();
			params.put("groups", groups);
			answer(context, PushConstants.METHOD_LISTTAGS, new JSONObject().put("response_params", params));
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static JSONObject tagDetails(List<String> tags) {
		try {
			JSONArray details = new JSONArray();
			if (tags != null) {
				for (String tag : tags) {
					details.put(new JSONObject().put("tag", tag).put("result", 0));
				}
			}
			JSONObject params = new JSONObject();
			params.put("details", details);
			return new JSONObject().put("response_params", params);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void answer(Context context, String method, JSONObject content) {
		Intent intent = new Intent(PushConstants.ACTION_RECEIVE);
		// Explicit to this app, so a receiver declared in the manifest gets it on any version.
		intent.setPackage(context.getPackageName());
		intent.putExtra(PushConstants.EXTRA_METHOD, method);
		intent.putExtra(PushConstants.EXTRA_ERROR_CODE, 0);
		intent.putExtra(PushConstants.EXTRA_CONTENT, content.toString().getBytes(UTF8));
		context.sendBroadcast(intent);
	}

	private static SharedPreferences prefs(Context context) {
		return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static Set<String> heldTags(Context context) {
		Set<String> stored = prefs(context).getStringSet(KEY_TAGS, null);
		Set<String> copy = new TreeSet<String>();
		if (stored != null) {
			copy.addAll(stored);
		}
		return copy;
	}

	private static void saveTags(Context context, Set<String> tags) {
		prefs(context).edit().putStringSet(KEY_TAGS, new TreeSet<String>(tags)).commit();
	}

	private static String digits(Random random, int count) {
		StringBuilder sb = new StringBuilder();
		sb.append((char) ('1' + random.nextInt(9)));
		for (int i = 1; i < count; i++) {
			sb.append((char) ('0' + random.nextInt(10)));
		}
		return sb.toString();
	}
}
