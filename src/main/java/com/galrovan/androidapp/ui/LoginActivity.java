/*
 * Login screen that reads the account and password, sends a RequestLogin on a RequestServerThread
 * and shows a loading dialog while it runs. The result comes back through onRequestResult and is
 * posted to the handler, which runs on the thread that built the activity. There the dialog is
 * dismissed and the outcome shown. On success App.login receives the result, the account is
 * remembered in AccountFile and GalroVanMain replaces this screen. Remembered accounts also fill
 * the account box's drop-down.
 */
package com.galrovan.androidapp.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.galrovan.androidapp.R;
import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.business.serveragent.RequestListener;
import com.galrovan.androidapp.business.serveragent.RequestServerThread;
import com.galrovan.androidapp.business.serveragent.datas.RequestBase;
import com.galrovan.androidapp.business.serveragent.datas.RequestLogin;
import com.galrovan.androidapp.business.userdata.UserInfo;
import com.galrovan.androidapp.ui.main.GalroVanMain;
import com.galrovan.androidapp.ui.view.dialog.LoadingDialog;
import com.galrovan.androidapp.utils.AccountFile;
import com.galrovan.androidapp.utils.AccountFile.AccountInfo;

import java.util.ArrayList;

/**
 * 登录：账号和密码。记住的账号（AccountFile）可从账号框的下拉中选出，并填好其密码。
 */
public class LoginActivity extends Activity implements RequestListener {

	private AutoCompleteTextView editAccount;
	private EditText editPassword;
	private LoadingDialog loading;
	/**
	 * Kept after initAccounts so the drop-down click can find the password of the chosen name;
	 * stays null when no accounts are stored.
	 */
	private ArrayList<AccountInfo> accounts;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);
		loading = new LoadingDialog(this, R.style.LoadingDialogStyle);
		editAccount = (AutoCompleteTextView) findViewById(R.id.editAccount);
		editPassword = (EditText) findViewById(R.id.editPassword);
		Button btnLogin = (Button) findViewById(R.id.btnLogin);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doLogin();
			}
		});
		// Runs after the views are found, because it fills both edit boxes and sets the adapter.
		initAccounts();
	}

	/**
	 * The last remembered account is filled in; picking another one from the drop-down fills its
	 * password.
	 */
	private void initAccounts() {
		// AccountFile cannot parse a missing or empty list; checkAccount tells.
		if (!AccountFile.checkAccount(this)) {
			return;
		}
		accounts = AccountFile.getAccountList(this, null);
		if (accounts == null || accounts.isEmpty()) {
			return;
		}
		ArrayList<String> names = new ArrayList<String>();
		for (AccountInfo info : accounts) {
			names.add(info.userAccount);
		}
		editAccount.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, names));
		// The drop-down opens after a single typed character.
		editAccount.setThreshold(1);
		editAccount.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String account = (String) parent.getItemAtPosition(position);
				// Every entry is checked, so if a name were stored twice the later entry's
				// password is the one left in the box.
				for (AccountInfo info : accounts) {
					if (info.userAccount.equals(account)) {
						editPassword.setText(info.userPassword);
					}
				}
			}
		});
		// The list's last entry pre-fills both fields.
		AccountInfo last = accounts.get(accounts.size() - 1);
		editAccount.setText(last.userAccount);
		editPassword.setText(last.userPassword);
	}

	private void doLogin() {
		// Only the account is trimmed; the password is sent exactly as typed, spaces included.
		String account = editAccount.getText().toString().trim();
		String password = editPassword.getText().toString();
		if (account.length() == 0) {
			Toast.makeText(this, "请输入账号", Toast.LENGTH_LONG).show();
			return;
		}
		if (password.length() == 0) {
			Toast.makeText(this, "请输入密码", Toast.LENGTH_LONG).show();
			return;
		}
		// A logout or kick-out left these set; RequestServerThread drops every request while
		// isLogout is true.
		App.isLogout = false;
		App.appUserKickout = false;
		if (!loading.isShowing()) {
			loading.show();
		}
		loading.updateStatusText("登录中...");
		// The third argument is the current time in milliseconds as text.
		RequestLogin request = new RequestLogin(account, password, String.valueOf(System.currentTimeMillis()));
		new RequestServerThread(request, null, this).start();
	}

	@Override
	public void onRequestResult(RequestBase requestBase) {
		// The result is handed to the handler rather than used here, so the dialog and toasts are
		// touched only on the thread that built the activity.
		Message msg = handler.obtainMessage();
		msg.obj = requestBase;
		handler.sendMessage(msg);
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A result arriving after the screen closed is dropped.
			if (isFinishing()) {
				return;
			}
			if (loading.isShowing()) {
				loading.dismiss();
			}
			// A null result is taken as no answer from the server.
			RequestBase result = (RequestBase) msg.obj;
			if (result == null) {
				Toast.makeText(LoginActivity.this, "登录失败，请检查网络", Toast.LENGTH_LONG).show();
			} else if (result.responseCode != 0 || ((RequestLogin) result).data == null
					|| ((RequestLogin) result).data.userinfo == null) {
				// The server's message, e.g. a wrong password.
				Toast.makeText(LoginActivity.this, result.responseMessage, Toast.LENGTH_LONG).show();
			} else {
				// The cast holds because the only request this screen sends is a RequestLogin.
				onLoginSuccess((RequestLogin) result);
			}
		}
	};

	private void onLoginSuccess(RequestLogin result) {
		App.login(result);
		// The account is saved only after a successful login, so a mistyped password is never
		// remembered.
		rememberAccount(result.data.userinfo);
		startActivity(new Intent(this, GalroVanMain.class));
		finish();
	}

	/**
	 * AccountFile keeps an existing entry unchanged, so the entry is removed first and saved again
	 * with the password just used; it also becomes the last one.
	 */
	private void rememberAccount(UserInfo user) {
		AccountInfo info = new AccountInfo();
		// The fields are read again from the edit boxes, the same ones doLogin sent.
		info.userAccount = editAccount.getText().toString().trim();
		info.userPassword = editPassword.getText().toString();
		info.userId = String.valueOf(user.userId);
		info.userName = user.realName;
		info.iconUrl = user.icon;
		// deleteAccount is called only when checkAccount reports a readable list, the same guard
		// initAccounts uses.
		if (AccountFile.checkAccount(this)) {
			AccountFile.deleteAccount(this, info.userAccount);
		}
		AccountFile.saveAccountInfo(this, info);
	}
}
