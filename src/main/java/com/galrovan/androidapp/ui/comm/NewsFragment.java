/*
 * Shows a pull-to-refresh, pageable list of news items kept in the shared Cache under the news
 * type code, and fetches pages from the server when nothing is cached or more rows are asked for.
 * loadData builds a RequestQueryNewList from the user's classes, the school id and the number of
 * items already cached, then runs it on a RequestServerThread. onRequestResult hands the reply to
 * requestResultHandler, which caches a non-empty page and calls updateView to rebuild the adapter
 * from the sorted cache. refresh empties the cached entry first, so the next request starts at
 * offset zero; pull-down and the news notification broadcast both trigger it. onAttach must run
 * before onCreate, which uses the host activity to register the receiver that onDestroy
 * unregisters.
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

public class NewsFragment extends ImageLoaderFragment implements RequestListener, XListView.IXListViewListener {
	private DateFormat FORMATTER = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm", Locale.US);
	/**
	 * Host activity, set in onAttach; used to register the receiver, inflate rows, read resources
	 * and make the analytics calls.
	 */
	private GalroVanMain context;
	private XListView listView;
	private NewsAdapter adapter;
	/**
	 * First visible row, saved by loadData before each request and restored by updateView after it
	 * swaps in a new adapter, so a reload or a next page keeps the scroll position.
	 */
	private int curSelection = 0;
	/**
	 * Page size sent as the request's limit: with 10 items cached, the next request asks for skip
	 * 10, limit 10.
	 */
	private static final int DEFAULT_LIMIT = 10;
	private Handler mHandler;
	private String schoolId;
	/**
	 * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired.
	 */
	private RefreshReceiver receiver = new RefreshReceiver();
	/**
	 * Built with the no-argument constructor, so it dispatches on the looper of the thread that
	 * creates the fragment; onRequestResult sends every server reply here.
	 */
	private Handler requestResultHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.obj!=null)
			{
				RequestBase result = (RequestBase)msg.obj;
				if(result!=null)
				{
					// Only a successful list query is handled; other replies, failures and empty
					// pages leave both the cache and the list unchanged.
					if(result.getRequestName().equals(RequestQueryNewList.class.getSimpleName())
							&& result.responseCode == 0)
					{
						RequestQueryNewList requestQueryNewList = (RequestQueryNewList)result;
						if(requestQueryNewList.data.list!=null && requestQueryNewList.data.list.size()>0)
						{
							// The cache key is the first item's infoType, not the news code, so
							// the page is filed under whatever type the server returned.
							int type = requestQueryNewList.data.list.get(0).infoType;
							Cache.cacheNewsDatas(type, requestQueryNewList.data.list);
							updateView();
						}
					}					
				}
			}
			
		}
		
	};
	@Override
	public void onCreate(Bundle savedInstanceState) {
		imageStyle = 20;
		super.onCreate(savedInstanceState);
		// context is already set here because onAttach runs before onCreate.
		context.registerReceiver(receiver, new IntentFilter("INTENT_ACTION_MENU_NOTIFICATION_NEWS"));
		schoolId = String.valueOf(DBModel.fetchSchool().schoolId);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup pagerLayout = (ViewGroup) inflater.inflate(R.layout.school_trend_fragment_common, null);
		initView(pagerLayout);
		return pagerLayout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must be a GalroVanMain, or this cast throws.
		context = (GalroVanMain)activity;
	}
	
	@Override
	public void onHiddenChanged(boolean hidden) {
		// Becoming visible while online shows the cache or, if nothing is cached, starts a load;
		// offline, nothing happens.
		if(!hidden){
			if(NetUtil.isNetConnected(context))
			{
				updateView();
			}
		}
		super.onHiddenChanged(hidden);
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
		adapter = new NewsAdapter(null);
        listView.setAdapter(adapter);
        listView.setXListViewListener(this);
        // Created on the UI thread during onCreateView; onLoad, onRefresh and onLoadMore all post
        // to it.
        mHandler = new Handler();
	}
	
	private int getCurSelection() {
		return listView!=null ? listView.getFirstVisiblePosition() : 0;
	}
	
	private void loadData() {
		// Joins class ids with commas: classes 3 and 7 give ",3,7", and dropping the leading comma
		// leaves "3,7"; with no classes the string stays empty.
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
		
		List<Info> newsList = Cache.newsDatas.get(NewsType.news.getCode());
		// The count of cached items is the offset, so a first load, or one after refresh, asks for
		// skip 0.
		int skipCount = newsList == null ? 0 : newsList.size();
		curSelection = getCurSelection();
		String userToken = App.getUsersConfig().userToken;
		String timestamp = "" + System.currentTimeMillis();
		String skip = String.valueOf(skipCount);
		String limit = String.valueOf(DEFAULT_LIMIT);
		// With no stored update time, the current time in milliseconds is sent instead.
		String updateTime = DBModel.getLastUpdateTimeOfInfo(NewsType.news.getCode());
		if(updateTime==null)
		{
			updateTime = "" + System.currentTimeMillis();
		}
		RequestQueryNewList requestQueryNewList = new RequestQueryNewList(userToken,timestamp,
				classIds, schoolId, skip, limit, String.valueOf(NewsType.news.getCode()), updateTime);
		// The request runs on its own thread; the reply comes back through onRequestResult.
		new RequestServerThread(requestQueryNewList, null, this).start();
	}
	
	private void refresh() {
		// Clearing the entry sets loadData's offset back to 0 and makes a later updateView fetch
		// instead of showing the old items.
		Cache.newsDatas.put(NewsType.news.getCode(), null);
		loadData();
	}
	
	private void updateView()
	{
		// Works on a copy so that sorting leaves the order of the cached list itself untouched.
		List<Info> allInfos = new ArrayList<Info>();
		if(Cache.newsDatas!=null && Cache.newsDatas.size()>0)
		{
			List<Info> temp = Cache.newsDatas.get(NewsType.news.getCode());
			if (temp != null) {
				allInfos.addAll(temp);
				App.sortInfoList(allInfos);
				// A fresh adapter is built for every update, and the row saved in curSelection is
				// reselected.
				adapter = new NewsAdapter(allInfos);
		        listView.setAdapter(adapter);
		        listView.setSelection(curSelection);
		        return;
			}
		}
		// Reached when nothing is cached for news: it starts a load, and its reply leads back into
		// updateView.
		loadData();
	}

	@Override
	public void onRequestResult(RequestBase result) {
		// Sending through the handler moves the cache and view updates onto its thread. onLoad
		// runs for every reply, so the refresh and load-more indicators stop even when the handler
		// ignores the reply.
		Message msg = requestResultHandler.obtainMessage();
		msg.obj = result;
		requestResultHandler.sendMessage(msg);
		onLoad();		
	}
	
	private class NewsAdapter extends BaseAdapter{
		private List<Info> infos = new ArrayList<Info>();
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
		
		/**
		 * Copies the given list; null gives an empty adapter, as initView uses before the first
		 * load.
		 */
		public NewsAdapter(List<Info> infos) {
			super();
			this.infos.clear();
			if(infos!=null)
			{
				this.infos.addAll(infos);
			}
		}
		
		@Override
		public int getCount() {
			return infos.size();
		}

		@Override
		public Info getItem(int position) {
			return infos.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = context.getLayoutInflater().inflate(R.layout.news_item, null);
				holder.newImg = (ImageView) convertView.findViewById(R.id.newsImg);
				holder.newsTitle = (TextView) convertView.findViewById(R.id.newsTitle);
				holder.newsContent = (TextView) convertView.findViewById(R.id.newsContent);
				holder.tvFrom = (TextView) convertView.findViewById(R.id.tvFrom);
				holder.tvReply = (TextView) convertView.findViewById(R.id.tvReply);
				holder.tvPublishTime = (TextView) convertView.findViewById(R.id.tvPublishTime);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Hidden first because rows are recycled. Only a first picture path starting with
			// /uploadfiles/ is shown: "/uploadfiles/a.jpg,/uploadfiles/b.jpg" loads the server URL
			// plus /uploadfiles/a.jpg.
			holder.newImg.setVisibility(View.GONE);
			String imgUrls = infos.get(position).pics;
			if (imgUrls != null) {
				String[] picsList = imgUrls.split(",");
				if (picsList.length > 0 && picsList[0].startsWith("/uploadfiles/")) {
					holder.newImg.setVisibility(View.VISIBLE);
					imageLoader.displayImage(App.getServerUrl() + picsList[0], holder.newImg, options, animateFirstListener);
					holder.newImg.setScaleType(ImageView.ScaleType.CENTER_CROP);
				}
			}
			holder.newsTitle.setText(infos.get(position).title);
			holder.newsContent.setText(Html.fromHtml(infos.get(position).content, null, new MxgsaTagHandler(context)));
			String realName = infos.get(position).realName==null ? "": infos.get(position).realName;
			holder.tvFrom.setText("来自:"+realName);
			String fromat = context.getResources().getString(
					R.string.form_text_reply);
			if(infos.get(position).commentCount!=null)
			{
				holder.tvReply.setText(String.format(fromat,infos.get(position).commentCount));
			}
			else
			{
				// Cleared so a recycled row does not keep the previous item's count.
				holder.tvReply.setText("");
			}
			holder.tvPublishTime.setText(infos.get(position).friendTime);
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,NewsDetailActivity.class);
					intent.putExtra("KEY_NEWS_TYPE", NewsType.news.getCode());
					// Reads from the fragment's current adapter at click time, at the position
					// captured when the row was bound.
					intent.putExtra("KEY_NEWS_DATA", adapter.getItem(position));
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
		}
		
	}
	
	private void onLoad() {
		// Posted to mHandler so the list view is touched only on the looper that created it.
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
		// Waits 2000 ms, then clears the news cache and reloads from offset 0.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				refresh();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		// Waits 2000 ms, then requests the next page, using the cached count as the offset.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				loadData();
			}
		}, 2000);
	}

	private class RefreshReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			// The news notification broadcast empties the cache and reloads as a pull-down does,
			// but without the delay.
			if("INTENT_ACTION_MENU_NOTIFICATION_NEWS".equals(intent.getAction())){
				refresh();
			}
		}
		
	}

}
