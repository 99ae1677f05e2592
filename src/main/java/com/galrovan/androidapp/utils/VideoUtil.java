package com.galrovan.androidapp.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * 用系统播放器播放视频。
 */
public class VideoUtil {
	public static void startVideo(Context context, String url) {
		// A null context or a null or empty URL returns at once, and nothing is started.
		if (context == null || url == null || url.length() == 0)
			return;
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setDataAndType(Uri.parse(url), "video/*");
		// Starting an activity from a non-Activity context needs a new task, so the flag is added
		// only in that case.
		if (!(context instanceof android.app.Activity))
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, "没有可以播放视频的程序", Toast.LENGTH_SHORT).show();
		}
	}
}
