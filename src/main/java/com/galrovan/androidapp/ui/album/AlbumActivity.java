/*
 * Lets the user pick images from the device's media store. loadBuckets reads every image once into
 * per-folder buckets shown in a list; opening a bucket swaps the list for a grid of that bucket's
 * images. The selection and each item's isSelected flag live on the activity and the items, so
 * choices survive moving between folders, and the limit counts picks from all folders together.
 * openBucket decides which view is shown and where back goes. Both adapters read the same bucket
 * and item objects that toggle changes.
 */
package com.galrovan.androidapp.ui.album;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.galrovan.androidapp.R;
import com.galrovan.androidapp.ui.comm.ImageLoaderActivity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 相册多选: the device's images grouped by folder ({@link ImageBucket}s of {@link ImageItem}s);
 * a folder opens as a grid where images are checked, up to {@link #MAX_COUNT} in all. 完成 puts
 * the chosen absolute paths, in the order they were checked, into {@link Bimp#bmpUrls} and
 * returns RESULT_OK. Bimp.bmpUrls is emptied when the album opens.
 */
public class AlbumActivity extends ImageLoaderActivity {

	/**
	 * The limit applies to the whole selection across folders, not per folder.
	 */
	public static final int MAX_COUNT = 12;

	/**
	 * Filled once by loadBuckets in onCreate; the bucket adapter's positions index this list.
	 */
	private final List<ImageBucket> buckets = new ArrayList<ImageBucket>();
	/** Checked items, in the order they were checked. */
	private final List<ImageItem> selected = new ArrayList<ImageItem>();
	/**
	 * Null while the folder list is shown; back(), the grid click and ImageAdapter.getCount all
	 * rely on it.
	 */
	private ImageBucket openBucket;

	private ListView bucketList;
	private GridView imageGrid;
	private TextView title;
	private TextView okButton;
	private BucketAdapter bucketAdapter;
	private ImageAdapter imageAdapter;
	private DisplayImageOptions thumbOptions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album_activity);
		// Cleared on open, so a result left from an earlier pick is not returned if this pick is
		// cancelled.
		Bimp.bmpUrls.clear();
		// Thumbnails are cached in memory only, and a failed or pending load shows the app icon.
		thumbOptions = new DisplayImageOptions.Builder().showStubImage(R.drawable.icon)
				.showImageOnFail(R.drawable.icon).cacheInMemory(true).cacheOnDisc(false).build();

		title = (TextView) findViewById(R.id.album_title);
		okButton = (TextView) findViewById(R.id.album_ok);
		bucketList = (ListView) findViewById(R.id.album_bucket_list);
		imageGrid = (GridView) findViewById(R.id.album_image_grid);

		// Buckets must be loaded before the adapter is set, so the first layout already has its
		// rows.
		loadBuckets();
		bucketAdapter = new BucketAdapter();
		bucketList.setAdapter(bucketAdapter);
		bucketList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openBucket(buckets.get(position));
			}
		});
		imageAdapter = new ImageAdapter();
		imageGrid.setAdapter(imageAdapter);
		imageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The grid is visible only after openBucket sets the field, so it is non-null
				// here.
				toggle(openBucket.imageList.get(position));
			}
		});
		// With no readable images the list is hidden and the empty view shown instead.
		if (buckets.isEmpty()) {
			bucketList.setVisibility(View.GONE);
			findViewById(R.id.album_empty).setVisibility(View.VISIBLE);
		}

		findViewById(R.id.album_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				back();
			}
		});
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishWithSelection();
			}
		});
		// Sets the initial label "完成" before any pick.
		updateOkButton();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The hardware back key goes through back(), so inside a folder it returns to the folder
		// list instead of closing.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void back() {
		if (openBucket != null) {
			openBucket = null;
			imageGrid.setVisibility(View.GONE);
			bucketList.setVisibility(View.VISIBLE);
			title.setText("相册");
			// Redraws the folder list, which was not refreshed while it was hidden.
			bucketAdapter.notifyDataSetChanged();
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	private void openBucket(ImageBucket bucket) {
		openBucket = bucket;
		title.setText(bucket.bucketName);
		bucketList.setVisibility(View.GONE);
		imageGrid.setVisibility(View.VISIBLE);
		imageAdapter.notifyDataSetChanged();
	}

	/**
	 * Unchecking is always allowed; checking beyond MAX_COUNT is refused with a toast and nothing
	 * changes. For example, with 12 picked a 13th tap does nothing, and unchecking one leaves 11
	 * so another can be added.
	 */
	private void toggle(ImageItem item) {
		if (item.isSelected) {
			item.isSelected = false;
			selected.remove(item);
		} else {
			if (selected.size() >= MAX_COUNT) {
				Toast.makeText(this, "最多选择" + MAX_COUNT + "张图片", Toast.LENGTH_SHORT).show();
				return;
			}
			item.isSelected = true;
			selected.add(item);
		}
		imageAdapter.notifyDataSetChanged();
		updateOkButton();
	}

	private void updateOkButton() {
		// With 3 picked the label reads "完成(3)".
		okButton.setText(selected.isEmpty() ? "完成" : "完成(" + selected.size() + ")");
	}

	private void finishWithSelection() {
		if (selected.isEmpty()) {
			Toast.makeText(this, "请选择图片", Toast.LENGTH_SHORT).show();
			return;
		}
		// Paths are written in check order, which is the order of the selected list.
		Bimp.bmpUrls.clear();
		for (ImageItem item : selected) {
			Bimp.bmpUrls.add(item.imagePath);
		}
		// The Intent carries no data; the caller reads the paths from Bimp.bmpUrls.
		setResult(RESULT_OK, new Intent());
		finish();
	}

	/** Images of the media store grouped by folder, newest first. */
	private void loadBuckets() {
		// LinkedHashMap keeps folders in first-seen order; with rows sorted by DATE_ADDED
		// descending, the folder holding the newest image comes first and each folder's images
		// stay newest first.
		Map<String, ImageBucket> byName = new LinkedHashMap<String, ImageBucket>();
		Cursor cursor = null;
		try {
			cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
							MediaStore.Images.Media.BUCKET_DISPLAY_NAME },
					null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
			while (cursor != null && cursor.moveToNext()) {
				// Column indexes follow the projection order: 0 is _ID, 1 is DATA (the file path),
				// 2 is BUCKET_DISPLAY_NAME.
				String path = cursor.getString(1);
				// Rows whose file is missing on disk are skipped, so they appear in no folder or
				// count.
				if (path == null || !new File(path).exists()) {
					continue;
				}
				String name = cursor.getString(2);
				if (name == null) {
					// Without a bucket name the image is grouped by its parent directory's name.
					name = new File(path).getParentFile().getName();
				}
				ImageBucket bucket = byName.get(name);
				if (bucket == null) {
					bucket = new ImageBucket();
					bucket.bucketName = name;
					bucket.imageList = new ArrayList<ImageItem>();
					byName.put(name, bucket);
				}
				ImageItem item = new ImageItem();
				item.imageId = cursor.getString(0);
				item.imagePath = path;
				// The full image path doubles as the thumbnail; the loader scales it.
				item.thumbnailPath = path;
				bucket.imageList.add(item);
				// count tracks the list size and is what the folder row displays.
				bucket.count++;
			}
		} catch (Exception e) {
			// no media store here
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		// Folders are added only after the cursor loop, in the map's order, even when the query
		// failed part way.
		buckets.addAll(byName.values());
	}

	private void showThumb(ImageItem item, ImageView view) {
		String path = item.thumbnailPath != null ? item.thumbnailPath : item.imagePath;
		imageLoader.displayImage("file://" + path, view, thumbOptions);
	}

	private class BucketAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return buckets.size();
		}

		@Override
		public Object getItem(int position) {
			return buckets.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.album_bucket_item, parent, false);
			}
			ImageBucket bucket = buckets.get(position);
			((TextView) view.findViewById(R.id.album_bucket_item_name)).setText(bucket.bucketName);
			((TextView) view.findViewById(R.id.album_bucket_item_count)).setText(String.valueOf(bucket.count));
			// The first image, the newest in the folder, is the folder's cover; an empty folder
			// keeps whatever the reused view last showed.
			if (!bucket.imageList.isEmpty()) {
				showThumb(bucket.imageList.get(0), (ImageView) view.findViewById(R.id.album_bucket_item_image));
			}
			return view;
		}
	}

	private class ImageAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// With no folder open the grid has no items.
			return openBucket == null ? 0 : openBucket.imageList.size();
		}

		@Override
		public Object getItem(int position) {
			return openBucket.imageList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = getLayoutInflater().inflate(R.layout.album_image_item, parent, false);
			}
			ImageItem item = openBucket.imageList.get(position);
			showThumb(item, (ImageView) view.findViewById(R.id.album_image_item_image));
			((CheckBox) view.findViewById(R.id.album_image_item_check)).setChecked(item.isSelected);
			return view;
		}
	}
}
