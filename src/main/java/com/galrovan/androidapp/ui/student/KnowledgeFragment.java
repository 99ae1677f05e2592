/*
 * Shows knowledge items in a pull-to-refresh list whose backing store is the shared
 * Cache.knowledgeList. loadData sends a query that asks for the next page, using the cached count
 * as the skip and a page size of 10. It runs the query on a RequestServerThread, and
 * onRequestResult passes the answer to requestResultHandler. That handler merges the new items
 * into the cache and calls updateView, which rebuilds the adapter from the cache. The handler
 * field drives a loading dialog around each request. refresh empties the cache first so paging
 * restarts at zero; pull gestures and two broadcasts trigger refresh or loadData.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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
import com.galrovan.androidapp.business.serveragent.datas.RequestQueryKnowledge;
import com.galrovan.androidapp.business.userdata.Knowledge;
import com.galrovan.androidapp.business.userdata.enums.ContentType;
import com.galrovan.androidapp.business.userdata.enums.PushType;
import com.galrovan.androidapp.database.DBModel;
import com.galrovan.androidapp.network.NetUtil;
import com.galrovan.androidapp.ui.comm.ContentDetailActivity;
import com.galrovan.androidapp.ui.comm.ImageLoaderFragment;
import com.galrovan.androidapp.ui.comm.MxgsaTagHandler;
import com.galrovan.androidapp.ui.main.GalroVanMain;
import com.galrovan.androidapp.ui.view.dialog.LoadingDialog;
import com.galrovan.androidapp.ui.view.xlistview.XListView;

import java.util.ArrayList;
import java.util.HashMap;

public class KnowledgeFragment extends ImageLoaderFragment implements RequestListener, XListView.IXListViewListener{
	private static final int LOADING_SHOW = 0;
	private static final int LOADING_UPDATE = 1;
	private static final int LOADING_CLOSE = 2;
	private GalroVanMain context;
	private XListView listView;
	private KnowledgeAdapter adapter;
	private Handler mHandler;
	private LoadingDialog loading;
	private RefreshReceiver receiver = new RefreshReceiver();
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
					if (!getActivity().isFinishing() && loading.isShowing() && msg.obj != null) {
						loading.updateStatusText((String)msg.obj);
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
    private static final int DEFAULT_LIMIT = 10;
    private int curSelection = 0;
    /**
     * Receives each request result posted from onRequestResult, so cache and list changes happen
     * on the thread that created this handler. Only a RequestQueryKnowledge answer with
     * responseCode 0 is applied; any other result is ignored, and the list is left as it was.
     */
    private Handler requestResultHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.obj != null) {
				RequestBase result = (RequestBase)msg.obj;
				if (result != null && result.getRequestName().equals(RequestQueryKnowledge.class.getSimpleName())) {
					if (result.responseCode == 0) {
						handler.obtainMessage(LOADING_UPDATE, "育儿知识载入成功").sendToTarget();
						final RequestQueryKnowledge requestQueryKnowledge = (RequestQueryKnowledge)result;
						// append only items not already cached, keyed by infoId
						HashMap<String, String> map = new HashMap<String, String>();
						if (Cache.knowledgeList.size() > 0) {
							for (Knowledge knowledge : Cache.knowledgeList) {
								map.put(knowledge.infoId, knowledge.infoId);
							}
							for (Knowledge knowledge : requestQueryKnowledge.data.list) {
								if (!map.containsKey(knowledge.infoId)) {
									Cache.knowledgeList.add(knowledge);
								}
							}
						} else {
							Cache.knowledgeList.addAll(requestQueryKnowledge.data.list);
						}
						updateView();
					}
				}
			}
		}
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The inherited imageStyle field is set before super.onCreate runs.
		imageStyle = 20;
		super.onCreate(savedInstanceState);
		// Both actions go to the one RefreshReceiver, which tells them apart by intent action and
		// is unregistered in onDestroy.
		context.registerReceiver(receiver, new IntentFilter("INTENT_ACTION_NET_CONNECT"));
		context.registerReceiver(receiver, new IntentFilter("INTENT_ACTION_MENU_NOTIFICATION_KNOWLEDGE"));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.knowledge_fragment, null);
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
		// The fragment only works inside GalroVanMain; the cast makes setTitleText and
		// getLayoutInflater available through context.
		context = (GalroVanMain)activity;
	}
	
	@Override
	public void onDestroy() {
		context.unregisterReceiver(receiver);
		super.onDestroy();
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		// When the fragment becomes visible again with a network connection, the list is rebuilt
		// from the cache instead of being fetched again.
		if (!hidden) {
			if (NetUtil.isNetConnected(context)) {
				updateView();
			}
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
		context.setTitleText("育儿知识");
		listView = (XListView)view.findViewById(R.id.listView);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		mHandler = new Handler();
		// The first page is loaded once, when the screen is built; selecting it shows the cache.
		refresh();
	}
	
	/**
	 * Falls back to 0 before the list view exists.
	 */
	private int getCurSelection() {
		if (listView != null) {
			return listView.getFirstVisiblePosition();
		}
		return 0;
	}
	
	private void loadData() {
		// The cache size doubles as the server offset. After a refresh it is 0; once a page of 10
		// has been merged, the next call sends skip "10".
		final int skip = Cache.knowledgeList == null ? 0 : Cache.knowledgeList.size();
		// The scroll position is saved before the request so that updateView can restore it after
		// the adapter is replaced.
		curSelection = getCurSelection();
		// The dialog appears only while the fragment is visible; the request itself is still sent
		// when it is hidden.
		if (!isHidden()) {
			handler.sendEmptyMessage(LOADING_SHOW);
			Message msg = handler.obtainMessage(LOADING_UPDATE, "育儿知识载入中...");
			handler.sendMessage(msg);
		}
		String userToken = App.getUsersConfig().userToken;
		String timestamp = String.valueOf(System.currentTimeMillis());
		String schoolId = String.valueOf(DBModel.fetchSchool().schoolId);
		String szSkip = String.valueOf(skip);
		String limit = String.valueOf(DEFAULT_LIMIT);
		RequestQueryKnowledge requestQueryKnowledge = new RequestQueryKnowledge(userToken, timestamp, schoolId, szSkip, limit);
		// Passing this as listener means the thread reports back through onRequestResult.
		new RequestServerThread(requestQueryKnowledge, null, this).start();
	}
	
	private void refresh() {
		// Clearing first makes loadData compute skip 0, so the first page is fetched again and
		// then merged into an empty cache.
		Cache.knowledgeList.clear();
		loadData();
	}
	
	private void updateView() {
		if (Cache.knowledgeList != null && Cache.knowledgeList.size() > 0) {
			// A fresh adapter is built on each update from a copy of the cache, and nothing
			// happens while the cache is empty.
			adapter = new KnowledgeAdapter(Cache.knowledgeList);
			listView.setAdapter(adapter);
			listView.setSelection(curSelection);
		}
	}
	@Override
	public void onRequestResult(RequestBase result) {
		// The dialog is closed for every result, including failures, and the pull header and
		// footer are reset through onLoad.
		handler.sendEmptyMessage(LOADING_CLOSE);
		Message msg = requestResultHandler.obtainMessage();
		msg.obj = result;
		requestResultHandler.sendMessage(msg);
		onLoad();
	}
	private void onLoad() {
		// Posted to mHandler, created in initView, so the list-view calls run on that handler's
		// thread.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listView.stopRefresh();
				listView.stopLoadMore();
				listView.setRefreshTime("刚刚");
			}
		});
	}
	
	@Override
	public void onRefresh() {
		// Both pull gestures wait 2000 ms before starting the request.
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
	private class KnowledgeAdapter extends BaseAdapter {
		private ArrayList<Knowledge> knowledgeDatas = new ArrayList<Knowledge>();
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
		
		public KnowledgeAdapter(ArrayList<Knowledge> knowledgeDatas) {
			this.knowledgeDatas.clear();
			this.knowledgeDatas.addAll(knowledgeDatas);
		}
		@Override
		public int getCount() {
			return knowledgeDatas.size();
		}

		@Override
		public Knowledge getItem(int position) {
			// Returns null for a position past the end of the snapshot instead of throwing.
			return knowledgeDatas.size() > position ? knowledgeDatas.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			Knowledge item = knowledgeDatas.get(position);
			ViewHolder holder = null;
			if (convertView == null) {
				// A new row view is inflated only when no recycled view is given; otherwise the
				// holder stored in its tag is reused.
				holder = new ViewHolder();
				convertView = context.getLayoutInflater().inflate(R.layout.knowledge_item, null);
				holder.image = (ImageView)convertView.findViewById(R.id.image);
				holder.title = (TextView)convertView.findViewById(R.id.title);
				holder.content = (TextView)convertView.findViewById(R.id.content);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Only paths starting with "/uploadfiles/" are loaded, by prefixing the server URL,
			// for example App.getServerUrl() + "/uploadfiles/x.jpg".
			if (item.pics != null && item.pics.startsWith("/uploadfiles/")) {
				imageLoader.displayImage(App.getServerUrl() + item.pics, holder.image, options, animateFirstListener);
				holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
			} 
			holder.title.setText(item.title);
		    // Item content is rendered as HTML, with MxgsaTagHandler handling tags that Html does
		    // not.
		    holder.content.setText(Html.fromHtml(item.content, null, new MxgsaTagHandler(context)));
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The item is read through the adapter field, which holds the adapter most
					// recently set by updateView.
					Knowledge knowledge = adapter.getItem(position);
					Intent intent = new Intent(context, ContentDetailActivity.class);
					intent.putExtra("KEY_CONTENT_TYPE", ContentType.knowledge.getCode());
					intent.putExtra("KEY_CONTENT_ID", knowledge.infoId);
					startActivity(intent);
				}
			});
			return convertView;
		}
		
		private class ViewHolder {
			public ImageView image;
			public TextView title;
			public TextView content;
		}
	}
	private class RefreshReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if("INTENT_ACTION_NET_CONNECT".equals(intent.getAction())) {
				refresh();
			} else if("INTENT_ACTION_MENU_NOTIFICATION_KNOWLEDGE".equals(intent.getAction())) {
				// A knowledge notification clears the unread count for that push type, then
				// broadcasts INTENT_ACTION_MENU_REFRESH and reloads from the first page.
				DBModel.clearUnread(PushType.knowledge.getCode());
				Intent menuRefreshIntent = new Intent("INTENT_ACTION_MENU_REFRESH");
				context.sendBroadcast(menuRefreshIntent);
				refresh();
			}
		}
	}
}
