package com.galrovan.androidapp.ui.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.galrovan.androidapp.R;

/**
 * 载入中对话框: 一个转圈进度条和其下的状态文字。
 * Cancelable by default, so the back key reaches an OnCancelListener (UploadFileListActivity).
 */
public class LoadingDialog extends Dialog {

	private TextView statusText;
	private CharSequence pendingText;

	public LoadingDialog(Context context, int theme) {
		super(context, theme);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.loading_dialog);
		statusText = (TextView) findViewById(R.id.loading_dialog_text);
		if (pendingText != null) {
			statusText.setText(pendingText);
		}
	}

	/**
	 * 更新状态文字, 例如 "育儿知识载入中..."。 Text set before the dialog was first shown is kept
	 * for then.
	 */
	public void updateStatusText(String text) {
		pendingText = text;
		if (statusText != null) {
			statusText.setText(text);
		}
	}
}
