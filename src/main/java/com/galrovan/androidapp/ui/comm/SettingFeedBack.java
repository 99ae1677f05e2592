package com.galrovan.androidapp.ui.comm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.galrovan.androidapp.R;
import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.business.serveragent.RequestListener;
import com.galrovan.androidapp.business.serveragent.RequestServerThread;
import com.galrovan.androidapp.business.serveragent.datas.RequestBase;
import com.galrovan.androidapp.business.serveragent.datas.RequestPubSuggest;
import com.galrovan.androidapp.database.DBModel;

/**
 * 帮助/意见反馈：把输入的意见发给服务器，空的不发。
 */
public class SettingFeedBack extends Activity implements RequestListener {

	private EditText editContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_feedback_activity);
		editContent = (EditText) findViewById(R.id.editContent);
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.btnSubmit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doSubmit();
			}
		});
	}

	private void doSubmit() {
		String content = editContent.getText().toString().trim();
		if (content.length() == 0) {
			Toast.makeText(this, "请输入您的意见", Toast.LENGTH_LONG).show();
			return;
		}
		RequestPubSuggest request = new RequestPubSuggest(App.getUsersConfig().userToken,
				String.valueOf(System.currentTimeMillis()), String.valueOf(DBModel.fetchSchool().schoolId), content);
		new RequestServerThread(request, null, this).start();
	}

	@Override
	public void onRequestResult(RequestBase requestBase) {
		Message msg = handler.obtainMessage();
		msg.obj = requestBase;
		handler.sendMessage(msg);
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			RequestBase result = (RequestBase) msg.obj;
			if (result != null && result.responseCode == 0) {
				Toast.makeText(SettingFeedBack.this, "提交成功，谢谢您的意见", Toast.LENGTH_LONG).show();
				finish();
			} else {
				Toast.makeText(SettingFeedBack.this, "提交失败" + (result == null ? "" : "：" + result.responseMessage),
						Toast.LENGTH_LONG).show();
			}
		}
	};
}
