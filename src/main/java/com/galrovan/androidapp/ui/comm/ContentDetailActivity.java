/*
 * Shows one story or knowledge item found in Cache by the id and type passed in the intent, with
 * title, picture and HTML content in a WebView. Stories also start background audio through
 * PlayMusicSevice and may offer a video button. A missing id or unknown type shows a toast and
 * closes the activity. The audio service is stopped in onDestroy.
 */
package com.galrovan.androidapp.ui.comm;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.galrovan.androidapp.R;
import com.galrovan.androidapp.app.ActivityStack;
import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.app.Cache;
import com.galrovan.androidapp.app.PlayMusicSevice;
import com.galrovan.androidapp.business.userdata.Knowledge;
import com.galrovan.androidapp.business.userdata.Story;
import com.galrovan.androidapp.business.userdata.enums.ContentType;
import com.galrovan.androidapp.utils.VideoUtil;

/**
 * 故事和常识
 */
public class ContentDetailActivity extends ImageLoaderActivity {
	/**
	 * Extra keys a caller sets: a string id and an int ContentType code.
	 */
	public static final String KEY_CONTENT_ID = "KEY_CONTENT_ID";
	public static final String KEY_CONTENT_TYPE = "KEY_CONTENT_TYPE";
	private String contentId;
	private int contentType;
	/**
	 * Stays null when the extras are invalid, which is why onDestroy checks it before stopping the
	 * service.
	 */
	private Intent playServiceIntent;

	private TextView titleText;
	private ImageView image;
	private WebView webView;
	private Button btnPlayVideo;
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	protected void onCreate(Bundle savedInstanceState) {
		imageStyle = 0;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.content_detail_activity);
		// Pushed here and popped in onDestroy, so both run for every instance.
		ActivityStack.push(this);
		contentType = getIntent().getIntExtra(KEY_CONTENT_TYPE,
				ContentType.unknown.getCode());
		contentId = getIntent().getStringExtra(KEY_CONTENT_ID);
		// A missing type extra yields ContentType.unknown, so both absent extras end here.
		if (contentType == ContentType.unknown.getCode() || contentId == null) {
			Toast.makeText(this, "参数错误！", Toast.LENGTH_LONG).show();
			finish();
		} else {
			playServiceIntent = new Intent(this, PlayMusicSevice.class);
			initView();
			loadData();
		}
	}

	protected void onDestroy() {
		if(playServiceIntent != null){
			stopService(playServiceIntent);
		}
		ActivityStack.pop(this);
		super.onDestroy();
	}

	private void initView() {
		ImageButton btnBack = (ImageButton) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		image = (ImageView) findViewById(R.id.pics);
		btnPlayVideo = (Button) findViewById(R.id.btnPlayVideo);
		titleText = (TextView) findViewById(R.id.titleText);
		webView = (WebView) findViewById(R.id.webView);
		webView.setBackgroundColor(getResources().getColor(
				R.color.backgroud_default));
	}

	/**
	 * Scans the cached list without stopping, so every entry whose id matches is rendered in turn.
	 * Knowledge entries pass no audio or video.
	 */
	private void loadData() {
		if (contentType == ContentType.story.getCode()) {
			if (Cache.storyList != null && Cache.storyList.size() > 0) {
				for (Story story : Cache.storyList) {
					if (story.infoId.equals(contentId)) {
						updateView(story.title, story.pics, story.content,
								story.audios, story.videos);
					}
				}
			}
		} else if (contentType == ContentType.knowledge.getCode()) {
			if (Cache.knowledgeList != null && Cache.knowledgeList.size() > 0) {
				for (Knowledge knowledge : Cache.knowledgeList) {
					if (knowledge.infoId.equals(contentId)) {
						updateView(knowledge.title, knowledge.pics,
								knowledge.content, null, null);
					}
				}
			}
		}
	}

	/**
	 * pics is used whole as one path, while audio and video strings are comma-separated lists.
	 */
	private void updateView(String title, String pics, String content,
			String bkAudioUrls, String videoUrl) {
		// 标题
		titleText.setText(title);
		// 图片
		if (pics != null && pics.startsWith("/uploadfiles/")) {
			image.setVisibility(View.VISIBLE);
			imageLoader.displayImage(App.getServerUrl() + pics, image, options,
					animateFirstListener);
		}
		// 内容
		webView.loadDataWithBaseURL(App.getServerUrl(), content, "",
				"utf-8", "");
		// 背景音乐
		if (bkAudioUrls != null) {
			String[] urls = bkAudioUrls.split(",");
			// Splitting "," or ",," yields an empty array and starts no audio; otherwise the whole
			// string, not the split parts, goes to the service.
			if (urls.length > 0) {
				startBkAudioService(bkAudioUrls);
			}
		}
		// 视频
		if (videoUrl != null) {
			String[] videoList = videoUrl.split(",");
			// Only the first video is offered, and only when it is a server path under
			// "/uploadfiles/".
			if (videoList.length > 0
					&& videoList[0].startsWith("/uploadfiles/")) {
				btnPlayVideo.setVisibility(View.VISIBLE);
				btnPlayVideo.setOnClickListener(new VideoPlayListener(
						videoList[0]));
			}
		}
	}

	/**
	 * Keeps the relative path and prefixes the server URL when clicked.
	 */
	private class VideoPlayListener implements View.OnClickListener {
		private String videoUrl;

		public VideoPlayListener(String videoUrl) {
			this.videoUrl = videoUrl;
		}

		@Override
		public void onClick(View v) {
			// 启动视频播放
			VideoUtil.startVideo(ContentDetailActivity.this, App.getServerUrl()
					+ videoUrl);
		}
	}

	private void startBkAudioService(String urls) {
		// The URL list must be put on the intent before startService, since the service receives
		// it from there.
		playServiceIntent.putExtra("KEY_MUSIC_URLS", urls);
		startService(playServiceIntent);
	}

	@Override
	public void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}
}
