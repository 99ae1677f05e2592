/*
 * Starts the system crop activity with its output written to a new JPEG on external storage, and
 * decodes local or content images into bitmaps downsampled by powers of two. Both crop entry
 * points share newCropOutput and cropIntent and return the output Uri text at once, before the
 * crop has run. decode first reads only the image bounds, picks a sample size from them, then
 * decodes again with it.
 */
package com.galrovan.androidapp.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.util.Log;

import java.io.File;
import java.io.InputStream;

/**
 * 图片裁剪和解码。
 */
public class ImageUtils {
	private static final String TAG = "ImageUtils";

	/** 相机或裁剪后的图片的最大边长 */
	private static final int THUMB_MAX_SIDE = 640;
	/** 相册选取的图片的最大边长 */
	private static final int ALBUM_MAX_SIDE = 1024;

	/**
	 * 启动系统裁剪, 结果在 requestCode 的 onActivityResult 中返回;
	 * 返回裁剪输出文件的 Uri 文本(以 .jpg 结尾)。
	 */
	public static String cropImageWithUri(Activity activity, Uri uri, int requestCode,
			int outputX, int outputY) {
		// If no crop activity is found, the error is only logged, and no file ever appears at the
		// returned path.
		Uri output = newCropOutput();
		Intent intent = cropIntent(uri, output, outputX, outputY);
		try {
			activity.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "no crop activity", e);
		}
		return output.toString();
	}

	/** 同上, 结果返回给 Fragment */
	public static String cropImageWithUri(Fragment fragment, Uri uri, int requestCode,
			int outputX, int outputY) {
		Uri output = newCropOutput();
		Intent intent = cropIntent(uri, output, outputX, outputY);
		try {
			fragment.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			Log.e(TAG, "no crop activity", e);
		}
		return output.toString();
	}

	private static Uri newCropOutput() {
		File dir = new File(Environment.getExternalStorageDirectory() + "/galroVan/");
		if (!dir.exists())
			dir.mkdirs();
		// A time-stamped name gives each crop its own file.
		return Uri.fromFile(new File(dir, "crop_" + System.currentTimeMillis() + ".jpg"));
	}

	private static Intent cropIntent(Uri src, Uri output, int outputX, int outputY) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(src, "image/*");
		intent.putExtra("crop", "true");
		// The aspect ratio equals the output size, e.g. 200x200 gives a square crop box.
		intent.putExtra("aspectX", outputX);
		intent.putExtra("aspectY", outputY);
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("scale", true);
		// With return-data false and EXTRA_OUTPUT set, the cropper writes the file instead of
		// returning a bitmap inside the result intent.
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		return intent;
	}

	/** 解码拍照或裁剪后的图片为缩略图, 失败返回 null */
	public static Bitmap decodeImageFormLocalFile(Context context, Uri uri) {
		return decode(context, uri, THUMB_MAX_SIDE);
	}

	/** 解码相册选取的图片(路径可以没有 scheme), 失败返回 null */
	public static Bitmap decodeImageFormLocalFileNoCompress(Context context, Uri uri) {
		return decode(context, uri, ALBUM_MAX_SIDE);
	}

	private static Bitmap decode(Context context, Uri uri, int maxSide) {
		if (uri == null)
			return null;
		try {
			BitmapFactory.Options bounds = new BitmapFactory.Options();
			bounds.inJustDecodeBounds = true;
			// With inJustDecodeBounds only outWidth and outHeight are filled and no pixels are
			// decoded; input that is not an image leaves them non-positive, and null is returned.
			decodeStream(context, uri, bounds);
			if (bounds.outWidth <= 0 || bounds.outHeight <= 0)
				return null;

			int sample = 1;
			// Doubles until the longer side fits, e.g. 3000x2000 with maxSide 640: 3000/2 = 1500
			// and 3000/4 = 750 are too large, 3000/8 = 375 fits, so the sample is 8.
			while (Math.max(bounds.outWidth, bounds.outHeight) / sample > maxSide)
				sample *= 2;

			BitmapFactory.Options opts = new BitmapFactory.Options();
			opts.inSampleSize = sample;
			return decodeStream(context, uri, opts);
		} catch (Throwable e) {
			Log.e(TAG, "decode failed: " + uri, e);
			return null;
		}
	}

	private static Bitmap decodeStream(Context context, Uri uri, BitmapFactory.Options opts)
			throws Exception {
		String scheme = uri.getScheme();
		// content Uris are read through the ContentResolver; anything else, including a plain path
		// with no scheme, is read from uri.getPath().
		if ("content".equals(scheme)) {
			InputStream in = context.getContentResolver().openInputStream(uri);
			try {
				return BitmapFactory.decodeStream(in, null, opts);
			} finally {
				if (in != null)
					in.close();
			}
		}
		return BitmapFactory.decodeFile(uri.getPath(), opts);
	}
}
