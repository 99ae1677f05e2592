/*
 * Records one video through an external camcorder activity and reports the resulting file path.
 * onCreate picks a new timestamped file in getVideoDir and launches ACTION_VIDEO_CAPTURE with it
 * as the output. If the activity is recreated, the saved path is restored and the capture is not
 * launched a second time. onActivityResult asks recordedPath for a usable file, which tries in
 * turn the chosen output file, a file Uri, the media store's DATA column, and finally copying the
 * returned content into the output file.
 */
package com.galrovan.androidapp.ui.video;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 录制视频: hands over to the system camcorder (ACTION_VIDEO_CAPTURE) with a file in
 * {@link #getVideoDir()}, and returns RESULT_OK with that file's absolute path as
 * {@link #KEY_RESULT_VIDEO_URL}; RESULT_CANCELED when nothing was recorded. Shows no screen of its
 * own.
 */
public class VideoRecordActivity extends Activity {

	public static final String KEY_RESULT_VIDEO_URL = "KEY_RESULT_VIDEO_URL";

	private static final int REQUEST_CAPTURE = 1;
	/**
	 * Bundle key for videoFile's path, so a recreated activity still knows where the camcorder was
	 * told to write.
	 */
	private static final String STATE_FILE = "video_file";
	/** 最长录制时间 (秒) */
	private static final int DURATION_LIMIT = 60;

	private File videoFile;

	/** Where recorded videos are kept: galroVan/video/ on external storage. */
	public static File getVideoDir() {
		// Built from the external storage root, so the path is the same on every call; the
		// directory is created here when missing.
		File dir = new File(Environment.getExternalStorageDirectory() + "/galroVan/video/");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Recreated while the camcorder is in front: keep the saved target and wait for
		// onActivityResult instead of starting a second capture.
		if (savedInstanceState != null && savedInstanceState.getString(STATE_FILE) != null) {
			videoFile = new File(savedInstanceState.getString(STATE_FILE));
			return;
		}
		// The name carries System.currentTimeMillis, so each launch gets a new file name.
		videoFile = new File(getVideoDir(), "video_" + System.currentTimeMillis() + ".mp4");
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(videoFile));
		// Quality 0 asks the camcorder for low quality.
		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 0);
		// The camcorder is asked to stop after 60 seconds.
		intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, DURATION_LIMIT);
		try {
			startActivityForResult(intent, REQUEST_CAPTURE);
		} catch (ActivityNotFoundException e) {
			Toast.makeText(this, "没有可用的摄像头", Toast.LENGTH_SHORT).show();
			// With no camcorder the caller gets RESULT_CANCELED at once.
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (videoFile != null) {
			outState.putString(STATE_FILE, videoFile.getAbsolutePath());
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode != REQUEST_CAPTURE) {
			return;
		}
		// Only a successful capture is searched for a file; any other result code goes straight to
		// the cancelled branch.
		String path = resultCode == RESULT_OK ? recordedPath(data) : null;
		if (path != null) {
			Intent result = new Intent();
			result.putExtra(KEY_RESULT_VIDEO_URL, path);
			setResult(RESULT_OK, result);
		} else {
			// The toast appears only when the camcorder reported success but no file could be
			// found; a plain cancel closes quietly.
			if (resultCode == RESULT_OK) {
				Toast.makeText(this, "视频保存失败", Toast.LENGTH_SHORT).show();
			}
			setResult(RESULT_CANCELED);
		}
		finish();
	}

	/** The recorded file: ours if the camcorder wrote it, else the one its result names. */
	private String recordedPath(Intent data) {
		// A non-empty output file wins; length is 0 for a missing file, so an unwritten target
		// falls through to the returned Uri.
		if (videoFile != null && videoFile.length() > 0) {
			return videoFile.getAbsolutePath();
		}
		Uri uri = data != null ? data.getData() : null;
		if (uri == null) {
			return null;
		}
		// A file Uri's path is returned as is, without checking that the file exists.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		// Content Uris are resolved through the DATA column first, and the path is used only if
		// that file exists.
		String path = queryPath(uri);
		if (path != null && new File(path).exists()) {
			return path;
		}
		return copyToVideoFile(uri);
	}

	private String queryPath(Uri uri) {
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(uri, new String[] { MediaStore.Video.Media.DATA }, null,
					null, null);
			if (cursor != null && cursor.moveToFirst()) {
				return cursor.getString(0);
			}
		} catch (Exception e) {
			// no such column or provider
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return null;
	}

	private String copyToVideoFile(Uri uri) {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = getContentResolver().openInputStream(uri);
			if (in == null) {
				return null;
			}
			out = new FileOutputStream(videoFile);
			byte[] buffer = new byte[8192];
			int n;
			// read returns -1 at end of stream; the > 0 test stops on that and also on a
			// zero-length read.
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			// The path is returned, and the finally block then closes both streams.
			return videoFile.getAbsolutePath();
		} catch (Exception e) {
			// Any failure to open, read or write gives null, which onActivityResult treats as no
			// file.
			return null;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
				// ignore
			}
		}
	}
}
