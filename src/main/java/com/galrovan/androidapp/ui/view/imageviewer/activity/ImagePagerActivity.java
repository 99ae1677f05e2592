/*
 * Reads the image list from the intent, turns each entry into a URI the inherited imageLoader can
 * fetch, and pages through them in a HackyViewPager whose adapter inflates and loads one page per
 * image. The current position drives the "n/total" indicator, both when a page is selected and
 * once at start. It is saved in the instance state under the same key as the starting-index extra,
 * so a recreated activity returns to the same picture. Tapping a picture finishes the activity.
 */
package com.galrovan.androidapp.ui.view.imageviewer.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrovan.androidapp.R;
import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.ui.comm.ImageLoaderActivity;
import com.galrovan.androidapp.ui.view.imageviewer.activity.viewpagerindicator.HackyViewPager;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.File;

/**
 * 全屏看图: swipes through the String[] extra {@link #EXTRA_IMAGES} ("images"), starting at the
 * int extra {@link #EXTRA_IMAGE_INDEX} ("image_index", default 0). Entries are http URLs, server
 * paths ("/uploadfiles/..") or absolute local file paths. A tap on a picture closes the viewer.
 */
public class ImagePagerActivity extends ImageLoaderActivity {

	public static final String EXTRA_IMAGES = "images";
	public static final String EXTRA_IMAGE_INDEX = "image_index";

	private HackyViewPager pager;
	private TextView indicator;
	private String[] images;
	private DisplayImageOptions pagerOptions;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this comes before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_pager_activity);

		String[] extra = getIntent().getStringArrayExtra(EXTRA_IMAGES);
		// The extra is cloned so that rewriting entries into URIs leaves the intent's array
		// untouched; a missing extra becomes an empty list and the pager then has no pages.
		images = extra != null ? extra.clone() : new String[0];
		for (int i = 0; i < images.length; i++) {
			images[i] = toImageUri(images[i]);
		}
		int index = getIntent().getIntExtra(EXTRA_IMAGE_INDEX, 0);
		// After recreation the saved position wins, and the intent's index serves only as its
		// default.
		if (savedInstanceState != null) {
			index = savedInstanceState.getInt(EXTRA_IMAGE_INDEX, index);
		}
		// An out-of-range index falls back to the first page, e.g. index 5 with 3 images becomes
		// 0; with no images the index is 0 too.
		if (index < 0 || index >= images.length) {
			index = 0;
		}

		// resetViewBeforeLoading clears the previous picture from the page's ImageView, empty or
		// failed URIs show the app icon, and RGB_565 uses 2 bytes per pixel against 4 for
		// ARGB_8888, which matters for full-screen images.
		pagerOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.icon)
				.showImageOnFail(R.drawable.icon).resetViewBeforeLoading(true).cacheInMemory(true)
				.cacheOnDisc(true).imageScaleType(ImageScaleType.EXACTLY).bitmapConfig(Bitmap.Config.RGB_565)
				.build();

		indicator = (TextView) findViewById(R.id.image_pager_indicator);
		pager = (HackyViewPager) findViewById(R.id.image_pager);
		pager.setAdapter(new ImagePagerAdapter());
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				updateIndicator(position);
			}
		});
		pager.setCurrentItem(index);
		// For index 0 the pager is already on that page and may not report a selection, so the
		// indicator is set directly.
		updateIndicator(index);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate under the same key, where it overrides the intent's starting
		// index.
		outState.putInt(EXTRA_IMAGE_INDEX, pager.getCurrentItem());
	}

	private void updateIndicator(int position) {
		// The position is 0-based and the text 1-based, e.g. position 2 of 5 images reads "3/5".
		indicator.setText(images.length == 0 ? "" : (position + 1) + "/" + images.length);
	}

	/** http(s) and other URIs stay; a local file becomes file://; a server path a full URL. */
	private static String toImageUri(String image) {
		// Null, empty and anything that already has a scheme pass through unchanged, so http and
		// file URIs are never rewritten.
		if (image == null || image.length() == 0 || image.contains("://")) {
			return image;
		}
		// An absolute path counts as local only if the file exists; otherwise it is treated as a
		// server path such as "/uploadfiles/..".
		if (image.startsWith("/") && new File(image).exists()) {
			return "file://" + image;
		}
		// App.formatUrl takes an array, so the path goes in as a one-element array and element 0
		// is read back as the result.
		String[] one = { image };
		App.formatUrl(one);
		return one[0];
	}

	private class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return images.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Inflated with attachToRoot false and added explicitly below, so the returned object
			// is the page itself, which isViewFromObject compares by identity.
			View page = LayoutInflater.from(ImagePagerActivity.this).inflate(R.layout.image_pager_item,
					container, false);
			ImageView imageView = (ImageView) page.findViewById(R.id.image_pager_item_image);
			// The spinner shows while loading and is hidden on failure as well as success, so it
			// never stays over a picture or the fallback icon.
			final View loading = page.findViewById(R.id.image_pager_item_loading);
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			imageLoader.displayImage(images[position], imageView, pagerOptions,
					new SimpleImageLoadingListener() {
						@Override
						public void onLoadingStarted(String imageUri, View view) {
							loading.setVisibility(View.VISIBLE);
						}

						@Override
						public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
							loading.setVisibility(View.GONE);
						}

						@Override
						public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
							loading.setVisibility(View.GONE);
						}
					});
			container.addView(page);
			return page;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the page that instantiateItem added; pages are not reused.
			container.removeView((View) object);
		}
	}
}
