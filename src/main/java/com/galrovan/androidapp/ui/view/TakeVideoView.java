package com.galrovan.androidapp.ui.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import com.galrovan.androidapp.R;
import com.galrovan.androidapp.ui.video.VideoChooseActivity;
import com.galrovan.androidapp.ui.video.VideoRecordActivity;

/**
 * 录制/选择视频的底部弹出框, in the style of {@link TakePhotoView} (wraps a PopupWindow).
 * <ul>
 * <li>录制视频: request code {@link #REQUEST_RECORD} (11); RESULT_OK carries the local file path
 * as String extra {@link VideoRecordActivity#KEY_RESULT_VIDEO_URL}.</li>
 * <li>选择视频: request code {@link #REQUEST_CHOOSE} (12); the chosen files are uploaded through
 * ui.comm.UploadFileListActivity and RESULT_OK carries the server names as
 * {@code KEY_RESULT_VIDEO_NAME_LIST}.</li>
 * </ul>
 * The popup stays up until the caller (or 取消) dismisses it.
 */
public class TakeVideoView {

	public static final int REQUEST_RECORD = 11;
	public static final int REQUEST_CHOOSE = 12;

	private final Activity activity;
	private final PopupWindow popup;

	public TakeVideoView(Activity activity) {
		this.activity = activity;
		View content = LayoutInflater.from(activity).inflate(R.layout.take_video_view, null);
		content.findViewById(R.id.take_video_view_record).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TakeVideoView.this.activity.startActivityForResult(
						new Intent(TakeVideoView.this.activity, VideoRecordActivity.class), REQUEST_RECORD);
			}
		});
		content.findViewById(R.id.take_video_view_choose).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				TakeVideoView.this.activity.startActivityForResult(
						new Intent(TakeVideoView.this.activity, VideoChooseActivity.class), REQUEST_CHOOSE);
			}
		});
		content.findViewById(R.id.take_video_view_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		popup = new PopupWindow(content, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popup.setBackgroundDrawable(new ColorDrawable(0x00000000));
		popup.setOutsideTouchable(true);
	}

	public void showAtLocation(View parent, int gravity, int x, int y) {
		popup.showAtLocation(parent, gravity, x, y);
	}

	public void dismiss() {
		if (popup.isShowing()) {
			popup.dismiss();
		}
	}
}
