package com.galrovan.androidapp.ui.comm;

import android.app.Activity;
import android.os.Bundle;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 显示网络图片的 Activity 基类, like {@link ImageLoaderFragment}: {@link #imageLoader} and
 * {@link #options} are public (MessageBubbleView reads them from its activity) and ready after
 * onCreate; set {@link #imageStyle} before calling super.onCreate.
 */
public class ImageLoaderActivity extends Activity {

	/** 图片显示样式 (圆角半径), 需在 super.onCreate 之前设置 */
	protected int imageStyle = 0;
	public ImageLoader imageLoader;
	public DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageLoader = ImageLoaderFragment.obtainImageLoader(this);
		options = ImageLoaderFragment.buildOptions(imageStyle);
	}

	/** The same listener as ImageLoaderFragment's, reachable here by its simple name. */
	public static class AnimateFirstDisplayListener extends ImageLoaderFragment.AnimateFirstDisplayListener {
		public AnimateFirstDisplayListener() {
		}
	}
}
