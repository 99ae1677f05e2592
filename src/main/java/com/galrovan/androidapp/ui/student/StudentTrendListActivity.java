/*
 * Shows a paged list of student trends held in the shared Cache and lets the user reply to one
 * trend. Pages are fetched on a RequestServerThread, with the offset set to the number of trends
 * already cached. The activity receives the result in onRequestResult and forwards it to
 * requestResultHandler, which stores the page in Cache and rebuilds the list through updateView.
 * The reply panel, selectedTrend and the loading dialog are shared state, changed by scroll
 * events, list buttons and the handler messages. A broadcast receiver registered in onCreate and
 * unregistered in onDestroy reloads the list from its first page.
 */
package com.galrovan.androidapp.ui.student;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.galrovan.androidapp.R;
import com.galrovan.androidapp.app.ActivityStack;
import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.app.Cache;
import com.galrovan.androidapp.business.serveragent.RequestListener;
import com.galrovan.androidapp.business.serveragent.RequestServerThread;
import com.galrovan.androidapp.business.serveragent.datas.RequestBase;
import com.galrovan.androidapp.business.serveragent.datas.RequestPubStudentTrendReply;
import com.galrovan.androidapp.business.serveragent.datas.RequestQueryStudentTrendList;
import com.galrovan.androidapp.business.userdata.ClassInfo;
import com.galrovan.androidapp.business.userdata.StudentTrend;
import com.galrovan.androidapp.business.userdata.enums.PushType;
import com.galrovan.androidapp.business.userdata.enums.ReplyType;
import com.galrovan.androidapp.database.DBModel;
import com.galrovan.androidapp.ui.comm.ImageLoaderActivity;
import com.galrovan.androidapp.ui.comm.TrendAdapter;
import com.galrovan.androidapp.ui.comm.TrendListener;
import com.galrovan.androidapp.ui.view.dialog.LoadingDialog;
import com.galrovan.androidapp.ui.view.xlistview.XListView;
import com.galrovan.androidapp.ui.view.xlistview.XListView.IXListViewListener;

import java.util.List;

public class StudentTrendListActivity extends
ImageLoaderActivity implements RequestListener, IXListViewListener {

	/**
	 * Page size sent as the query limit; together with the cached-count offset, each load requests
	 * the next 10 trends after those already cached.
	 */
	private final static int DEFAULT_LIMIT = 10;
	/**
	 * Message codes for the loading-dialog handler: show it, set its status text from msg.obj, or
	 * dismiss it.
	 */
	private final static int LOADING_SHOW = 0;
	private final static int LOADING_UPDATE = 1;
	private final static int LOADING_CLOSE = 2;
	
    private XListView listView;
    private Handler mHandler;
    private ViewGroup replyEditPanel;
    private EditText editReply;
    private Button btnSendReplay;
    /**
     * Trend that the reply panel targets; it is set only when the panel is shown from
     * onBtnReplyClick, and reset to null whenever the panel is hidden.
     */
    private StudentTrend selectedTrend = null;
    private TrendAdapter adapter;
    /**
     * Captured once in onCreate and used for list queries, whereas doPublishReply reads the school
     * from DBModel again on each call.
     */
    private String schoolId;
    private LoadingDialog loading;
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.student_trend_list_activity);
		ActivityStack.push(this);
		// Must stay paired with unregisterReceiver in onDestroy, or the receiver stays registered
		// after the activity is gone.
		registerReceiver(receiver, new IntentFilter("INTENT_ACTION_MENU_NOTIFICATION_TREND"));
		
		// Assumes DBModel.fetchSchool() returns a school here, since its schoolId is read
		// directly.
		this.schoolId = String.valueOf(DBModel.fetchSchool().schoolId);
		
		initView();
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(receiver);
		ActivityStack.pop(this);
		super.onDestroy();
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}

	private void initView() {
		loading = new LoadingDialog(this, R.style.LoadingDialogStyle);
		
		listView = (XListView) findViewById(R.id.listView);
        listView.setPullLoadEnable(true);
        listView.setXListViewListener(this);
        // Created on the main thread, so runnables posted to it from onLoad, onRefresh and
        // onLoadMore run on the UI thread.
        mHandler = new Handler();
        
        listView.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {				
				// When a touch scroll starts, the reply panel is hidden and the selection is
				// cleared, so the panel and selectedTrend stay in step.
				switch (scrollState) {
				// 当开始滑动
				case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					replyEditPanel.setVisibility(View.GONE);
					selectedTrend = null;
					break;
				}
			}
			
			@Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
            }
		});
        
        ImageButton btnBack = (ImageButton) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
        ImageView logo = (ImageView) findViewById(R.id.logo);
        // Only icons with a relative upload path are loaded, prefixed with the server URL:
        // "/uploadfiles/a.jpg" becomes the server URL followed by "/uploadfiles/a.jpg". Any other
        // icon leaves the logo as the layout defines it.
        if (App.getUsersConfig().icon != null && App.getUsersConfig().icon.startsWith("/uploadfiles/")) {
    		imageLoader.displayImage(App.getServerUrl() + App.getUsersConfig().icon, logo, options, animateFirstListener);
    		logo.setScaleType(ScaleType.CENTER_CROP);
        }
        TextView logoText = (TextView) findViewById(R.id.logoText);
        String realName = App.getUsersConfig().realName;
        String age = String.valueOf(App.getUsersConfig().age);
        // For realName "Li" and age 5 this gives "Li，5岁", and the span colours only the first
        // realName.length() characters (here "Li") red.
        String compText = new StringBuilder(realName).append("，").append(age).append("岁").toString();
        SpannableString ssText = new SpannableString(compText);
        ssText.setSpan(new ForegroundColorSpan(0xFFFF0000), 0, realName.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        logoText.setText(ssText);
        
        replyEditPanel = (ViewGroup) findViewById(R.id.replyEditPanel);
        editReply = (EditText) findViewById(R.id.editReply);
        btnSendReplay = (Button) findViewById(R.id.btnSendReplay);
        btnSendReplay.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String replyContent = editReply.getText().toString();
				// Sends only when there is text and a trend is selected; the edit box is not
				// cleared here.
				if ((replyContent != null && replyContent.length() > 0) && selectedTrend != null) {
					doPublishReply(String.valueOf(ReplyType.text.getCode()), replyContent, selectedTrend);
				}
			}
		});
        
        updateView();
	}
	
	public void doPublishReply(String replyType, String textContent, StudentTrend trend) {
		// The panel is hidden and the selection cleared before the request is sent, so the send
		// button does nothing more until a trend is chosen again.
		replyEditPanel.setVisibility(View.GONE);
		selectedTrend = null;
		
		// SHOW is queued before UPDATE on the same handler, so the dialog is already showing when
		// UPDATE checks isShowing and sets the status text.
		handler.sendEmptyMessage(LOADING_SHOW);
		Message msg = handler.obtainMessage(LOADING_UPDATE, "评论发布中...");
		handler.sendMessage(msg);
		
		String authToken = App.getUsersConfig().userToken;
		String curTime = String.valueOf(System.currentTimeMillis());
		String schoolId = String.valueOf(DBModel.fetchSchool().schoolId);
		String content = textContent;
		String infoId = String.valueOf(trend.infoId);
		RequestPubStudentTrendReply request = new RequestPubStudentTrendReply(authToken, curTime, schoolId, content, infoId, replyType);
		// The activity is the request listener, so the result comes back through onRequestResult.
		RequestServerThread thread = new RequestServerThread(request, null, this);
		thread.start();
	}
	
	private int getCurSelection() {
		// Returns the first visible row, or 0 before the list exists; loadData saves it so that
		// updateView can restore the scroll position after replacing the adapter.
		return listView != null ? listView.getFirstVisiblePosition() : 0;
	}
	
	/**
	 * Joins all class ids with commas: classes 3 and 7 give ",3,7", and stripping the first
	 * character leaves "3,7". With no classes the ids string stays empty. The offset is the cached
	 * count, so a cache of 20 requests the trends from offset 20 onward.
	 */
	private void loadData() {
		String classIds = "";
		List<ClassInfo> classes = DBModel.fetchClasses();
		if (classes != null && classes.size() > 0) {
			for (ClassInfo classInfo : classes) {
				classIds += "," + classInfo.classId;
			}
			if (classIds.length() > 0) classIds = classIds.substring(1);
		}
		int cachedCount = (Cache.studentTrendDatas == null ? 0 : Cache.studentTrendDatas.size());
		curSelection = getCurSelection();
		RequestQueryStudentTrendList request = new RequestQueryStudentTrendList(App.getUsersConfig().userToken,  System.currentTimeMillis() + "", classIds, schoolId, null, String.valueOf(cachedCount), String.valueOf(DEFAULT_LIMIT), null);
		RequestServerThread thread = new RequestServerThread(request, null, this);
		thread.start();
	}
	
	private void refresh() {
		// Emptying the cache makes the next offset 0, so the first page is fetched again.
		Cache.studentTrendDatas.clear();
		loadData();			
	}
	
	private void updateView() {
		// With cached trends, the unread marker is cleared and a new adapter is built over the
		// cached list. With none, a load is started, and a non-empty result calls this method
		// again.
		if (Cache.studentTrendDatas != null && Cache.studentTrendDatas.size() > 0) {
			Cache.clearUnreadTrend(this);
			adapter = new TrendAdapter(this, Cache.studentTrendDatas, trendListener, imageLoader, options);
			listView.setAdapter(adapter);
			listView.setSelection(curSelection);
		} else {
			loadData();
		}
	}
	
	@Override
	public void onRequestResult(RequestBase result) {
		// Closes the loading dialog, passes the result to requestResultHandler, then ends the
		// list's pull indicators through mHandler.
		handler.sendEmptyMessage(LOADING_CLOSE);
		Message msg = requestResultHandler.obtainMessage();
		msg.obj = result;
		requestResultHandler.sendMessage(msg);
		onLoad();
	}
	
	private void onLoad() {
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
		// Refresh and load-more each run 2000 ms after the pull gesture, on the UI thread.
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
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (loading != null) {
				switch (msg.what) {
				case LOADING_SHOW:
					if (!isFinishing() && !loading.isShowing()) {
						loading.show();
					}
					break;
				case LOADING_UPDATE:
					if (!isFinishing() && loading.isShowing() && msg.obj != null) {
						loading.updateStatusText((String)msg.obj);
					}
					break;
				case LOADING_CLOSE:
					if (!isFinishing() && loading.isShowing()) {
						loading.dismiss();
					}
					break;
				}
			}
		};
	};
	
	/**
	 * Scroll position saved by loadData before a request and applied by updateView once the new
	 * adapter is set.
	 */
	private int curSelection = 0;
	
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	
	/**
	 * Given to each TrendAdapter built by updateView; reply callbacks from list rows pass through
	 * here.
	 */
	private TrendListener trendListener = new TrendListener() {

		@Override
		public void onPublishReply(String replyType, String textContent,
				StudentTrend trend) {
			doPublishReply(replyType, textContent, trend);			
		}

		@Override
		public void onBtnReplyClick(int position) {		
			// Toggles the panel: while it is visible, tapping any row's reply button hides it
			// rather than switching to that row's trend.
			if (replyEditPanel.getVisibility() == View.VISIBLE) {
				replyEditPanel.setVisibility(View.GONE);
				selectedTrend = null;
			} else {
				selectedTrend = adapter.getItem(position).studentTrend;
				replyEditPanel.setVisibility(View.VISIBLE);
			}
		}
	};
	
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
	
	private class RefreshReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			DBModel.clearUnread(PushType.trend.getCode());
			
			Intent menuRefreshIntent = new Intent("INTENT_ACTION_MENU_REFRESH");
			context.sendBroadcast(menuRefreshIntent);
			
			refresh();	
		}
		
	}
	
	private RefreshReceiver receiver = new RefreshReceiver();
	
    @SuppressLint("HandlerLeak")
	private Handler requestResultHandler = new Handler() {
		// Runs on the main thread and dispatches on the request class's simple name. A successful
		// reply shows a toast and broadcasts INTENT_ACTION_MENU_TRENDLIST but does not reload this
		// list.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.obj != null) {
				RequestBase result = (RequestBase) msg.obj;
				if (result != null) {
					if (result.getRequestName().equals(RequestPubStudentTrendReply.class.getSimpleName())) {
						if (result.responseCode == 0) {
							Toast.makeText(StudentTrendListActivity.this, "发布评论成功。", Toast.LENGTH_LONG).show();
							
							Intent intent = new Intent("INTENT_ACTION_MENU_TRENDLIST");
							sendBroadcast(intent);
						} else {
							Toast.makeText(StudentTrendListActivity.this, "发布评论失败！" + result.responseMessage, Toast.LENGTH_LONG).show();
						}
					} else if (result.getRequestName().equals(RequestQueryStudentTrendList.class.getSimpleName())) {
						if (result.responseCode == 0) {
							RequestQueryStudentTrendList request = (RequestQueryStudentTrendList) result;
							// An empty page changes nothing and does not call updateView, so an
							// empty cache does not start another load from here.
							if (request.data.list != null && request.data.list.size() > 0) {
								Cache.cacheTrendDatas(request.data.list);
								updateView();
							}
						}
					}
				}
			}
		};
	};
}
