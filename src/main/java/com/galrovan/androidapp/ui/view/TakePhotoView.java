package com.galrovan.androidapp.ui.view;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.galrovan.androidapp.R;
import com.galrovan.androidapp.ui.album.AlbumActivity;

import java.io.File;

/**
 * 拍照/相册选择的底部弹出框. It wraps a PopupWindow (and is not one, so that
 * showAtLocation(findViewById(..), ..) has a single match).
 * <ul>
 * <li>拍照: ACTION_IMAGE_CAPTURE into {@link #getSavePictrueFile()}, request code
 * {@link #REQUEST_CAMERA} (1).</li>
 * <li>相册: request code {@link #REQUEST_ALBUM} (2). Single choice: the system picker, whose
 * result data.getData() is the image Uri. Multiple choice: the app's AlbumActivity, which fills
 * ui.album.Bimp.bmpUrls with absolute file paths and returns RESULT_OK.</li>
 * </ul>
 * Built with a support Fragment, it starts both through fragment.startActivityForResult, so the
 * results reach that fragment. The popup stays up until the caller (or 取消) dismisses it.
 */
public class TakePhotoView {

	public static final int REQUEST_CAMERA = 1;
	public static final int REQUEST_ALBUM = 2;

	private final Activity activity;
	private final Fragment fragment;
	private final PopupWindow popup;
	private boolean multipleChoice;
	private File savePictureFile;

	public TakePhotoView(Activity activity) {
		this(activity, null, false);
	}

	/**
	 * @param multipleChoice the initial album mode, as {@link #setMultipleChoice(boolean)}
	 */
	public TakePhotoView(Fragment fragment, boolean multipleChoice) {
		this(fragment.getActivity(), fragment, multipleChoice);
	}

	private TakePhotoView(Activity activity, Fragment fragment, boolean multipleChoice) {
		this.activity = activity;
		this.fragment = fragment;
		this.multipleChoice = multipleChoice;
		View content = LayoutInflater.from(activity).inflate(R.layout.take_photo_view, null);
		content.findViewById(R.id.take_photo_view_camera).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePhoto();
			}
		});
		content.findViewById(R.id.take_photo_view_album).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pickPhoto();
			}
		});
		content.findViewById(R.id.take_photo_view_cancel).setOnClickListener(new View.OnClickListener() {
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

	/** true: the album allows several photos, returned in Bimp.bmpUrls. */
	public void setMultipleChoice(boolean multipleChoice) {
		this.multipleChoice = multipleChoice;
	}

	public void showAtLocation(View parent, int gravity, int x, int y) {
		popup.showAtLocation(parent, gravity, x, y);
	}

	public void dismiss() {
		if (popup.isShowing()) {
			popup.dismiss();
		}
	}

	/** The file the camera writes to (never null). */
	public File getSavePictrueFile() {
		if (savePictureFile == null) {
			savePictureFile = newPictureFile();
		}
		return savePictureFile;
	}

	private static File newPictureFile() {
		File dir = new File(Environment.getExternalStorageDirectory() + "/galroVan/");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return new File(dir, "photo_" + System.currentTimeMillis() + ".jpg");
	}

	private void takePhoto() {
		savePictureFile = newPictureFile();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(savePictureFile));
		start(intent, REQUEST_CAMERA, "没有可用的相机");
	}

	private void pickPhoto() {
		Intent intent;
		if (multipleChoice) {
			intent = new Intent(activity, AlbumActivity.class);
		} else {
			intent = new Intent(Intent.ACTION_PICK);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		}
		start(intent, REQUEST_ALBUM, "没有可用的相册");
	}

	private void start(Intent intent, int requestCode, String failText) {
		try {
			if (fragment != null) {
				fragment.startActivityForResult(intent, requestCode);
			} else {
				activity.startActivityForResult(intent, requestCode);
			}
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, failText, Toast.LENGTH_SHORT).show();
		}
	}
}
