package com.galrovan.androidapp.ui.comm;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Toast;

import com.galrovan.androidapp.R;
import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.app.Cache;
import com.galrovan.androidapp.business.serveragent.RequestListener;
import com.galrovan.androidapp.business.serveragent.RequestServerThread;
import com.galrovan.androidapp.business.serveragent.datas.RequestBase;
import com.galrovan.androidapp.business.serveragent.datas.RequestQuerySchool;
import com.galrovan.androidapp.database.DBModel;

/**
 * 关于学校：承载 AboutFragment，向服务器查询学校信息，存入 Cache.schoolInfo 后通知 AboutFragment 重画。
 */
public class AboutActivity extends FragmentActivity implements RequestListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_activity);
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction().add(R.id.aboutContent, new AboutFragment()).commit();
		}
		RequestQuerySchool request = new RequestQuerySchool(App.getUsersConfig().userToken,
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
				Cache.schoolInfo = ((RequestQuerySchool) result).data;
				sendBroadcast(new Intent("INTENT_ACTION_LOAD_SCHOOL_INFO"));
			} else if (!isFinishing()) {
				Toast.makeText(AboutActivity.this, "获取学校信息失败" + (result == null ? "" : "：" + result.responseMessage),
						Toast.LENGTH_LONG).show();
			}
		}
	};
}
