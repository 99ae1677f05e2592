/*
 * Shows the message from KEY_PROMPT_MESSAGE as a long toast, with a null message shown as empty
 * text, then closes itself two seconds later.
 */
package com.galrovan.androidapp.ui.comm;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

public class ExceptionPromptActivity extends Activity {
	public static final String KEY_PROMPT_MESSAGE = "KEY_PROMPT_MESSAGE";
	private String promptMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		promptMessage = getIntent().getStringExtra(KEY_PROMPT_MESSAGE);
		promptMessage = promptMessage == null ? "" : promptMessage;
		Toast.makeText(this, promptMessage, Toast.LENGTH_LONG).show();
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 2000);
	}
}
