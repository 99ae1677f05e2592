/*
 * Shows a dialog with the message from KEY_ERROR_MESSAGE whose single button logs the user out.
 * Logging out clears the bind flag, the cache, the login and device flags, shuts the app down,
 * opens LoginActivity and then kills the whole process.
 */
package com.galrovan.androidapp.ui.comm;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.app.Cache;
import com.galrovan.androidapp.ui.LoginActivity;
import com.galrovan.androidapp.utils.Utils;

public class KickoutConfirmActivity extends Activity{
	public static final String KEY_ERROR_MESSAGE = "KEY_ERROR_MESSAGE";
	private AlertDialog.Builder comfirmDialog = null;
	private String message;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		message = getIntent().getStringExtra(KEY_ERROR_MESSAGE);
		comfirmDialog = new AlertDialog.Builder(this);
		comfirmDialog.setMessage(message);
		comfirmDialog.setPositiveButton("重新登陆", listenerOk);
		// Cannot be dismissed with back, so the re-login button is the only way out.
		comfirmDialog.setCancelable(false);
		comfirmDialog.show();
	}

	private DialogInterface.OnClickListener listenerOk = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int i) {
			dialog.dismiss();
			doUnbinding();
		}
	};

	private void doUnbinding(){
		Utils.setBind(KickoutConfirmActivity.this, false);
		clearUser();
	}
	
	private  void clearUser()
	{
		Cache.clear();
		App.isLogout = true;
		Utils.setLogin(KickoutConfirmActivity.this, false);		
		Utils.setBingDevice(KickoutConfirmActivity.this, false);	
		
		App.appShutDown();
		finish();
		Intent intent = new Intent(KickoutConfirmActivity.this,LoginActivity.class);
		startActivity(intent);
		// Ends the current process right after asking for LoginActivity, so nothing held in memory
		// survives the logout.
		android.os.Process.killProcess(android.os.Process.myPid());	
	}
}
