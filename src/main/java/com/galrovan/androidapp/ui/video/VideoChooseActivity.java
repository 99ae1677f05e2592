/*
 * Builds a checkable list of video files to upload. loadVideos fills videos once in onCreate,
 * first with the recorded files from VideoRecordActivity's directory and then with media-store
 * entries, skipping paths already listed. VideoAdapter renders that same list, and item taps flip
 * each entry's selected flag. The OK button collects the selected paths in list order and starts
 * UploadFileListActivity; only its RESULT_OK ends this activity, forwarding the returned Intent as
 * this activity's result.
 */
package com.galrovan.androidapp.ui.video;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galrovan.androidapp.R;
import com.galrovan.androidapp.ui.comm.UploadFileListActivity;
import com.galrovan.androidapp.utils.FileSizeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * 选择视频: lists the videos on the device (the media store, plus the recorded ones in
 * VideoRecordActivity.getVideoDir()), lets several be checked, and uploads them through
 * {@link UploadFileListActivity} (extra KEY_VIDEO_LIST). Its RESULT_OK, with
 * KEY_RESULT_VIDEO_NAME_LIST (the server names), is passed on as this activity's result.
 */
public class VideoChooseActivity extends Activity {

	/**
	 * Matches the upload's answer in onActivityResult.
	 */
	private static final int REQUEST_UPLOAD = 1;

	private final List<VideoFile> videos = new ArrayList<VideoFile>();
	private VideoAdapter adapter;

	private static class VideoFile {
		String path;
		String name;
		long size;
		boolean selected;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_choose_activity);

		loadVideos();
		ListView list = (ListView) findViewById(R.id.video_choose_list);
		adapter = new VideoAdapter();
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				VideoFile video = videos.get(position);
				// The model flag is the single state: notifyDataSetChanged redraws each checkbox
				// from selected, so the checkbox holds none of its own.
				video.selected = !video.selected;
				adapter.notifyDataSetChanged();
			}
		});
		// Checked once, since the list is not reloaded later; with no videos the empty hint
		// replaces the list.
		if (videos.isEmpty()) {
			list.setVisibility(View.GONE);
			findViewById(R.id.video_choose_empty).setVisibility(View.VISIBLE);
		}

		findViewById(R.id.video_choose_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
		findViewById(R.id.video_choose_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				upload();
			}
		});
	}

	private void upload() {
		ArrayList<String> paths = new ArrayList<String>();
		for (VideoFile video : videos) {
			if (video.selected) {
				paths.add(video.path);
			}
		}
		// Nothing checked: a toast and no upload.
		if (paths.isEmpty()) {
			Toast.makeText(this, "请选择视频", Toast.LENGTH_SHORT).show();
			return;
		}
		Intent intent = new Intent(this, UploadFileListActivity.class);
		intent.putStringArrayListExtra(UploadFileListActivity.KEY_VIDEO_LIST, paths);
		startActivityForResult(intent, REQUEST_UPLOAD);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled or failed upload keeps this list open, so the choice can be sent again.
		if (requestCode == REQUEST_UPLOAD && resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		}
	}

	private void loadVideos() {
		Set<String> seen = new HashSet<String>();
		// getVideoDir also creates the directory; listFiles gives null when it cannot be read,
		// which the next check covers.
		File[] recorded = VideoRecordActivity.getVideoDir().listFiles();
		if (recorded != null) {
			for (File f : recorded) {
				// Only non-empty regular files with a video extension count; the test is on the
				// name, not the content.
				if (f.isFile() && f.length() > 0 && isVideoName(f.getName())) {
					add(f.getAbsolutePath(), f.getName(), f.length(), seen);
				}
			}
		}
		Cursor cursor = null;
		try {
			// Newest first by DATE_ADDED; all recorded files still precede the media-store ones
			// because they were added first.
			cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME,
							MediaStore.Video.Media.SIZE },
					null, null, MediaStore.Video.Media.DATE_ADDED + " DESC");
			while (cursor != null && cursor.moveToNext()) {
				String path = cursor.getString(0);
				// Entries whose DATA path is null or whose file no longer exists are left out.
				if (path != null && new File(path).exists()) {
					// Columns 1 and 2 follow the projection order: DISPLAY_NAME, then SIZE.
					add(path, cursor.getString(1), cursor.getLong(2), seen);
				}
			}
		} catch (Exception e) {
			// no media store here
		} finally {
			// The cursor is closed on every path, including after a caught exception.
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	private void add(String path, String name, long size, Set<String> seen) {
		// seen.add returns false for a path already listed, so a recorded video the media store
		// also indexes appears once, with the name and size from the recorded-file pass.
		if (seen.add(path)) {
			VideoFile video = new VideoFile();
			video.path = path;
			// A null display name falls back to the last part of the path.
			video.name = name != null ? name : new File(path).getName();
			video.size = size;
			videos.add(video);
		}
	}

	private static boolean isVideoName(String name) {
		String n = name.toLowerCase(Locale.US);
		// Example: "Clip.MP4" lowercases to "clip.mp4" and matches; Locale.US keeps the
		// lowercasing the same whatever the device language.
		return n.endsWith(".mp4") || n.endsWith(".3gp") || n.endsWith(".mov") || n.endsWith(".avi");
	}

	private class VideoAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return videos.size();
		}

		@Override
		public Object getItem(int position) {
			return videos.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions serve as ids because the list is only ever appended to during loading.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused and every field is set again below, so no old values carry
			// over.
			View view = convertView;
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.video_choose_item, parent, false);
			}
			VideoFile video = videos.get(position);
			((TextView) view.findViewById(R.id.video_choose_item_name)).setText(video.name);
			((TextView) view.findViewById(R.id.video_choose_item_info)).setText(FileSizeUtil.formatFileSize(video.size));
			((CheckBox) view.findViewById(R.id.video_choose_item_check)).setChecked(video.selected);
			return view;
		}
	}
}
