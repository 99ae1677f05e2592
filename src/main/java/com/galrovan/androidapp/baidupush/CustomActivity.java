package com.galrovan.androidapp.baidupush;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galrovan.androidapp.ui.StartApp;

/**
 * 点击推送通知后打开：把应用带到前台。
 */
public class CustomActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Opened on top of the app's running screens, finishing uncovers them. As the root of a new
		// task the app was not running, so it starts as from the launcher.
		if (isTaskRoot()) {
			startActivity(new Intent(this, StartApp.class));
		}
		finish();
	}
}
