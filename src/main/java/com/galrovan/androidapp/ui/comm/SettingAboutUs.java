package com.galrovan.androidapp.ui.comm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.galrovan.androidapp.R;
import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.business.serveragent.RequestListener;
import com.galrovan.androidapp.business.serveragent.RequestServerThread;
import com.galrovan.androidapp.business.serveragent.datas.RequestBase;
import com.galrovan.androidapp.business.serveragent.datas.RequestQueryAboutUs;
import com.galrovan.androidapp.database.DBModel;

/**
 * 关于我们：显示服务器返回的介绍文字。
 */
public class SettingAboutUs extends Activity implements RequestListener {

	private TextView content;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_aboutus_activity);
		content = (TextView) findViewById(R.id.content);
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		RequestQueryAboutUs request = new RequestQueryAboutUs(App.getUsersConfig().userToken,
				String.valueOf(System.currentTimeMillis()), String.valueOf(DBModel.fetchSchool().schoolId));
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
				String text = ((RequestQueryAboutUs) result).data;
				// Text with markup is shown as HTML, plain text as it is.
				if (text != null && text.contains("<")) {
					content.setText(Html.fromHtml(text));
				} else {
					content.setText(text);
				}
			} else {
				Toast.makeText(SettingAboutUs.this, "获取信息失败" + (result == null ? "" : "：" + result.responseMessage),
						Toast.LENGTH_LONG).show();
			}
		}
	};
}
