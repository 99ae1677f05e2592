/*
 * Lets the user change their password. The three fields are checked locally first. If they pass, a
 * RequestModifyMyPassword is sent on a RequestServerThread with this activity as the listener.
 * onRequestResult only hands the finished request to requestResultHandler. That handler is created
 * with the activity, so the toast and finish run on the main thread. On success the screen closes;
 * otherwise it stays open with an error toast.
 */
package com.galrovan.androidapp.ui.comm;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.galrovan.androidapp.R;
import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.business.serveragent.RequestListener;
import com.galrovan.androidapp.business.serveragent.RequestServerThread;
import com.galrovan.androidapp.business.serveragent.datas.RequestBase;
import com.galrovan.androidapp.business.serveragent.datas.RequestModifyMyPassword;
import com.galrovan.androidapp.database.DBModel;

/**
 * 
 *         修改密码
 */
public class SettingChangePassword extends Activity implements RequestListener{

	/**
	 * The fields are filled in initView; checkParams and doChangePassword read them only after a
	 * click, so they are set by then.
	 */
	private EditText editOiginalPassword;
	private EditText editNewPassword;
	private EditText editReNewPassword;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_change_password_acitvity);
		initView();
	}
	
	private void initView() {
		ImageButton btnBack = (ImageButton)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		Button btnConfirm = (Button)findViewById(R.id.btnConfirm);
		btnConfirm.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				doChangePassword();
			}
			
		});
		
		editOiginalPassword = (EditText)findViewById(R.id.editOiginalPassword);
		editNewPassword = (EditText)findViewById(R.id.editNewPassword);
		editReNewPassword = (EditText)findViewById(R.id.editReNewPassword);
	}
	
	private void doChangePassword()
	{
		// checkParams shows its own toast on failure, so nothing more happens here when it returns
		// false.
		if(checkParams()){
			// The token and school id come from the stored user config and the local database; the
			// timestamp is the current time in milliseconds.
			String token = App.getUsersConfig().userToken;
			String timestamp = String.valueOf(System.currentTimeMillis());
			String schoolId = String.valueOf(DBModel.fetchSchool().schoolId);
			// Only the old and new passwords are sent; the repeated entry serves just the local
			// match check.
			String oldPassword = editOiginalPassword.getText().toString();
			String password = editNewPassword.getText().toString();
			
			RequestModifyMyPassword request = new RequestModifyMyPassword(token, timestamp, schoolId, 
					oldPassword, password);
			RequestServerThread task = new RequestServerThread(request, null, this);
			task.start();
		}
	}

	/**
	 * Checks run in a fixed order, and each one is guarded by result, so only the first failure
	 * shows a toast. For example, an empty new password together with a mismatched repeat shows
	 * only the empty-new-password message. The match check compares the exact strings, with no
	 * trimming.
	 */
	private boolean checkParams()
	{
		boolean result = true;
		
		if(editOiginalPassword.length() == 0){
			result = false;
			Toast.makeText(this, "请输入原始密码", Toast.LENGTH_LONG).show();
		}
		if(result && editNewPassword.length() == 0){
			result = false;
			Toast.makeText(this, "请输入新密码", Toast.LENGTH_LONG).show();
		}
		if(result && editReNewPassword.length() == 0){
			result = false;
			Toast.makeText(this, "请再次输入新密码", Toast.LENGTH_LONG).show();
		}
		if(result && !editNewPassword.getText().toString().equals(editReNewPassword.getText().toString())){
			result = false;
			Toast.makeText(this, "新密码不符,请重新输入", Toast.LENGTH_LONG).show();
		}
		
		return result;
		
	}
	
	/**
	 * Success needs all three: msg.obj is present, its request name equals
	 * RequestModifyMyPassword's simple name, and its responseCode is 0. Anything else, including a
	 * null obj, is a failure.
	 */
	private Handler requestResultHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			boolean success = false;
			if (msg.obj != null) {
				RequestBase request = (RequestBase) msg.obj;
				if (request != null && request.getRequestName().equals(RequestModifyMyPassword.class.getSimpleName())) {
					if (request.responseCode == 0) {
						success = true;
					}
				}
			}

			if (success) {
				Toast.makeText(SettingChangePassword.this, "修改密码成功", Toast.LENGTH_LONG).show();
				// Closing returns the user to the settings screen once the change is confirmed.
				finish();
			} 
			else {
				// The server's message (e.g. a wrong old password) when there is one.
				RequestBase request = (RequestBase) msg.obj;
				Toast.makeText(SettingChangePassword.this, request != null && request.responseMessage != null
						? request.responseMessage : "修改密码失败", Toast.LENGTH_LONG).show();
			}
		}
	};

	@Override
	public void onRequestResult(RequestBase request) 
	{
		// obtainMessage takes a Message from the shared pool and targets it at this handler.
		Message msg = requestResultHandler.obtainMessage();
		msg.obj = request;
		requestResultHandler.sendMessage(msg);
	}
	
	public void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	public void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}
}
