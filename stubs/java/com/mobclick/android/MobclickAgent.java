/*
 * STAND-IN for an unserved library (an analytics and app-update service). The project's own small
 * implementation: nothing is counted or sent, and the update check always answers that no update
 * is available.
 */
package com.mobclick.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MobclickAgent {

	/** Update status: a newer version exists (never answered by this stand-in). */
	public static final int UPDATE_STATUS_YES = 0;
	/** Update status: the app is up to date. */
	public static final int UPDATE_STATUS_NO = 1;

	/** Told the result of {@link MobclickAgent#update(Context)}. */
	public interface UpdateListener {
		void onUpdateReturned(int updateStatus);
	}

	private static volatile UpdateListener updateListener;

	private MobclickAgent() {
	}

	/** Session start of a screen: does nothing. */
	public static void onResume(Context context) {
	}

	/** Session end of a screen: does nothing. */
	public static void onPause(Context context) {
	}

	/** The listener for the next update checks; null for none. */
	public static void setUpdateListener(UpdateListener listener) {
		updateListener = listener;
	}

	/**
	 * Checks for a newer version. There is no update service, so the listener (if any) is told
	 * {@link #UPDATE_STATUS_NO} on the main thread.
	 */
	public static void update(Context context) {
		final UpdateListener listener = updateListener;
		if (listener == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onUpdateReturned(UPDATE_STATUS_NO);
			}
		});
	}
}
