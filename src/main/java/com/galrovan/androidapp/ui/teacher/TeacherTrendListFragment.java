/*
 * Shows a teacher the student trends of all their classes, loaded page by page from the server,
 * and lets them reply to a trend or open the publish screen. loadData sends a
 * RequestQueryStudentTrendList on a RequestServerThread, with skip set to the size of the shared
 * Cache.studentTrendDatas. The request thread calls onRequestResult, which forwards the result to
 * requestResultHandler. That handler caches a non-empty page and rebuilds the adapter in
 * updateView. refresh clears the shared cache first, so the next load starts again at skip 0.
 * Replies go through doPublishReply, which shows the loading dialog until the result arrives.
 */
package com.galrovan.androidapp.ui.teacher;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.galrovan.androidapp.R;
import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.app.Cache;
import com.galrovan.androidapp.business.serveragent.RequestListener;
import com.galrovan.androidapp.business.serveragent.RequestServerThread;
import com.galrovan.androidapp.business.serveragent.datas.RequestBase;
import com.galrovan.androidapp.business.serveragent.datas.RequestPubStudentTrendReply;
import com.galrovan.androidapp.business.serveragent.datas.RequestQueryStudentTrendList;
import com.galrovan.androidapp.business.userdata.ClassInfo;
import com.galrovan.androidapp.business.userdata.StudentTrend;
import com.galrovan.androidapp.business.userdata.enums.ReplyType;
import com.galrovan.androidapp.database.DBModel;
import com.galrovan.androidapp.network.NetUtil;
import com.galrovan.androidapp.ui.comm.ImageLoaderFragment;
import com.galrovan.androidapp.ui.comm.TrendAdapter;
import com.galrovan.androidapp.ui.comm.TrendListener;
import com.galrovan.androidapp.ui.comm.TrendPublishActivity;
import com.galrovan.androidapp.ui.main.GalroVanMain;
import com.galrovan.androidapp.ui.view.dialog.LoadingDialog;
import com.galrovan.androidapp.ui.view.xlistview.XListView;

import java.util.List;

/**
 * Acts as the RequestListener for every request it starts and as the pull-to-refresh listener of
 * its XListView.
 */
public class TeacherTrendListFragment extends ImageLoaderFragment implements RequestListener, XListView.IXListViewListener{
	
	/**
	 * Page size sent as limit; with 20 trends cached, the next load asks for skip 20, limit 10.
	 */
	private static final int DEFAULT_LIMIT = 10;
	/**
	 * Message codes that handler uses to show, relabel and dismiss the loading dialog.
	 */
	private static final int LOADING_SHOW = 0, LOADING_UPDATE = 1, LOADING_CLOSE = 2;
    
    /**
     * Set in onAttach and set to null in onDestroy; requestResultHandler drops replies once it is
     * null.
     */
    private GalroVanMain context;
    private LoadingDialog loading;    
    private XListView listView;
    private EditText editReply;
    private Button btnSendReplay;
    private ViewGroup replyEditPanel;
    
    private String schoolId;
    /**
     * The trend that the reply panel's send button targets; it is reset to null whenever the panel
     * is hidden.
     */
    private StudentTrend selectedTrend = null;
        
    @SuppressLint("HandlerLeak")
	private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            
            if (loading == null || getActivity() == null) { // 异常解决方案
            	return;
            }
            
            switch (msg.what) {
            case LOADING_SHOW:
            	if (!getActivity().isFinishing() && !loading.isShowing()) {
            		loading.show();
            	}
                break;
            case LOADING_UPDATE:           	
	           	if (!getActivity().isFinishing() && loading.isShowing()) {
	        		if (msg.obj != null) {
	        			loading.updateStatusText((String)msg.obj);
	        		}
	        	}
                break;
            case LOADING_CLOSE:
            	if (null != loading && !getActivity().isFinishing() && loading.isShowing()) {
            		loading.dismiss();
            	}
                break;
            default:
                break;
            }
        }
    };
    
    private TrendAdapter adapter;

    /**
     * First visible row, taken before a page load and restored after the adapter is rebuilt, so
     * the list keeps its place.
     */
    private int curSelection = 0;

    /** The thread of the latest list request; replies of earlier ones are dropped. */
    private int pageRequestId;

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private RefreshReceiver receiver = new RefreshReceiver();

    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onAttach runs before onCreate, so context is already the host activity here. Both the
        // net-connect and the trend-push actions trigger a refresh in RefreshReceiver.
        context.registerReceiver(receiver, new IntentFilter("INTENT_ACTION_NET_CONNECT"));
        context.registerReceiver(receiver, new IntentFilter("INTENT_ACTION_MENU_NOTIFICATION_TREND"));
        // The school id is read once here for list requests; doPublishReply reads it again on each
        // call.
        schoolId = "" + DBModel.fetchSchool().schoolId;
        
        App.checkAndUpdateContact();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.trend_list_fragment, null);
        initView(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initTitleRightBtn();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must be GalroVanMain, or this cast throws ClassCastException.
        context = (GalroVanMain) activity;
    }

    @Override
    public void onDestroy() {
        // Unregisters while context is still set; it is nulled on the next line.
        context.unregisterReceiver(receiver);
        context = null;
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

    /**
     * Needs context from onAttach. Also creates mHandler, which onLoad, onRefresh and onLoadMore
     * post to. The first load starts only when the network is connected; otherwise a later
     * net-connect broadcast refreshes the list.
     */
    private void initView(View view) {
    	context.setTitleText("动态发布");
        loading = new LoadingDialog(context, R.style.LoadingDialogStyle);
        
        ImageView logo = (ImageView) view.findViewById(R.id.logo);
		// Only icon paths under "/uploadfiles/" are loaded, prefixed with the server URL.
		if (App.getUsersConfig().icon != null && App.getUsersConfig().icon.startsWith("/uploadfiles/")) {
			imageLoader.displayImage(App.getServerUrl() + App.getUsersConfig().icon, logo, options, animateFirstListener);
	        logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		
		TextView logoText = (TextView) view.findViewById(R.id.logoText);
		logoText.setText(App.getUsersConfig().realName);
		        
        listView = (XListView) view.findViewById(R.id.listView);
        listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		mHandler = new Handler();
        // 手指拖动列表时隐藏回复框
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {				
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:					
				        replyEditPanel.setVisibility(View.GONE);
				        // Clearing the target keeps the send button from replying to a trend whose
				        // panel is hidden.
				        selectedTrend = null;
					break;					
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {			}
		});
		
		replyEditPanel = (ViewGroup)view.findViewById(R.id.replyEditPanel);
		editReply = (EditText)view.findViewById(R.id.editReply);
		btnSendReplay = (Button)view.findViewById(R.id.btnSendReplay);
		btnSendReplay.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				String replyContent = editReply.getText().toString();
				// Nothing is sent for empty text or when no trend is selected; the reply type is
				// the text code.
				if (replyContent != null && replyContent.length() > 0 && selectedTrend != null) {
					doPublishReply(String.valueOf(ReplyType.text.getCode()), replyContent, selectedTrend);
				}
			}
		});
		
		if (NetUtil.isNetConnected(context)) {
            updateView();
        }
    }

    /**
     * Called from onViewCreated; puts a publish button into the host's title bar that opens
     * TrendPublishActivity.
     */
    public void initTitleRightBtn() {
        if (context != null) {
        	ImageButton publishBtn = new ImageButton(context);
        	publishBtn.setImageResource(R.drawable.btn_trend_publish);
        	publishBtn.setBackgroundDrawable(null);
        	publishBtn.setOnClickListener(rightBtnlistener);
            context.setPublishBtn(publishBtn);
        }
    }
    
    private View.OnClickListener rightBtnlistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {			
			Intent intent = new Intent(context, TrendPublishActivity.class);
			// When the publish screen returns RESULT_OK, onActivityResult refreshes the list.
			startActivityForResult(intent, 0);
		}
	};

    /**
     * Given to each TrendAdapter. A reply tap toggles the panel, so a second tap on any row hides
     * it and clears the target.
     */
    private TrendListener trendListener = new TrendListener() {
		@Override
		public void onPublishReply(String replyType, String textContent, StudentTrend trend) {
			doPublishReply(replyType, textContent, trend);
		}
		@Override
		public void onBtnReplyClick(int position) {
			if (replyEditPanel.getVisibility() == View.VISIBLE) {
		        replyEditPanel.setVisibility(View.GONE);
		        selectedTrend = null;
		    } else {
		    	selectedTrend = adapter.getItem(position).studentTrend;
		    	replyEditPanel.setVisibility(View.VISIBLE);
		    }
		}
	};

    /**
     * Hides the panel before sending. The result only shows a toast; the list is not reloaded.
     */
    public void doPublishReply(String replyType, String textContent, StudentTrend trend) {
    	replyEditPanel.setVisibility(View.GONE);
    	selectedTrend = null;
    	
        // SHOW is queued before UPDATE so the status text is set on a dialog that is already
        // showing.
        handler.sendEmptyMessage(LOADING_SHOW);
        Message msg = handler.obtainMessage(LOADING_UPDATE, "评论发布中...");
        handler.sendMessage(msg);

        String userToken = App.getUsersConfig().userToken;
        String timestamp = String.valueOf(System.currentTimeMillis());
        String schoolId = String.valueOf(DBModel.fetchSchool().schoolId);
        String content = textContent;
        String infoId = String.valueOf(trend.infoId);

        RequestPubStudentTrendReply requestPubStudentTrendReply = new RequestPubStudentTrendReply(userToken, timestamp, schoolId, content, infoId, replyType);
        new RequestServerThread(requestPubStudentTrendReply, null, this).start();
    }

    private int getCurSelection() {
        // Falls back to 0 before the list view exists.
        return listView != null ? listView.getFirstVisiblePosition() : 0;
    }

    public void loadData() {
        // 把教师所有的班级ids拼起来
        String classIds = "";
        // Joins class ids with commas: classes 3 and 7 give ",3,7", then "3,7". With no classes,
        // classIds stays an empty string.
        List<ClassInfo> classes = DBModel.fetchClasses();
        if (classes != null && classes.size() > 0) {
            for (ClassInfo classInfo : classes) {
                classIds = classIds + "," + classInfo.classId;
            }
            if (classIds.length() > 0) {
                classIds = classIds.substring(1);
            }
        }

        int start = Cache.studentTrendDatas == null 
        		? 0 : Cache.studentTrendDatas.size();
        curSelection = getCurSelection();

        String userToken = App.getUsersConfig().userToken;
        String timestamp = "" + System.currentTimeMillis();
        String skip = String.valueOf(start);
        String limit = String.valueOf(DEFAULT_LIMIT);
        String updateTime = null;
        RequestQueryStudentTrendList requestQueryStudentTrendList = new RequestQueryStudentTrendList(userToken, timestamp, classIds, schoolId, null, skip, limit, updateTime);
        RequestServerThread pageRequest = new RequestServerThread(requestQueryStudentTrendList, null, this);
        // Only this request's page is taken: one still in flight asked for the list that a
        // refresh has since cleared, or for the same skip.
        pageRequestId = (int) pageRequest.getId();
        pageRequest.start();
    }

    private void refresh() {
        // Emptying the shared cache makes loadData ask for skip 0, and updateView then lists only
        // new pages.
        Cache.studentTrendDatas.clear();
        loadData();
    }

    private void updateView() {
        // Builds a new adapter over the shared list each time and clears the unread-trend mark.
        // With an empty cache it loads instead; an empty reply does not call back here, so this
        // cannot loop.
        if (Cache.studentTrendDatas != null && Cache.studentTrendDatas.size() > 0) {
            Cache.clearUnreadTrend(context);
            adapter = new TrendAdapter(getActivity(), Cache.studentTrendDatas, trendListener, imageLoader, options);
            listView.setAdapter(adapter);
            listView.setSelection(curSelection);
        } else {
            loadData();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            refresh();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Refreshes on either of the two actions registered in onCreate.
     */
    private class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("INTENT_ACTION_NET_CONNECT".equals(intent.getAction())
                    || "INTENT_ACTION_MENU_NOTIFICATION_TREND".equals(intent.getAction())) {
                refresh();
            }
        }
    }

    /**
     * Runs on the same looper as handler, so list and toast changes happen there and not on the
     * request thread.
     */
    private Handler requestResultHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			// After onDestroy context is null, and a reply that comes later is dropped.
			if (msg.obj != null && context != null) {
				RequestBase result = (RequestBase) msg.obj;
				if (result != null) {
					// Replies are matched to requests by simple class name; a responseCode of 0
					// means success. A list reply counts only for the latest list request.
					if (result.getRequestName().equals(RequestPubStudentTrendReply.class.getSimpleName())) {
						if (result.responseCode == 0) {
							Toast.makeText(context, "发布评论成功。", Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(context, "发布评论失败！" + result.responseMessage, Toast.LENGTH_LONG).show();
						}
					} else if (result.getRequestName().equals(RequestQueryStudentTrendList.class.getSimpleName()) && msg.arg1 == pageRequestId) {
						if (result.responseCode == 0) {
							RequestQueryStudentTrendList requestQueryStudentTrendList = (RequestQueryStudentTrendList) result;
							// An empty or missing page leaves the list unchanged; the pull
							// indicators are still stopped by onLoad.
							if (requestQueryStudentTrendList.data.list != null && requestQueryStudentTrendList.data.list.size() > 0) {
					            Cache.cacheTrendDatas(requestQueryStudentTrendList.data.list);
					            updateView();
							}
						}
					}					
				}
			}
		};
    };
    
    @Override
	public void onRequestResult(RequestBase result) {
    	// Results are passed through handlers rather than used here, so dialog and list changes
    	// run on the handler's looper; the id of the request thread that calls here goes along.
    	handler.sendEmptyMessage(LOADING_CLOSE);
    	Message msg = requestResultHandler.obtainMessage();
		msg.obj = result;
		// Thread ids are long and truncated to int on both sides of the comparison.
		msg.arg1 = (int) Thread.currentThread().getId();
		requestResultHandler.sendMessage(msg);
		
		// Both pull indicators are stopped whatever the request was.
		onLoad();
	}
	
	
	private void onLoad() {
		// Posted because this is reached from the request thread, and the list view must be
		// changed on the thread that owns it.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				listView.stopRefresh();
				listView.stopLoadMore();
				listView.setRefreshTime("刚刚");
			}			
		});
		
	}
	
    /**
     * Created in initView, so the pull callbacks and onLoad need the view to exist first.
     */
    private Handler mHandler;
	@Override
	public void onRefresh() {
		// Waits 2000 ms, then clears the cache and reloads from skip 0.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {				
				refresh();
			}
		}, 2000);
	}
	
	@Override
	public void onLoadMore() {
		// Waits 2000 ms, then requests the next page after the cached trends.
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {				
				loadData();
			}
		}, 2000);
	}

}
