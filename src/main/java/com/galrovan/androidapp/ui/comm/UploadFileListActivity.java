/*
 * Uploads the file paths passed in the launching intent one at a time and returns the server's
 * name for each as the activity result. onCreate reads the list and starts the first upload. Each
 * upload runs on a RequestServerThread, and its result comes back through onRequestResult, which
 * posts it to requestResultHandler. That handler records the returned name, advances index, and
 * either starts the next upload or closes the loading dialog and finishes. A second handler drives
 * the loading dialog through message codes, so the dialog calls run in queue order.
 */
package com.galrovan.androidapp.ui.comm;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.galrovan.androidapp.R;
import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.business.serveragent.RequestListener;
import com.galrovan.androidapp.business.serveragent.RequestServerThread;
import com.galrovan.androidapp.business.serveragent.datas.RequestBase;
import com.galrovan.androidapp.business.serveragent.datas.RequestUploadFile;
import com.galrovan.androidapp.ui.view.dialog.LoadingDialog;

import java.io.File;
import java.util.ArrayList;

/**
 * File management (for uploading each specified file)
 */
public class UploadFileListActivity extends Activity implements
		RequestListener {

	public static final String KEY_VIDEO_LIST = "KEY_VIDEO_LIST";

	public static final String KEY_RESULT_VIDEO_NAME_LIST = "KEY_RESULT_VIDEO_NAME_LIST";

	/**
	 * Paths from the launching intent. index points at the one being uploaded, and videoFileNames
	 * collects the returned names in the same order, because each upload starts only after the
	 * previous one succeeds.
	 */
	private ArrayList<String> videoList = null;

	private int index;

	private ArrayList<String> videoFileNames = new ArrayList<String>();

	private static final int LOADING_SHOW = 0;
	private static final int LOADING_UPDATE = 1;
	private static final int LOADING_CLOSE = 2;

	private LoadingDialog loading;

	/**
	 * Messages are handled in send order, so the SHOW sent for the first upload runs before its
	 * UPDATE, and the UPDATE then finds the dialog showing.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			if (loading != null) {

				switch (msg.what) {
				case LOADING_SHOW:
					if (!isFinishing() && !loading.isShowing()) {
						loading.show();
					}
					break;
				case LOADING_UPDATE:
					if (!isFinishing() && loading.isShowing()) {
						if (msg.obj != null) {
							loading.updateStatusText((String) msg.obj);
						}
					}
					break;
				case LOADING_CLOSE:
					// Also while finishing: the last upload's close comes right after finish().
					if (loading.isShowing()) {
						loading.dismiss();
					}
					break;
				default:
					break;
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		videoList = getIntent().getStringArrayListExtra(KEY_VIDEO_LIST);
		// A missing or empty list finishes at once, with no result set and no dialog created.
		if (videoList != null && videoList.size() > 0) {
			loading = new LoadingDialog(UploadFileListActivity.this,
					R.style.LoadingDialogStyle);
			// Cancelling the dialog finishes the activity without setting a result.
			loading.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					loading.dismiss();
					UploadFileListActivity.this.finish();
				}
			});
			index = 0;
			doUploadFile(videoList.get(index));
		} else {
			finish();
		}
	}

	private void doUploadFile(String url) {
		// Only the first upload shows the dialog; later ones reuse it and just refresh the status
		// text.
		if (index == 0) {
			handler.sendEmptyMessage(LOADING_SHOW);
		}
		Message msg = handler.obtainMessage(LOADING_UPDATE, "文件上传中，请稍候...");
		handler.sendMessage(msg);

		String userToken = App.getUsersConfig().userToken;
		String timestamp = "" + System.currentTimeMillis();
		// Takes the text after the last dot, so "/sdcard/a.mp4" gives "mp4". With no dot,
		// lastIndexOf returns -1 and the whole path is used.
		String fileextend = url.substring(url.lastIndexOf(".") + 1);

		File file = new File(url);

		RequestUploadFile requestUploadFile = new RequestUploadFile(userToken,
				timestamp, fileextend);

		Thread requestThread = new RequestServerThread(requestUploadFile, file,
				this);
		requestThread.start();
	}

	private void doUploadFinished() {
		Intent data = new Intent();

		data.putExtra(KEY_RESULT_VIDEO_NAME_LIST, videoFileNames);

		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onRequestResult(RequestBase request) {
		// Hands the result, from whatever thread calls this, to requestResultHandler, so the list
		// and the dialog are only touched from that handler.
		Message msg = requestResultHandler.obtainMessage();
		msg.obj = request;
		requestResultHandler.sendMessage(msg);
	}

	private Handler requestResultHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);

			// A result that arrives after the dialog was cancelled starts no further upload.
			if (msg.obj != null && !isFinishing()) {
				RequestBase result = (RequestBase) msg.obj;
				if (result != null
						&& result.getRequestName().equals(
								RequestUploadFile.class.getSimpleName())) {
					// Zero means success, and data holds the server's name for the uploaded file.
					if (result.responseCode == 0) {
						RequestUploadFile requestUploadFile = (RequestUploadFile) result;
						videoFileNames.add(requestUploadFile.data);

						index++;

						// With three paths, the third success makes index 3, which ends the chain
						// and returns the collected names.
						if (index < videoList.size()) {
							doUploadFile(videoList.get(index));
						} else {
							handler.sendEmptyMessage(LOADING_CLOSE);
							doUploadFinished();
						}

					} else {
						// A failure shows a toast and starts no further upload, so the dialog
						// stays up until the user cancels it.
						Toast.makeText(UploadFileListActivity.this,
								"上传失败！" + result.responseMessage,
								Toast.LENGTH_LONG).show();
						Log.d("test", "上传失败！");
					}
				}
			}
		}
	};

}
