/*
 * Shows news, action and notice items merged into one pull-to-refresh list, newest ordering
 * decided by App.sortInfoList. Each load sends one request per type, paging by how many items of
 * that type Cache.newsDatas already holds, ten at a time. Responses reach onRequestResult, are
 * posted to requestResultHandler, cached under the type code of their first item, and then
 * updateView rebuilds the adapter from the cache. Cache.newsDatas is the shared state between the
 * loaders and the view. A broadcast receiver and the list's pull gestures start further loads.
 */
package com.galrovan.androidapp.ui.comm;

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
import com.galrovan.androidapp.business.serveragent.datas.RequestQueryNewList;
import com.galrovan.androidapp.business.userdata.ClassInfo;
import com.galrovan.androidapp.business.userdata.Info;
import com.galrovan.androidapp.business.userdata.enums.NewsType;
import com.galrovan.androidapp.database.DBModel;
import com.galrovan.androidapp.network.NetUtil;
import com.galrovan.androidapp.ui.main.GalroVanMain;
import com.galrovan.androidapp.ui.view.xlistview.XListView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * 全部新闻
 */
public class AllFragment extends ImageLoaderFragment implements
		RequestListener, XListView.IXListViewListener {
	/**
	 * Page size sent with each per-type request, so one loadData call asks for at most thirty
	 * items across the three types.
	 */
	private static final int DEFAULT_LIMIT = 10;
	private XListView listView;
	/**
	 * Assigned in onAttach; onCreate already uses it to register receivers, so it relies on
	 * Android calling onAttach first.
	 */
	private GalroVanMain context;
	private NewsAdapter adapter;
	private Handler mHandler;
	private String userToken;
	private String schoolId;
	private DateFormat FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm",
			Locale.US);
	/**
	 * Snapshot of connectivity taken once in onCreate; the connect broadcast triggers a full
	 * refresh only when this is false.
	 */
	private boolean isNetConnect = false;
	/**
	 * infoId of the last row shown when a load began, or -1 when the list was empty; updateView
	 * uses it to scroll back to that row.
	 */
	private int curSelectionId = -1;

	/**
	 * One receiver instance is registered under four filters, so the single unregisterReceiver
	 * call in onDestroy removes all of them.
	 */
	private RefreshReceiver receiver = new RefreshReceiver();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		imageStyle = 20;
		super.onCreate(savedInstanceState);
		context.registerReceiver(receiver, new IntentFilter(
				"INTENT_ACTION_MENU_NOTIFICATION_NEWS"));
		context.registerReceiver(receiver, new IntentFilter(
				"INTENT_ACTION_MENU_NOTIFICATION_ACTION"));
		context.registerReceiver(receiver, new IntentFilter(
				"INTENT_ACTION_MENU_NOTIFICATION_NOTICE"));
		context.registerReceiver(receiver, new IntentFilter(
				"INTENT_ACTION_NET_CONNECT"));
		userToken = App.getUsersConfig().userToken;
		// Appending "" turns the numeric id into the string the request needs; fetchSchool must
		// return a non-null school or this throws.
		schoolId = DBModel.fetchSchool().schoolId + "";
		isNetConnect = NetUtil.isNetConnected(context);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				R.layout.school_trend_fragment_common, null);
		initView(view);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// While offline nothing is shown or requested here, and the list stays empty until a later
		// load.
		if (NetUtil.isNetConnected(context)) {
			// Shows cached items if any exist, otherwise falls through to loadData to request
			// them.
			updateView();
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host activity is not GalroVanMain.
		this.context = (GalroVanMain) activity;
	}

	@Override
	public void onDestroy() {
		context.unregisterReceiver(receiver);
		super.onDestroy();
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
		listView = (XListView) view.findViewById(R.id.listView);
		listView.setPullLoadEnable(true);
		// Starts with an empty adapter so getCurSelectionId returns -1 before the first response
		// arrives.
		adapter = new NewsAdapter(null);
		listView.setAdapter(adapter);
		listView.setXListViewListener(this);
		// Created on the main thread, so the runnables that onLoad, onRefresh and onLoadMore post
		// all touch the list there.
		mHandler = new Handler();
	}
	
	/**
	 * Clearing every cached type makes loadData send skip 0 for all three, so the first page of
	 * each is fetched again.
	 */
	private void refresh()
	{
		Cache.newsDatas.clear();
		loadData();
	}

	/**
	 * Takes the infoId of the adapter's last row; an empty or missing adapter gives the -1 "no
	 * row" marker.
	 */
	private int getCurSelectionId() {
		return adapter != null && adapter.getCount() > 0 ? adapter.getItem(
				adapter.getCount() - 1).infoId : -1;
	}

	/**
	 * Each type pages on its own: with 10 news, 3 actions and no notices cached, the three
	 * requests carry skip 10, 3 and 0, each with limit 10. A type absent from the cache counts as
	 * 0.
	 */
	private void loadData() {
		curSelectionId = getCurSelectionId();
		List<Info> newsList = Cache.newsDatas.get(NewsType.news.getCode());
		List<Info> actionList = Cache.newsDatas.get(NewsType.action.getCode());
		List<Info> noticeList = Cache.newsDatas.get(NewsType.notice.getCode());
		int newsCount = 0;
		int actionCount = 0;
		int noticeCount = 0;
		if (newsList != null) {
			newsCount = newsList.size();
		}
		loadDataNews(newsCount);
		if (actionList != null) {
			actionCount = actionList.size();
		}
		loadDataAction(actionCount);
		if (noticeList != null) {
			noticeCount = noticeList.size();
		}
		loadDataNotice(noticeCount);
	}

	/**
	 * Builds a comma-separated list of class ids, e.g. classes 4, 7, 9 give ",4,7,9" and then
	 * "4,7,9"; no classes give "". The last stored update time for this type is sent, or the
	 * current time when none is stored. The request runs on its own thread and reports back to
	 * onRequestResult.
	 */
	private void loadDataNews(int newsCount) {
		String classIds = "";
		List<ClassInfo> classes = DBModel.fetchClasses();
		if (classes != null && classes.size() > 0) {
			for (ClassInfo classInfo : classes) {
				classIds += "," + classInfo.classId;
			}
			if (classIds.length() > 0) {
				// Drops the leading comma added before the first id.
				classIds = classIds.substring(1);
			}
		}
		String timestamp = System.currentTimeMillis() + "";
		String skip = newsCount + "";
		String limit = DEFAULT_LIMIT + "";
		String updateTime = DBModel
				.getLastUpdateTimeOfInfo(NewsType.news.getCode());
		if (updateTime == null) {
			updateTime = System.currentTimeMillis() + "";
		}
		RequestQueryNewList requestQueryNewList = new RequestQueryNewList(
				userToken, timestamp, classIds, schoolId, skip, limit,
				NewsType.news.getCode() + "", updateTime);
		new RequestServerThread(requestQueryNewList, null, this).start();
	}

	/**
	 * Same request as loadDataNews, but for the action type and its own stored update time.
	 */
	private void loadDataAction(int actionCount) {
		String classIds = "";
		List<ClassInfo> classes = DBModel.fetchClasses();
		if (classes != null && classes.size() > 0) {
			for (ClassInfo classInfo : classes) {
				classIds += "," + classInfo.classId;
			}
			if (classIds.length() > 0) {
				classIds = classIds.substring(1);
			}
		}
		String timestamp = System.currentTimeMillis() + "";
		String skip = actionCount + "";
		String limit = DEFAULT_LIMIT + "";
		String updateTime = DBModel
				.getLastUpdateTimeOfInfo(NewsType.action.getCode());
		if (updateTime == null) {
			updateTime = System.currentTimeMillis() + "";
		}
		RequestQueryNewList requestQueryNewList = new RequestQueryNewList(
				userToken, timestamp, classIds, schoolId, skip, limit,
				NewsType.action.getCode() + "", updateTime);
		new RequestServerThread(requestQueryNewList, null, this).start();
	}

	/**
	 * Same request as loadDataNews, but for the notice type and its own stored update time.
	 */
	private void loadDataNotice(int noticeCount) {
		String classIds = "";
		List<ClassInfo> classes = DBModel.fetchClasses();
		if (classes != null && classes.size() > 0) {
			for (ClassInfo classInfo : classes) {
				classIds += "," + classInfo.classId;
			}
			if (classIds.length() > 0) {
				classIds = classIds.substring(1);
			}
		}
		String timestamp = System.currentTimeMillis() + "";
		String skip = noticeCount + "";
		String limit = DEFAULT_LIMIT + "";
		String updateTime = DBModel
				.getLastUpdateTimeOfInfo(NewsType.notice.getCode());
		if (updateTime == null) {
			updateTime = System.currentTimeMillis() + "";
		}
		RequestQueryNewList requestQueryNewList = new RequestQueryNewList(
				userToken, timestamp, classIds, schoolId, skip, limit,
				NewsType.notice.getCode() + "", updateTime);
		new RequestServerThread(requestQueryNewList, null, this).start();
	}

	/**
	 * Merges the three cached lists, sorts them and swaps in a new adapter rather than updating
	 * the old one. When the cache holds no items at all it requests data instead.
	 */
	private void updateView() {
		List<Info> allInfos = new ArrayList<Info>();
		if (Cache.newsDatas != null && Cache.newsDatas.size() > 0) {
			List<Info> temp = Cache.newsDatas.get(NewsType.news.getCode());
			if (temp != null) {
				allInfos.addAll(temp);
			}
			temp = Cache.newsDatas.get(NewsType.action.getCode());
			if (temp != null) {
				allInfos.addAll(temp);
			}
			temp = Cache.newsDatas.get(NewsType.notice.getCode());
			if (temp != null) {
				allInfos.addAll(temp);
			}
			if (allInfos.size() > 0) {
				App.sortInfoList(allInfos);
				// NewsAdapter copies the list, so later cache changes do not show until updateView
				// runs again.
				adapter = new NewsAdapter(allInfos);
				listView.setAdapter(adapter);
				if (curSelectionId != -1) {
					int curSelection = 0;
					for (int i = 0; i < allInfos.size(); i++) {
						Info info = allInfos.get(i);
						if (info.infoId == curSelectionId) {
							curSelection = i;
							break;
						}
					}
					// The found index is shifted by one: an old last row now at index 9 gives
					// setSelection(10). If the id is no longer present the index stays 0, giving
					// setSelection(1).
					listView.setSelection(curSelection + 1);
				}
			} else {
				// 缓存中无数据
				loadData();
			}

		} else {
			// 本地无数据
			loadData();
		}
	}

	/**
	 * Holds its own copy of the items; a null list gives an empty adapter, and item ids are simply
	 * positions.
	 */
	private class NewsAdapter extends BaseAdapter {
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
		private List<Info> infos = new ArrayList<Info>();

		public NewsAdapter(List<Info> infos) {
			this.infos.clear();
			if (infos != null) {
				this.infos.addAll(infos);
			}
		}

		public int getCount() {
			return infos.size();
		}

		public Info getItem(int position) {
			return infos.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Recycled rows keep their views in a ViewHolder tag, so every field that may vary is
		 * reset below on each bind.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = context.getLayoutInflater().inflate(
						R.layout.news_item, null);
				holder.newImg = (ImageView) convertView
						.findViewById(R.id.newsImg);
				holder.newsTitle = (TextView) convertView
						.findViewById(R.id.newsTitle);
				holder.newsContent = (TextView) convertView
						.findViewById(R.id.newsContent);
				holder.tvFrom = (TextView) convertView
						.findViewById(R.id.tvFrom);
				holder.tvReply = (TextView) convertView
						.findViewById(R.id.tvReply);
				holder.tvPublishTime = (TextView) convertView
						.findViewById(R.id.tvPublishTime);
				holder.registed = (TextView) convertView
						.findViewById(R.id.registed);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Hidden first because a recycled row may still show an earlier item's picture.
			holder.newImg.setVisibility(View.GONE);
			String imgUrls = infos.get(position).pics;
			if (imgUrls != null) {
				String[] picsList = imgUrls.split(",");
				// Only the first comma-separated picture is shown, and only when it is a server
				// path under "/uploadfiles/", loaded from server URL plus that path.
				if (picsList.length > 0 && picsList[0].startsWith("/uploadfiles/")) {
					holder.newImg.setVisibility(View.VISIBLE);
					imageLoader.displayImage(App.getServerUrl() + picsList[0], holder.newImg,
							options, animateFirstListener);
					holder.newImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
				}
			}
			// Prefixes the title with the type's description in 【】 brackets.
			String titlePrefix = "【"
					+ NewsType.getDesc(infos.get(position).infoType) + "】";
			holder.newsTitle.setText(titlePrefix + infos.get(position).title);
			// Content is parsed as HTML, with MxgsaTagHandler passed for tag handling.
			holder.newsContent.setText(Html.fromHtml(
					infos.get(position).content, null, new MxgsaTagHandler(
							context)));
			String realName = infos.get(position).realName == null ? "" : infos
					.get(position).realName;
			holder.tvFrom.setText("来自:" + realName);
			String fromat = context.getResources().getString(
					R.string.form_text_reply);
			// A missing count clears the text so a recycled row does not keep another item's reply
			// count.
			if (infos.get(position).commentCount != null) {
				holder.tvReply.setText(String.format(fromat,
						infos.get(position).commentCount));
			} else {
				holder.tvReply.setText("");
			}
			holder.tvPublishTime.setText(infos.get(position).friendTime);
			// The registered badge is shown only for action items flagged for the current user id
			// and this item's id.
			holder.registed.setVisibility(View.GONE);
			if (infos.get(position).infoType == NewsType.action.getCode()) {
				if (App.getActionRegistedFlag(String.valueOf(App
						.getUsersConfig().userId), String
						.valueOf(infos.get(position).infoId))) {
					holder.registed.setVisibility(View.VISIBLE);
				}
			}
			// Each bind installs a new listener for this position; the Info passed as an extra
			// must be Serializable or Parcelable for putExtra to accept it.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,
							NewsDetailActivity.class);
					intent.putExtra("KEY_NEWS_DATA",
							adapter.getItem(position));
					intent.putExtra("KEY_NEWS_TYPE", infos.get(position).infoType);					
					startActivity(intent);
				}
			});

			return convertView;
		}

		private final class ViewHolder {
			public ImageView newImg;
			public TextView newsTitle;
			public TextView newsContent;
			public TextView tvFrom;
			public TextView tvReply;
			public TextView tvPublishTime;
			public TextView registed;
		}
	}

	/**
	 * A connect broadcast reloads everything only if the fragment started offline; each menu
	 * notification fetches the first page of its one type with skip 0.
	 */
	private class RefreshReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("INTENT_ACTION_NET_CONNECT".equals(intent.getAction())) {
				if (!isNetConnect) {
					refresh();
				}
			} else if ("INTENT_ACTION_MENU_NOTIFICATION_NEWS".equals(intent
					.getAction())) {
				loadDataNews(0);
			} else if ("INTENT_ACTION_MENU_NOTIFICATION_ACTION".equals(intent
					.getAction())) {
				loadDataAction(0);
			} else if ("INTENT_ACTION_MENU_NOTIFICATION_NOTICE".equals(intent
					.getAction())) {
				loadDataNotice(0);
			}
		}
	}

	/**
	 * Created with the no-argument Handler, so it runs on the looper of the thread that builds the
	 * fragment. Only successful RequestQueryNewList results with a non-empty list change anything;
	 * failures and empty lists leave cache and list as they were.
	 */
	private Handler requestResultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.obj != null) {
				RequestBase result = (RequestBase) msg.obj;
				if (result != null) {
					if (result.getRequestName().equals(
							RequestQueryNewList.class.getSimpleName())) {
						if (result.responseCode == 0) {
							RequestQueryNewList requestQueryNewList = (RequestQueryNewList) result;
							if (requestQueryNewList.data.list != null
									&& requestQueryNewList.data.list.size() > 0) {
								// The cache key comes from the first item's infoType, which ties
								// the whole list to that one type.
								int type = requestQueryNewList.data.list.get(0).infoType;
								Cache.cacheNewsDatas(type,
										requestQueryNewList.data.list);
								updateView();
							}
						}
					}
				}
			}
		}
	};

	/**
	 * Hands the result to requestResultHandler instead of touching views here, then stops the
	 * refresh indicators. It runs once per request, so three times per loadData.
	 */
	@Override
	public void onRequestResult(RequestBase result) {
		Message msg = requestResultHandler.obtainMessage();
		msg.obj = result;
		requestResultHandler.sendMessage(msg);
		onLoad();
	}

	/**
	 * Posted through mHandler so the list indicator calls run on the main thread.
	 */
	private void onLoad() {
		mHandler.post(new Runnable() {
			public void run() {
				listView.stopRefresh();
				listView.stopLoadMore();
				listView.setRefreshTime("刚刚");
			}
		});
	}

	/**
	 * After a two-second delay, clears the cache and requests first pages; onLoad stops the
	 * indicator at once, before any response arrives.
	 */
	@Override
	public void onRefresh() {
		mHandler.postDelayed(new Runnable() {
			public void run() {
				refresh();
				onLoad();
			}
		}, 2000);
	}

	/**
	 * After a two-second delay requests the next page of each type; the indicator stops when a
	 * response reaches onRequestResult.
	 */
	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			public void run() {
				loadData();
			}
		}, 2000);
	}
}
