/*
 * Shows a pull-to-refresh, pageable list of notices stored in the shared Cache under the notice
 * type code; rows carry text, author, comment count and time, with no image. loadData sends a
 * RequestQueryNewList whose skip is the number of notices already cached, and onRequestResult
 * forwards the reply to requestResultHandler, which caches a non-empty page and redraws through
 * updateView. refresh clears the notice entry so paging restarts at zero, and runs on pull-down or
 * on the notice notification broadcast. Registering the receiver in onCreate depends on onAttach
 * having set the host activity first.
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
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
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

public class NoticeFragment extends Fragment implements RequestListener, XListView.IXListViewListener {
	private DateFormat FORMATTER = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm", Locale.US);
	/**
	 * Host activity from onAttach; it registers the receiver, inflates rows and supplies
	 * resources.
	 */
	private GalroVanMain context;
	private XListView listView;
	private NoticeAdapter adapter;
	/**
	 * Scroll position captured by loadData and reapplied by updateView after the adapter is
	 * replaced.
	 */
	private int curSelection = 0;
	/**
	 * Request limit per page; with 20 notices cached, load-more asks for skip 20, limit 10.
	 */
	private static final int DEFAULT_LIMIT = 10;
	private Handler mHandler;
	private String schoolId;
	/**
	 * Registered in onCreate and removed in onDestroy.
	 */
	private RefreshReceiver receiver = new RefreshReceiver();
	
	/**
	 * Bound to the looper of the thread that builds the fragment; every server reply passes
	 * through here.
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
					// Failed replies, other request types and empty lists change neither the cache
					// nor the list.
					if(result.getRequestName().equals(RequestQueryNewList.class.getSimpleName())
							&& result.responseCode == 0)
					{
						RequestQueryNewList requestQueryNewList = (RequestQueryNewList)result;
						if(requestQueryNewList.data.list!=null && requestQueryNewList.data.list.size()>0)
						{
							// The page is cached under the type of its first item, as returned by
							// the server.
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
		super.onCreate(savedInstanceState);
		// Uses context, which onAttach has set before onCreate is called.
		context.registerReceiver(receiver, new IntentFilter("INTENT_ACTION_MENU_NOTIFICATION_NOTICE"));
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
	public void onHiddenChanged(boolean hidden) {
		if(!hidden){
			// Only a fragment that becomes visible while connected redraws or loads; hiding it
			// does nothing.
			if(NetUtil.isNetConnected(context))
			{
				updateView();
			}
		}
		super.onHiddenChanged(hidden);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException unless the host activity is a GalroVanMain.
		context = (GalroVanMain)activity;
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
		adapter = new NoticeAdapter(null);
        listView.setAdapter(adapter);
        listView.setXListViewListener(this);
        // Created on the UI thread; the indicator updates and the delayed reloads run on it.
        mHandler = new Handler();
        
	}
	
	private int getCurSelection() {
		return listView!=null ? listView.getFirstVisiblePosition() : 0;
	}
	
	private void loadData() {
		// Comma-joined class ids, e.g. classes 4 and 9 become "4,9"; empty when there are no
		// classes.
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
		
		List<Info> noticeList = Cache.newsDatas.get(NewsType.notice.getCode());
		// The cached notice count becomes the skip offset; no entry means 0.
		int skipCount = noticeList == null ? 0 : noticeList.size();
		curSelection = getCurSelection();
		String userToken = App.getUsersConfig().userToken;
		String timestamp = "" + System.currentTimeMillis();
		String skip = String.valueOf(skipCount);
		String limit = String.valueOf(DEFAULT_LIMIT);
		// Falls back to the current time in milliseconds when no update time is stored.
		String updateTime = DBModel.getLastUpdateTimeOfInfo(NewsType.notice.getCode());
		if(updateTime==null)
		{
			updateTime = "" + System.currentTimeMillis();
		}
		RequestQueryNewList requestQueryNewList = new RequestQueryNewList(userToken,timestamp,
				classIds, schoolId, skip, limit, String.valueOf(NewsType.notice.getCode()), updateTime);
		// The request runs on a separate thread and calls onRequestResult when done.
		new RequestServerThread(requestQueryNewList, null, this).start();
	}
	
	private void refresh() {
		// A null entry makes the next load start at offset 0 and stops updateView from showing old
		// notices.
		Cache.newsDatas.put(NewsType.notice.getCode(), null);
		loadData();
	}
	
	private void updateView()
	{
		// Sorting a copy keeps the cached list's order as stored.
		List<Info> allInfos = new ArrayList<Info>();
		if(Cache.newsDatas!=null && Cache.newsDatas.size()>0)
		{
			List<Info> temp = Cache.newsDatas.get(NewsType.notice.getCode());
			if (temp != null) {
				allInfos.addAll(temp);
				App.sortInfoList(allInfos);
				adapter = new NoticeAdapter(allInfos);
		        listView.setAdapter(adapter);
		        listView.setSelection(curSelection);
		        return;
			}
		}
		// Nothing cached for notices: fetch instead, and the reply calls updateView again.
		loadData();
	}
	

	@Override
	public void onRequestResult(RequestBase result) {
		// The reply is handed to requestResultHandler, and onLoad is called for every reply, so
		// the indicators stop whatever the outcome.
		Message msg = requestResultHandler.obtainMessage();
		msg.obj = result;
		requestResultHandler.sendMessage(msg);
		onLoad();		
	}
	
	private class NoticeAdapter extends BaseAdapter{
		private List<Info> infos = new ArrayList<Info>();
		
		/**
		 * A null list, as passed by initView, gives an empty adapter; otherwise the items are
		 * copied.
		 */
		public NoticeAdapter(List<Info> infos) {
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
				convertView = context.getLayoutInflater().inflate(R.layout.notice_item, null);
				holder.noticeContent = (TextView) convertView.findViewById(R.id.noticeContent);
				holder.tvFrom = (TextView) convertView.findViewById(R.id.tvFrom);
				holder.tvReply = (TextView) convertView.findViewById(R.id.tvReply);
				holder.tvPublishTime = (TextView) convertView.findViewById(R.id.tvPublishTime);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Content is parsed as HTML with a MxgsaTagHandler bound to the host activity.
			holder.noticeContent.setText(Html.fromHtml(infos.get(position).content, null, new MxgsaTagHandler(context)));
			String realName = infos.get(position).realName==null ? "": infos.get(position).realName;
			holder.tvFrom.setText("来自:"+realName);
			String fromat = context.getResources().getString(
					R.string.form_text_reply);
			if(infos.get(position).commentCount!=null)
			{
				// a recycled row may have been hidden by an item without comments
				holder.tvReply.setVisibility(View.VISIBLE);
				holder.tvReply.setText(String.format(fromat,infos.get(position).commentCount));
			}else
			{
				// Rows without a comment count hide the reply field instead of leaving it blank.
				holder.tvReply.setVisibility(View.GONE);
			}
			holder.tvPublishTime.setText(infos.get(position).friendTime);
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,NewsDetailActivity.class);
					intent.putExtra("KEY_NEWS_TYPE", NewsType.notice.getCode());
					// The item comes from the fragment's current adapter at the position bound to
					// this row.
					intent.putExtra("KEY_NEWS_DATA", adapter.getItem(position));
					startActivity(intent);
				}
			});

			return convertView;
		}
		
		private final class ViewHolder {
			public TextView noticeContent;
			public TextView tvFrom;
			public TextView tvReply;
			public TextView tvPublishTime;
		}
		
	}
	
	private void onLoad() {
		// Runs on mHandler so the list view is changed only on its own looper.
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
		// After a 2000 ms delay, clears the notice cache and loads from offset 0.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				refresh();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		// After a 2000 ms delay, loads the next page after the cached notices.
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
			// The notice notification broadcast triggers the same clear-and-reload as a pull-down,
			// with no delay.
			if("INTENT_ACTION_MENU_NOTIFICATION_NOTICE".equals(intent.getAction())){
				refresh();
			}
		}
		
	}

}
