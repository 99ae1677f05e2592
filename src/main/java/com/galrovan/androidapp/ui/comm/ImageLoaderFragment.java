package com.galrovan.androidapp.ui.comm;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;

import com.galrovan.androidapp.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * 显示网络图片的 Fragment 基类: {@link #imageLoader} and {@link #options} are ready after
 * onCreate. Subclasses set {@link #imageStyle} (the corner radius in pixels, 0 for square
 * corners) before calling super.onCreate.
 */
public class ImageLoaderFragment extends Fragment {

	/** 图片显示样式 (圆角半径), 需在 super.onCreate 之前设置 */
	protected int imageStyle = 0;
	public ImageLoader imageLoader;
	public DisplayImageOptions options;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		imageLoader = obtainImageLoader(getActivity());
		options = buildOptions(imageStyle);
	}

	/** The shared loader, set up with a default configuration if nobody did before. */
	static ImageLoader obtainImageLoader(android.content.Context context) {
		ImageLoader loader = ImageLoader.getInstance();
		synchronized (ImageLoaderFragment.class) {
			if (!loader.isInited() && context != null) {
				loader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
			}
		}
		return loader;
	}

	/** Stub image while loading, cached in memory and on disc, corners rounded by radius. */
	static DisplayImageOptions buildOptions(int radius) {
		BitmapDisplayer displayer = radius > 0 ? new RoundedBitmapDisplayer(radius)
				: new SimpleBitmapDisplayer();
		return new DisplayImageOptions.Builder().showStubImage(R.drawable.icon)
				.showImageForEmptyUri(R.drawable.icon).showImageOnFail(R.drawable.icon)
				.cacheInMemory(true).cacheOnDisc(true).displayer(displayer).build();
	}

	/** Fades an image in the first time it is displayed; later displays show it at once. */
	public static class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

		static final List<String> displayedImages = Collections.synchronizedList(new LinkedList<String>());

		public AnimateFirstDisplayListener() {
		}

		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
			if (loadedImage != null && view instanceof ImageView) {
				boolean firstDisplay = !displayedImages.contains(imageUri);
				if (firstDisplay) {
					FadeInBitmapDisplayer.animate((ImageView) view, 500);
					displayedImages.add(imageUri);
				}
			}
		}
	}
}
