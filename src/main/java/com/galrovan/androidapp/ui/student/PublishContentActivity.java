/*
 * Activity that only shows the activity_message_write layout, adding no behaviour beyond inflating
 * that screen.
 */
package com.galrovan.androidapp.ui.student;

import android.app.Activity;
import android.os.Bundle;

import com.galrovan.androidapp.R;

public class PublishContentActivity extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_write);
	}	
}
