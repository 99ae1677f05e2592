/*
 * Builds the settings screen: onCreate inflates the layout, then initView wires each row to its
 * action. The password, feedback and about rows each open another activity. The clean row passes
 * the galroVan folder under external storage to DataCleanManager, refreshes the size label and
 * marks contacts expired. The switch shows and saves the reminder flag kept by App, and the
 * version row shows the version name and calls App's UpdateAgentFun on tap. onPause and onResume
 * report to MobclickAgent before calling the superclass.
 */
package com.galrovan.androidapp.ui.comm;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.galrovan.androidapp.R;
import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.ui.view.MySlipSwitch;
import com.galrovan.androidapp.utils.DataCleanManager;
import com.galrovan.androidapp.utils.FileSizeUtil;

import java.io.File;

/**
 * 
 *         设置界面/设置模块包含的页面(设置、修改密码)
 */
public class Setting extends ImageLoaderActivity {

	private MySlipSwitch slipswitch;
	private TextView version;
	private TextView fileSize;
	/**
	 * External storage root, read once in initView; the clean listener and the size label both
	 * build the galroVan path from it.
	 */
	private File sdcardRoot;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_activity);
		initView();
	}

	private void initView() {
		// 标题栏
		ImageButton btnBack = (ImageButton)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// 修改密码事件
		ViewGroup setting_changePassword = (ViewGroup)findViewById(R.id.setting_changePassword);
		setting_changePassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Setting.this,
						SettingChangePassword.class);
				startActivity(intent);
			}
		});

		// 清空本地缓存文件
		sdcardRoot = Environment.getExternalStorageDirectory();
		ViewGroup setting_clean = (ViewGroup)findViewById(R.id.setting_clean);
		setting_clean.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DataCleanManager.cleanCustomCache(sdcardRoot.getPath()
						+ File.separator + "galroVan");

				Toast.makeText(Setting.this, "缓存已清除", Toast.LENGTH_LONG).show();
				// fileSize is only assigned further down in initView, but this runs on a click
				// after initView has returned, so the field is set by then.
				fileSize.setText((FileSizeUtil.getAutoFileOrFilesSize(sdcardRoot
						.getPath() + File.separator + "galroVan/")));
				

				// 联系人列表过期
				App.setContactsExpired();
			}
		});

		// 缓存大小
		fileSize = (TextView)findViewById(R.id.fileSize);
		// The initial size label shows the folder size at the moment the screen is built; it is
		// refreshed again only after a clean.
		fileSize.setText(FileSizeUtil.getAutoFileOrFilesSize(sdcardRoot
				.getPath()
				+ File.separator + "galroVan/"));

		// 帮助/意见反馈
		ViewGroup settingFeedback = (ViewGroup)findViewById(R.id.settingFeedback);
		settingFeedback.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Setting.this,
						SettingFeedBack.class);
				startActivity(intent);
			}
		});

		// 关于我们
		ViewGroup settingAboutus = (ViewGroup)findViewById(R.id.settingAboutus);
		settingAboutus.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Setting.this,
						SettingAboutUs.class);
				startActivity(intent);
			}
		});

		// 新消息提醒开关
		slipswitch = (MySlipSwitch) findViewById(R.id.slipswitch);
		slipswitch.setImageResource(R.drawable.slipswitch_bg,
				R.drawable.slipswitch_bg, R.drawable.slipswitch_btn);
		// The switch starts from the state stored in App.
		slipswitch.setSwitchState(App.getRemindOnoff());
		slipswitch.setOnSwitchListener(new MySlipSwitch.OnSwitchListener() {
			@Override
			public void onSwitched(boolean isSwitchOn) {
				// The new state is saved to App first, then the switch drawing is updated to match
				// it.
				App.setRemindOnoff(isSwitchOn);
				slipswitch.updateSwitchState(isSwitchOn);
			}
		});

		// 版本更新
		version = (TextView)findViewById(R.id.version);
		version.setText(App.getInstance().getAppVersionName());
		// 版本更新点击事件
		ViewGroup settingVerUpdate = (ViewGroup)findViewById(R.id.settingVerUpdate);
		settingVerUpdate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes this activity as the context for the call, together with false.
				App.getInstance().UpdateAgentFun(Setting.this, false);
			}
		});
	}

	public void onPause() {
		// In both lifecycle hooks MobclickAgent is told before the superclass runs.
		MobclickAgent.onPause(this);
		super.onPause();
	}

	public void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}
}
