/*
 * Shows one class's homework for one day, with buttons that step a day back or forward and a date
 * picker. Each day change calls loadData, which raises the loading dialog through handler and
 * sends a RequestQueryHomework on a RequestServerThread. The reply goes through onRequestResult,
 * which closes the dialog, into requestResultHandler. That handler stores the returned list in
 * Cache.homeWorks under the day text plus the class id, and updateView reads the list for keyCache
 * into a HomeworkAdapter. The day is kept in the static currentDate, which the date buttons, the
 * loader and the reply handler all use.
 */
package com.galrovan.androidapp.ui.teacher;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.galrovan.androidapp.R;
import com.galrovan.androidapp.app.ActivityStack;
import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.app.Cache;
import com.galrovan.androidapp.business.serveragent.RequestListener;
import com.galrovan.androidapp.business.serveragent.RequestServerThread;
import com.galrovan.androidapp.business.serveragent.datas.RequestBase;
import com.galrovan.androidapp.business.serveragent.datas.RequestQueryHomework;
import com.galrovan.androidapp.business.userdata.ClassInfo;
import com.galrovan.androidapp.business.userdata.Homework;
import com.galrovan.androidapp.database.DBModel;
import com.galrovan.androidapp.ui.comm.ImageLoaderActivity;
import com.galrovan.androidapp.ui.view.dialog.LoadingDialog;
import com.galrovan.androidapp.ui.view.imageviewer.activity.ImagePagerActivity;
import com.galrovan.androidapp.ui.view.xlistview.XListView;
import com.galrovan.androidapp.utils.DatePickerUtil;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DisplayHomeworkActivity extends ImageLoaderActivity implements RequestListener, XListView.IXListViewListener {
	public final static String CLASS_ID = "CLASS_ID";
	public final static String CLASS_NAME = "CLASS_NAME";
	/**
	 * Message codes for handler: show the loading dialog, set its status text from msg.obj, and
	 * dismiss it.
	 */
	private static final int LOADING_SHOW = 0;
	private static final int LOADING_UPDATE = 1;
	private static final int LOADING_CLOSE = 2;
	
	private ListView listView;
	private HomeworkAdapter adapter;

	private ImageButton prev;
	private ImageButton next;
	private TextView titleText;
	private TextView textToday;
	private TextView emptyText;

	/**
	 * Day format for currentDate, requests and cache keys; FORMATTER_C only formats the label
	 * shown after a day step.
	 */
	private DateFormat FORMATTER_E = new SimpleDateFormat("yyyy-MM-dd",Locale.US);
	private DateFormat FORMATTER_C = new SimpleDateFormat("yyyy年MM月dd日",Locale.US);
	/**
	 * Static, so one value is shared by every instance of this activity; here it is written only
	 * through FORMATTER_E.
	 */
	public static String currentDate;
	/**
	 * Server id of the class, taken from the locally stored class list in loadData; it stays empty
	 * if that list is empty.
	 */
	private String classId = ""; 
	/**
	 * Set by the reply handler to currentDate plus classId; null until the first successful reply.
	 */
	private String keyCache;
	/**
	 * Position in DBModel.fetchClasses(), read from the "classId" intent extra; -1 means the extra
	 * was absent.
	 */
	private int cur_class_id = 0;
	private String cur_class_name = "";
	/**
	 * Created only in initView, so it stays null when onCreate closes early.
	 */
	private LoadingDialog loading;
	
	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (loading == null || DisplayHomeworkActivity.this == null) {
				return;
			}
			switch (msg.what) {
			case LOADING_SHOW:
				if (!DisplayHomeworkActivity.this.isFinishing()
						&& !loading.isShowing()) {
					loading.show();
				}
				break;
			case LOADING_UPDATE:
				if (!DisplayHomeworkActivity.this.isFinishing()
						&& loading.isShowing() && msg.obj != null) {
					loading.updateStatusText((String) msg.obj);
				}
				break;
			case LOADING_CLOSE:
				if (!DisplayHomeworkActivity.this.isFinishing()
						&& loading.isShowing()) {
					loading.dismiss();
				}
				break;
			default:
				break;
			}
		}
	};
	
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.display_homework_activity);
		ActivityStack.push(DisplayHomeworkActivity.this);
		cur_class_id = this.getIntent().getIntExtra("classId", -1);
		// Without the extra there is no class to load, so the activity closes before any view is
		// set up.
		if(cur_class_id == -1)
		{
			Toast.makeText(this, "请返回选择班级。", Toast.LENGTH_LONG).show();
			finish();
		}else{
			cur_class_name = this.getIntent().getStringExtra("className");
			initView();
		}
	}

	private void initView() {
		loading = new LoadingDialog(this, R.style.LoadingDialogStyle);
		ImageButton btnBack = (ImageButton) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ImageButton btnDateChoose = (ImageButton) findViewById(R.id.btnDateChoose);
		btnDateChoose.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DatePickerUtil
						.showDatePickerDialog(DisplayHomeworkActivity.this,
								textToday, DisplayHomeworkActivity.this,
								DatePickerUtil.DISPLAYHOMEWORK_QUERY,cur_class_id);

			}

		});
		titleText = (TextView) findViewById(R.id.titleText);
		titleText.setText("作业—"+cur_class_name);
		textToday = (TextView) findViewById(R.id.textToday);
		// 加载当天的日期
		Timestamp today = new Timestamp(System.currentTimeMillis());
		// Today's date in yyyy-MM-dd form starts both the label and the first request; the label
		// keeps this form until a day step.
		currentDate = FORMATTER_E.format(today);
		textToday.setText(currentDate);
		// The request starts before emptyText and listView are looked up, but its reply is handled
		// later through requestResultHandler on this thread, after initView has returned.
		loadData(currentDate);

		emptyText = (TextView) findViewById(R.id.emptyText);
		listView = (ListView) findViewById(R.id.listView);

		prev = (ImageButton) findViewById(R.id.prev);
		next = (ImageButton) findViewById(R.id.next);

		prev.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				getPrevDate(); // 得到前一天的日期
				setTitleDate(); // 把日期显示到TextView上
				loadData(currentDate);
			}
		});

		next.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				getNextDate(); // 得到后一天的日期
				setTitleDate(); // 把日期显示到TextView上
				loadData(currentDate);

			}
		});

		updateView();
	}

      /**
       * 得到前一天的日期
       */
       private void getPrevDate()
       {
           // Calendar.add carries into month and year, so stepping back from the first day of a
           // month reaches the last day of the month before. If currentDate cannot be parsed it is
           // left unchanged and the error is logged.
           try {
               Calendar curDate = Calendar.getInstance();
               curDate.setTime(FORMATTER_E.parse(currentDate));
               curDate.add(Calendar.DAY_OF_YEAR, -1);
               currentDate = FORMATTER_E.format(curDate.getTime());
           } catch (ParseException e) {
               Log.e("test", e.toString());
          }

       }

      /**
       * 得到后一天的日期
       */
       private void getNextDate()
       {
            // Same as getPrevDate, with one day added.
            try {
                Calendar curDate = Calendar.getInstance();
                curDate.setTime(FORMATTER_E.parse(currentDate));
                curDate.add(Calendar.DAY_OF_YEAR, 1);
                currentDate = FORMATTER_E.format(curDate.getTime());
            } catch (ParseException e) {
                Log.e("test", e.toString());
           }

        }

       /**
        * 把日期显示到TextView上
        */
      private void setTitleDate()
      {
            // On a parse failure the label is cleared.
            String titleDate = "";
            try {
                Date date = FORMATTER_E.parse(currentDate);
                titleDate = FORMATTER_C.format(date);
            } catch (ParseException e) {
                Log.e("test", e.toString());
            }

          textToday.setText(titleDate);
       }

	private void loadData(String date) {
		// Show is queued before the status update because LOADING_UPDATE only applies to a dialog
		// that is already showing.
		handler.sendEmptyMessage(LOADING_SHOW);
		Message msg = handler.obtainMessage(LOADING_UPDATE, "作业载入中...");
		handler.sendMessage(msg);
		String userToken = App.getUsersConfig().userToken;
		String timestamp = String.valueOf(System.currentTimeMillis());
		String schoolId = String.valueOf(DBModel.fetchSchool().schoolId);
		List<ClassInfo> classes = DBModel.fetchClasses();
		// cur_class_id is a position in the stored class list; the id sent is the classId of that
		// entry.
		if(classes != null && classes.size()>0)
			this.classId = String.valueOf(classes.get(cur_class_id).classId);
		// Start and end are the same day, so the request covers exactly one day.
		final String startDate =  date;
		String endDate = date;
		RequestQueryHomework requestQueryHomework = new RequestQueryHomework(
				userToken, timestamp, schoolId,this.classId, startDate,endDate);
		// The reply carries no day, so it is given the one it was asked for before it is handled.
		new RequestServerThread(requestQueryHomework, null, new RequestListener() {
			@Override
			public void onRequestResult(RequestBase result) {
				if (result instanceof RequestQueryHomework) {
					((RequestQueryHomework) result).startDate = startDate;
				}
				DisplayHomeworkActivity.this.onRequestResult(result);
			}
		}).start();
	}

	private void updateView() {
		// keyCache is the day text followed by the class id, so class id 12 gives the day text
		// with "12" appended. A null or empty list shows emptyText instead of the list.
		List<Homework> homework = Cache.homeWorks.get(keyCache);//获取缓存中的作业列表内容
		if (homework != null && homework.size() > 0) {
			showCoursePanel(true);
			// The adapter keeps the cached list itself, not a copy.
			adapter = new HomeworkAdapter(homework);
			listView.setAdapter(adapter);
		} else {
			showCoursePanel(false);
		}
	}
	private void showCoursePanel(boolean show) {
		if (show) {
			emptyText.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		} else {
			emptyText.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		}
	}
	@Override
	public void onRefresh() {

	}

	@Override
	public void onLoadMore() {

	}
	private Handler requestResultHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg.obj != null) {
				RequestBase result = (RequestBase) msg.obj;// 转换成对应的request
															// 类
				if (result != null) {

					if (result.getRequestName().equals(
							RequestQueryHomework.class.getSimpleName())) {
						if (result.responseCode == 0) {
							// onRequestResult queued LOADING_CLOSE before this reply was posted,
							// so the dialog is usually closed by now and this update is then
							// ignored.
							handler.obtainMessage(LOADING_UPDATE,"作业载入成功").sendToTarget();
							RequestQueryHomework requestQueryHomework = (RequestQueryHomework) result;
							// Built from currentDate when the reply is handled, so updateView
							// shows the list for the day selected now.
							keyCache = currentDate +classId;
							// Empty results are not stored. updateView then shows whatever is
							// already cached under this key, or the empty text if nothing is. A
							// reply to loadData is stored under the day it asked for, so one that
							// lands after the day has changed again does not show under the new
							// day. A reply to the date picker has no day set and goes under this key.
							if (requestQueryHomework.data != null&& requestQueryHomework.data.size()>0) {
								Cache.homeWorks.put(requestQueryHomework.startDate != null
										? requestQueryHomework.startDate + classId : keyCache, requestQueryHomework.data);
							}
							updateView();
						}
					}
				}
			}
		}
	};
    

	private class HomeworkAdapter extends BaseAdapter {
		private List<Homework> homeworks = null;
		/**
		 * Shared options for every thumbnail: the app icon as placeholder, caching in memory and
		 * on disc, and a corner radius of 0.
		 */
		private DisplayImageOptions photoOptions = new DisplayImageOptions.Builder()
		.showStubImage(R.drawable.icon)
		.cacheInMemory(true).cacheOnDisc(true)
		.displayer(new RoundedBitmapDisplayer(0)).build();

		public HomeworkAdapter(List<Homework> homworks) {
			this.homeworks = homworks;
		}

		@Override
		public int getCount() {
			return homeworks == null ? 0 : homeworks.size();
		}

		@Override
		public Homework getItem(int position) {
			return homeworks == null ? null : homeworks.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final Homework homework = homeworks.get(position);
			ViewHolder viewHolder = null;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.homework_item, null);
				viewHolder.homeworkContent = (TextView) convertView
						.findViewById(R.id.homeworkContent);
				viewHolder.tipsContent = (TextView) convertView
						.findViewById(R.id.tipsContent);
				viewHolder.picsLayout = (ViewGroup) convertView
						.findViewById(R.id.picsLayout);
				viewHolder.tvFrom = (TextView) convertView
						.findViewById(R.id.tvFrom);
				viewHolder.tvTime = (TextView) convertView
						.findViewById(R.id.tvTime);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}

			viewHolder.homeworkContent.setText(homework.content);
			viewHolder.tipsContent.setText(homework.tips);
			viewHolder.tvFrom.setText("来自:"+homework.realName);
			// Parsing and formatting with the same pattern keeps the date and the minutes; parse
			// ignores trailing text such as seconds. If friendTime cannot be parsed, the time
			// label is empty.
			DateFormat  df=new SimpleDateFormat("yyyy-MM-dd HH:mm",Locale.US);
			String sendTime = "";
			try {
				sendTime = df.format(df.parse(homework.friendTime));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			viewHolder.tvTime.setText(sendTime);
			
			// A recycled row still holds the previous item's images, so they are removed before
			// the new ones are added.
			viewHolder.picsLayout.removeAllViews();
			if (homework.pics != null && homework.pics.length() > 0) {
				viewHolder.picsLayout.setVisibility(View.VISIBLE);
				setPhotos(viewHolder.picsLayout, homework.pics);
			} else {
				viewHolder.picsLayout.setVisibility(View.GONE);
			}

			return convertView;
		}

		private void setPhotos(final ViewGroup photoLayout,
				final String photosStr) {
			// photosStr is a comma-separated list; the array goes to App.formatUrl before any
			// entry is used.
			final String[] photos = photosStr.split(",");
			App.formatUrl(photos);
			int photoNum = photos.length;
			// Rows of three, rounded up: 7 photos give 7/3 = 2 plus 1 for the remainder, so 3
			// rows, and the last row holds only index 6.
			int lines = (photoNum / 3) + ((photoNum % 3 == 0) ? 0 : 1);
			for (int i = 0; i < lines; i++) {
				LinearLayout lay = createHorizonalLayout();
				for (int j = 0; j < 3; j++) {
					final int index = i * 3 + j;
					if (index >= photoNum) {
						break;
					}
					ImageView image = new ImageView(DisplayHomeworkActivity.this);
					if(photos[index].startsWith("http://")){
					    imageLoader.displayImage(photos[index], image, photoOptions,animateFirstListener);
					}
					else
					{
						image.setImageResource(R.drawable.default_school_trend_pics);
					}
					image.setScaleType(ImageView.ScaleType.CENTER_CROP);
					android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
							App.PX(80), App.PX(80));
					lp.setMargins(App.PX(1), App.PX(1), App.PX(1), App.PX(1));
					image.setLayoutParams(lp);
					lay.addView(image);
					// Each thumbnail opens the pager on the full photo array at its own index.
					image.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(DisplayHomeworkActivity.this,ImagePagerActivity.class);
							intent.putExtra("images",
									photos);
							intent.putExtra("image_index",
									index);
							startActivity(intent);
						}
					});
				}
				photoLayout.addView(lay);
			}
		}

		private LinearLayout createHorizonalLayout() {
			LinearLayout lay = new LinearLayout(DisplayHomeworkActivity.this);
			lay.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
			lay.setOrientation(LinearLayout.HORIZONTAL);
			return lay;
		}

		private class ViewHolder {
			public TextView homeworkContent;
			public TextView tipsContent;
			public ViewGroup picsLayout;
			public TextView tvFrom;
			public TextView tvTime;
		}
	}
	@Override
	public void onRequestResult(RequestBase request) {
		// Closes the dialog whether or not the request succeeded, then hands the request to
		// requestResultHandler.
		handler.sendEmptyMessage(LOADING_CLOSE);
		Message msg = requestResultHandler.obtainMessage();
		msg.obj = request;
		requestResultHandler.sendMessage(msg);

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

	@Override
	protected void onDestroy() {
		// Removes the entry pushed in onCreate.
		ActivityStack.pop(this);
		super.onDestroy();
	}
}
