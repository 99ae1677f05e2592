/*
 * Shows one student's growth records: a header with the student's photo, name and age, and a
 * pull-to-refresh list of that student's trends that carry pictures or videos. onCreate reads the
 * student id from the intent and closes the screen if it is missing; otherwise initView fills the
 * header and calls updateView. updateView redraws from studentTrends and then always asks the
 * server for the next page through loadData. The reply arrives on a request thread and passes
 * through requestResultHandler, which calls updateView again when rows were added. Pages therefore
 * keep loading one after another until a reply is empty or fails, and refresh empties
 * studentTrends to start again from skip 0.
 */
package com.galrovan.androidapp.ui.teacher;

import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.galrovan.androidapp.business.serveragent.RequestListener;
import com.galrovan.androidapp.business.serveragent.RequestServerThread;
import com.galrovan.androidapp.business.serveragent.datas.RequestBase;
import com.galrovan.androidapp.business.serveragent.datas.RequestQueryStudentTrendList;
import com.galrovan.androidapp.business.serveragent.datas.RequestQueryStudentTrendList.TrendListData;
import com.galrovan.androidapp.business.userdata.ClassInfo;
import com.galrovan.androidapp.business.userdata.UserInfo;
import com.galrovan.androidapp.database.DBModel;
import com.galrovan.androidapp.ui.comm.ImageLoaderActivity;
import com.galrovan.androidapp.ui.comm.StudentTrendAdapter;
import com.galrovan.androidapp.ui.view.xlistview.XListView;
import com.galrovan.androidapp.ui.view.xlistview.XListView.IXListViewListener;

import java.util.ArrayList;
import java.util.List;

public class GrowingupFilesActivity extends ImageLoaderActivity implements RequestListener,
		IXListViewListener {
	/**
	 * Intent extra holding the int user id of the student to show; a missing extra reads as -1.
	 */
	public static final String KEY_STUDENT_ID = "KEY_STUDENT_ID";

	private XListView listView;
	private String schoolId;
	private int studentId;
	private TextView emptyText;
	/**
	 * Every trend row received so far, in arrival order, including rows without media; its size is
	 * the skip of the next page request.
	 */
	private List<TrendListData> studentTrends = new ArrayList<TrendListData>();

	/**
	 * First visible list position, saved just before each page request and restored after the
	 * adapter is rebuilt from the reply.
	 */
	private int curSelection = 0;
	private StudentTrendAdapter adapter;

	/**
	 * Created in initView on the main thread, so the runnables posted to it touch the list view
	 * from that thread.
	 */
	private Handler mHandler;

	/** The thread of the latest page request; replies of earlier ones are dropped. */
	private int pageRequestId;

	private static final int DEFAULT_LIMIT = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.growingup_files_activity);
		ActivityStack.push(this);

		studentId = getIntent().getIntExtra(KEY_STUDENT_ID, -1);
		if (studentId == -1) {
			Toast.makeText(this, "没有学生ID。", Toast.LENGTH_LONG).show();
			finish();
		} else {
			// 获取主要数据
			schoolId = String.valueOf(DBModel.fetchSchool().schoolId);
			initView();
		}
	}

	private void initView() {
		ImageButton btnBack = (ImageButton) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		emptyText = (TextView) findViewById(R.id.emptyText);

		// 显示用户头像，姓名，年龄
		UserInfo student = DBModel.fetchUserInfo(studentId);
		ImageView logo = (ImageView) findViewById(R.id.logo);
		// Only icons given as a server path under /uploadfiles/ are loaded, prefixed with the
		// server URL; any other value leaves the layout's default image.
		if (student.icon != null && student.icon.startsWith("/uploadfiles/")) {
			imageLoader.displayImage(App.getServerUrl() + student.icon,
					logo, options, animateFirstListener);
			logo.setScaleType(ScaleType.CENTER_CROP);
		}
		
		TextView logoText = (TextView) findViewById(R.id.logoText);
		String realName = student.realName;
		String age = String.valueOf(student.age);
		String compText = realName + "，" + age + "岁";
		SpannableString ssText = new SpannableString(compText);
		// Only the name is red: for a three-character name and age 5 the text is the name, a
		// comma, 5 and 岁, and the span covers 0 to 3.
		ssText.setSpan(new ForegroundColorSpan(Color.RED), 0, realName.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		logoText.setText(ssText);
		
		listView = (XListView) findViewById(R.id.listView);
		// 设置能够刷新和下拉加载
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
		mHandler = new Handler();

		updateView();
	}

	private int getCurSelection() {
		return listView != null ? listView.getFirstVisiblePosition() : 0;
	}

	private void loadData() {
		// Joins every class id with commas: classes 3 and 7 give ",3,7", and the leading comma is
		// cut to "3,7"; with no classes the string stays empty.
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

		// Skip counts every row held, including rows hidden for lack of media, so after two full
		// pages of 10 the next request asks for skip 20.
		int start = studentTrends == null ? 0 : studentTrends.size();
		// 获取上次选中的index
		curSelection = getCurSelection();
		String userToken = App.getUsersConfig().userToken;
		String timestamp = System.currentTimeMillis() + "";
		String studentId = String.valueOf(this.studentId);
		String skip = String.valueOf(start);
		String limit = String.valueOf(DEFAULT_LIMIT);
		String updateTime = null;
		RequestQueryStudentTrendList requestQueryStudentTrendList = new RequestQueryStudentTrendList(
				userToken, timestamp, classIds, schoolId, studentId, skip,
				limit, updateTime);
		RequestServerThread pageRequest = new RequestServerThread(requestQueryStudentTrendList, null, this);
		// Only this request's page is taken: one still in flight asked for the same skip (load more
		// during the page chain) or for the list that a refresh has since cleared.
		pageRequestId = (int) pageRequest.getId();
		pageRequest.start();
	}

	private void refresh() {
		studentTrends.clear();
		loadData();
	}

	/**
	 * Rebuilds the adapter from the filtered rows each time rather than updating it; the empty
	 * text is shown unless at least one row has a video or picture string.
	 */
	private void updateView() {
		// 默认显示为空
		emptyText.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		if (studentTrends != null && studentTrends.size() > 0) {
			ArrayList<TrendListData> trends = new ArrayList<TrendListData>();
			for (TrendListData trend : studentTrends) {
				if (((trend.studentTrend.videos != null && trend.studentTrend.videos
						.length() > 0) || (trend.studentTrend.pics != null && trend.studentTrend.pics
						.length() > 0))) {
					trends.add(trend);
				}
			}
			if (trends.size() > 0) {
				// 包含有效图片和视频的记录不为空，显示，并隐藏emptyView
				emptyText.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);

				// 按照时间进行排序
				App.sortTrendList(trends);

				// 创建adapater进行绑定
				adapter = new StudentTrendAdapter(this, trends,
						imageLoader, options);
				listView.setAdapter(adapter);

				// 对上次选中的index进行定位
				listView.setSelection(curSelection);
			}
		}

		// 从服务器拉数据
		loadData();
	}

	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	
	/**
	 * Created with the activity, so it runs on the main thread; only a successful response (code
	 * 0) to the latest page request, with a non-empty list, changes the data.
	 */
	private Handler requestResultHandler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg.obj != null && msg.arg1 == pageRequestId) {
				RequestBase result=(RequestBase) msg.obj;
				if(result!=null){
					if(result.getRequestName().equals(RequestQueryStudentTrendList.class.getSimpleName())){
   					if(result.responseCode==0){
   						RequestQueryStudentTrendList requestQueryStudentTrendList=(RequestQueryStudentTrendList)result;
   						// An empty page adds nothing and skips updateView, so no further page is
   						// requested; this ends the chain of loads.
   						if(requestQueryStudentTrendList.data.list!=null&&requestQueryStudentTrendList.data.list.size()>0){
   							studentTrends.addAll(requestQueryStudentTrendList.data.list);
         					// 更新界面
   							updateView();
   						}
   					}
   				}
   			}
		}
			
		}
	};

	@Override
	public void onRequestResult(RequestBase result) {
		// Hands the result to requestResultHandler so list and view changes happen on its thread,
		// not the caller's, together with the id of the request thread that calls here.
		Message msg = requestResultHandler.obtainMessage();
		msg.obj = result;
		// Both this id and pageRequestId are cut to int the same way, so the check in
		// handleMessage compares values of the same form.
		msg.arg1 = (int) Thread.currentThread().getId();
		requestResultHandler.sendMessage(msg);
		// 获取到结果后页面刷新拨轮结束
		onLoad();
	}

	/**
	 * Runs after every result, matched or not, on the request thread, so the pull header and
	 * footer are reset through mHandler on the main thread.
	 */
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
		// Waits two seconds on the main thread, then empties the rows and requests skip 0.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				refresh();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		// Requests the next page after two seconds; skip is the row count at that moment.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				loadData();
			}
		}, 2000);
	}

	@Override
	public void onPause() {
		// Reports the pause to the analytics library before the activity's own pause handling.
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	public void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Matches the push in onCreate, which runs even when the screen finishes at once for a
		// missing id.
		ActivityStack.pop(this);
		super.onDestroy();
	}
}
