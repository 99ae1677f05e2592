/*
 * STAND-IN for an unserved library (a push service's client). The project's own code: the names
 * below are the intent actions, extras and method names the app's MessageReceiver handles.
 */
package com.baidu.android.pushservice;

public final class PushConstants {
	/** Login kind for {@link PushManager#startWork(android.content.Context, int, String)}. */
	public static final int LOGIN_TYPE_API_KEY = 0;

	public static final String ACTION_RECEIVE = "com.baidu.android.pushservice.action.RECEIVE";

	public static final String EXTRA_METHOD = "method";
	public static final String EXTRA_ERROR_CODE = "error_msg";
	public static final String EXTRA_CONTENT = "content";

	public static final String METHOD_BIND = "method_bind";
	public static final String METHOD_SET_TAGS = "method_set_tags";
	public static final String METHOD_DEL_TAGS = "method_del_tags";
	public static final String METHOD_LISTTAGS = "method_listtags";

	private PushConstants() {
	}
}
