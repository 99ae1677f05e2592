/*
 * Builds a pull-to-refresh list of stories that are fetched from the server ten at a time and kept
 * in the shared Cache.storyList. refresh() empties that cache, and loadData() sends a
 * RequestQueryStory whose skip is the number of stories already cached. The result comes back
 * through onRequestResult, which hands it to requestResultHandler. That handler merges the stories
 * into the cache, rebuilds the plain-text briefs and replaces the adapter. Loading-dialog changes
 * travel separately as LOADING_* messages. First view creation, pull gestures, and network-connect
 * and story-notification broadcasts all start this same path.
 */
package com.galrovan.androidapp.ui.student;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.galrovan.androidapp.R;
import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.app.Cache;
import com.galrovan.androidapp.business.serveragent.RequestListener;
import com.galrovan.androidapp.business.serveragent.RequestServerThread;
import com.galrovan.androidapp.business.serveragent.datas.RequestBase;
import com.galrovan.androidapp.business.serveragent.datas.RequestQueryStory;
import com.galrovan.androidapp.business.userdata.Story;
import com.galrovan.androidapp.business.userdata.enums.ContentType;
import com.galrovan.androidapp.business.userdata.enums.PushType;
import com.galrovan.androidapp.database.DBModel;
import com.galrovan.androidapp.network.NetUtil;
import com.galrovan.androidapp.ui.audio.AudioModule;
import com.galrovan.androidapp.ui.comm.ContentDetailActivity;
import com.galrovan.androidapp.ui.comm.ImageLoaderFragment;
import com.galrovan.androidapp.ui.comm.MxgsaTagHandler;
import com.galrovan.androidapp.ui.main.GalroVanMain;
import com.galrovan.androidapp.ui.view.dialog.LoadingDialog;
import com.galrovan.androidapp.ui.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.HashMap;

public class StudentStoryFragment extends ImageLoaderFragment implements RequestListener, XListView.IXListViewListener {

	private final static int LOADING_SHOW = 0;
	private final static int LOADING_UPDATE = 1;
	private final static int LOADING_CLOSE = 2;

	/**
	 * Page size sent as the request limit; the skip is the cached count, so each page follows on
	 * from what is already held.
	 */
	private static final int DEFAULT_LIMIT = 10;

	/**
	 * One receiver instance serves both actions registered in onCreate and is unregistered once in
	 * onDestroy.
	 */
	private RefreshReceiver receiver = new RefreshReceiver();

	/**
	 * Set in onAttach, so it is ready before onCreate registers receivers on it; the cast fails if
	 * the host activity is not a GalroVanMain.
	 */
	private GalroVanMain context;
	private XListView listView;

	private StoryAdapter adapter;

	private LoadingDialog loading;
	/**
	 * Each dialog change is skipped when the fragment is detached or its activity is finishing;
	 * show and dismiss act only when the dialog is not already in the wanted state, so repeated
	 * messages do nothing.
	 */
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (loading != null && getActivity() != null) {
				switch (msg.what) {
				case LOADING_SHOW:
					if (!getActivity().isFinishing() && !loading.isShowing()) {
						loading.show();
					}
					break;
				case LOADING_UPDATE:
					// Status text changes only on a dialog that is already showing and only with a
					// String payload.
					if (!getActivity().isFinishing() && loading.isShowing() && msg.obj != null) {
						loading.updateStatusText((String) msg.obj);
					}
					break;
				case LOADING_CLOSE:
					if (!getActivity().isFinishing() && loading.isShowing()) {
						loading.dismiss();
					}
					break;
				}
			}
		}
	};

	/**
	 * First visible row, captured before each request and restored after the adapter is rebuilt,
	 * so loading more keeps the user's place.
	 */
	private int curSelection = 0;
	/**
	 * Plain-text summaries keyed by index in Cache.storyList; rows read them by position, which
	 * matches because the adapter copies that list in the same order.
	 */
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, String> brief = new HashMap<Integer, String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 图片显示样式，需在 super.onCreate 之前设置
		imageStyle = 20;
		super.onCreate(savedInstanceState);
		// Both filters use the same receiver, which dispatches on the intent action.
		context.registerReceiver(receiver, new IntentFilter("INTENT_ACTION_NET_CONNECT"));
		context.registerReceiver(receiver, new IntentFilter("INTENT_ACTION_MENU_NOTIFICATION_STORY"));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.student_story_fragment, null);
		initView(view);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = (GalroVanMain) activity;
	}

	@Override
	public void onDestroy() {
		context.unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		// Redraws only from the cache when the fragment becomes visible with a network connection;
		// no request is sent here.
		if (!hidden && NetUtil.isNetConnected(context)) {
			updateView();
		}
		super.onHiddenChanged(hidden);
	}

	@Override
	public void onPause() {
		MobclickAgent.onPause(context);
		super.onPause();
	}

	@Override
	public void onResume() {
		MobclickAgent.onResume(context);
		super.onResume();
	}

	private void initView(View view) {
		loading = new LoadingDialog(context, R.style.LoadingDialogStyle);

		context.setTitleText("睡前故事");

		// Pull-to-load is enabled, so reaching the end calls onLoadMore; this fragment receives
		// both gesture callbacks.
		listView = (XListView) view.findViewById(R.id.listView);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);

		// Created before refresh() so that onLoad, which posts to it once the result arrives, has
		// a handler.
		mHandler = new Handler();
		// The first page is loaded once, when the screen is built; selecting it shows the cache.
		refresh();
	}

	private int getCurSelection() {
		// Returns 0 before the list view has been found.
		return listView != null ? listView.getFirstVisiblePosition() : 0;
	}

	private void loadData() {
		// Counted first; after refresh has cleared the cache it is 0, so the first page is asked
		// for. Example: 20 cached stories give skip 20 and limit 10.
		int cachedCount = Cache.storyList == null ? 0 : Cache.storyList.size();
		curSelection = getCurSelection();
		// The dialog is shown only while the fragment is visible, since broadcasts can start a
		// load while it is hidden.
		if (!isHidden()) {
			handler.sendEmptyMessage(LOADING_SHOW);
			Message msg = handler.obtainMessage(LOADING_UPDATE, "睡前故事载入中...");
			handler.sendMessage(msg);
		}
		String userToken = App.getUsersConfig().userToken;
		String timestamp = String.valueOf(System.currentTimeMillis());
		String schoolId = String.valueOf(DBModel.fetchSchool().schoolId);
		String skip = String.valueOf(cachedCount);
		String limit = String.valueOf(DEFAULT_LIMIT);
		RequestQueryStory requestQueryStory = new RequestQueryStory(userToken, timestamp, schoolId, skip, limit);
		// The request is started with this fragment as listener; its result returns through
		// onRequestResult.
		new RequestServerThread(requestQueryStory, null, this).start();
	}

	private void refresh() {
		// Emptying the cache first makes loadData ask for skip 0 and makes the merge treat every
		// returned story as new.
		Cache.storyList.clear();
		loadData();
	}

	private void updateView() {
		// An empty cache leaves the current adapter in place; a new adapter is built each time
		// because it copies the list rather than watching it.
		if (Cache.storyList != null && Cache.storyList.size() > 0) {
			adapter = new StoryAdapter(Cache.storyList);
			listView.setAdapter(adapter);
			listView.setSelection(curSelection);
		}
	}

	/**
	 * Rebuilds the whole map so indices line up with the merged list; each story's HTML content is
	 * parsed with the custom tag handler and only its plain text is kept.
	 */
	private void createBrief(ArrayList<Story> storyList) {

		brief.clear();

		for (int i = 0; i < storyList.size(); i++) {
			Story item = storyList.get(i);

			Spanned spBrief = Html.fromHtml(item.content, null, new MxgsaTagHandler(context));
			brief.put(i, spBrief.toString());
		}
	}

	@Override
	public void onRequestResult(RequestBase result) {
		// The dialog is closed and the list indicators are stopped whatever the response code; the
		// result is handed to requestResultHandler so the cache and adapter change on the thread
		// that created this fragment.
		handler.sendEmptyMessage(LOADING_CLOSE);
		Message msg = requestResultHandler.obtainMessage();
		msg.obj = result;
		requestResultHandler.sendMessage(msg);
		onLoad();
	}

	private Handler requestResultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.obj != null) {
				RequestBase result = (RequestBase) msg.obj;
				// Only RequestQueryStory results with responseCode 0 change anything; other
				// results are dropped.
				if (result != null && result.getRequestName().equals(RequestQueryStory.class.getSimpleName())) {
					if (result.responseCode == 0) {
						handler.obtainMessage(LOADING_UPDATE, "睡前故事载入成功");
						RequestQueryStory requestQueryStory = (RequestQueryStory) result;
						// Merges by infoId. Example: 10 stories are cached and the next page
						// returns 10, 2 of them with ids already held, so 8 are appended and the
						// list holds 18.
						HashMap<String, String> map = new HashMap<String, String>();
						if (Cache.storyList.size() > 0) {
							for (Story story : Cache.storyList) {
								map.put(story.infoId, story.infoId);
							}
							for (Story story : requestQueryStory.data.list) {
								if (!map.containsKey(story.infoId)) {
									Cache.storyList.add(story);
								}
							}
						} else {
							// With an empty cache the whole page is added without any id check.
							Cache.storyList.addAll(requestQueryStory.data.list);
						}
						createBrief(Cache.storyList);
						updateView();
					}
				}
			}
		}
	};

	private class RefreshReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A network connection restarts from the first page.
			if ("INTENT_ACTION_NET_CONNECT".equals(intent.getAction())) {
				refresh();
			} else if ("INTENT_ACTION_MENU_NOTIFICATION_STORY".equals(intent.getAction())) {
				// Clears unread counts for the story push type and broadcasts
				// INTENT_ACTION_MENU_REFRESH so the menu can redraw, then reloads.
				DBModel.clearUnread(PushType.story.getCode());
				Intent menuRefreshIntent = new Intent("INTENT_ACTION_MENU_REFRESH");
				context.sendBroadcast(menuRefreshIntent);
				refresh();
			}
		}
	}

	/**
	 * Works on its own copy of the stories, so later changes to Cache.storyList show only after
	 * updateView builds a new adapter.
	 */
	private class StoryAdapter extends BaseAdapter {
		private ArrayList<Story> storyDatas = new ArrayList<Story>();

		private AudioModule audioModule;
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

		public StoryAdapter(ArrayList<Story> stories) {
			audioModule = new AudioModule(context);
			storyDatas.clear();
			storyDatas.addAll(stories);
		}

		@Override
		public int getCount() {
			return storyDatas.size();
		}

		@Override
		public Story getItem(int position) {
			// Returns null for a position past the end instead of throwing.
			return storyDatas.size() > position ? storyDatas.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Each adapter has its own AudioModule, released when playback completes, is force-stopped
		 * or fails.
		 */
		@SuppressLint("HandlerLeak")
		Handler audioPlayHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case AudioModule.AUDIO_PLAY_STATE_COMPLETE:
					audioModule.playRelease();
					break;
				case AudioModule.AUDIO_PLAY_STATE_FORCE_STOP:
					audioModule.playRelease();
					break;
				case AudioModule.AUDIO_PLAY_STATE_ERROR:
					audioModule.playRelease();
					break;
				}
			}
		};

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final ViewHolder holder;
			final Story item = storyDatas.get(position);
			// Rows are reused through ViewHolder tags, so the child views are looked up only when
			// a new row is inflated.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = context.getLayoutInflater().inflate(R.layout.story_item, null);
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				holder.title = (TextView) convertView.findViewById(R.id.title);
				holder.content = (TextView) convertView.findViewById(R.id.content);
				holder.btnVideoPlay = (ImageButton) convertView.findViewById(R.id.btnVideoPlay);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// A picture is loaded only for paths under /uploadfiles/, joined to the server address.
			if (item.pics != null && item.pics.startsWith("/uploadfiles/")) {
				imageLoader.displayImage(App.getServerUrl() + item.pics, holder.image, options, animateFirstListener);
				// 居中裁剪
				holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			holder.title.setText(item.title);
			// Brief is read by position, the same index createBrief used.
			holder.content.setText(brief.get(position));

			// The play button is hidden on every row.
			holder.btnVideoPlay.setVisibility(View.GONE);

			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Looks the story up in the fragment's current adapter when the row is
					// clicked, then opens the detail screen with the story content-type code and
					// the story's infoId.
					Story story = adapter.getItem(position);
					Intent intent = new Intent(context, ContentDetailActivity.class);
					intent.putExtra("KEY_CONTENT_TYPE", ContentType.story.getCode());
					intent.putExtra("KEY_CONTENT_ID", story.infoId);
					startActivity(intent);
				}
			});
			return convertView;
		}

		private class ViewHolder {
			public ImageView image;
			public TextView title;
			public TextView content;
			public ImageButton btnVideoPlay;
		}
	}

	// 刷新和加载处理
	private Handler mHandler;

	@Override
	public void onRefresh() {
		// Both gestures wait 2000 ms; refresh restarts from the first page, while load more
		// appends the page after the cached stories.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				refresh();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				loadData();
			}
		}, 2000);
	}

	private void onLoad() {
		// Runs after every result, successful or not, so the pull indicators always stop; it posts
		// to mHandler's thread to do so.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				listView.stopRefresh();
				listView.stopLoadMore();
				listView.setRefreshTime("刚刚");
			}
		});
	}
}
