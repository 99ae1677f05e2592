/*
 * Shows a student's homework for one day, fetched from the server and cached by date and class.
 * The day is held in the static currentDate as yyyy-MM-dd. The prev/next buttons, the fragment
 * becoming visible and two broadcasts call loadData for that day, and the calendar button hands
 * its query to DatePickerUtil. loadData builds a one-day query and runs it on a
 * RequestServerThread. Replies come back through onRequestResult, which posts them to
 * requestResultHandler; that handler caches non-empty lists in Cache.homeWorks and rebuilds the
 * list through HomeworkAdapter when the reply is for the shown day, while a second handler shows,
 * updates and closes the loading dialog around each query.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.galrovan.androidapp.R;
import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.app.Cache;
import com.galrovan.androidapp.business.serveragent.RequestListener;
import com.galrovan.androidapp.business.serveragent.RequestServerThread;
import com.galrovan.androidapp.business.serveragent.datas.RequestBase;
import com.galrovan.androidapp.business.serveragent.datas.RequestQueryHomework;
import com.galrovan.androidapp.business.userdata.ClassInfo;
import com.galrovan.androidapp.business.userdata.Homework;
import com.galrovan.androidapp.business.userdata.enums.PushType;
import com.galrovan.androidapp.database.DBModel;
import com.galrovan.androidapp.network.NetUtil;
import com.galrovan.androidapp.ui.comm.ImageLoaderFragment;
import com.galrovan.androidapp.ui.main.GalroVanMain;
import com.galrovan.androidapp.ui.view.dialog.LoadingDialog;
import com.galrovan.androidapp.ui.view.imageviewer.activity.ImagePagerActivity;
import com.galrovan.androidapp.utils.DatePickerUtil;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class HomeworkFragment extends ImageLoaderFragment implements RequestListener {
	/**
	 * Static, so the shown day is shared by every instance of this fragment and outlives any one
	 * of them. It is kept in FORMATTER_E's yyyy-MM-dd form so the date-stepping methods can parse
	 * it back.
	 */
	public static String currentDate;
    TextView textToday;
    private ListView listView;
    private TextView emptyText;
    private ImageButton next;
    private ImageButton prev;
    private HomeworkAdapter adapter;
    
    private List<Homework> homeworks;
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
    /**
     * Title pattern with the same year, month and day fields as FORMATTER_E but literal characters
     * in place of the dashes; setTitleDate converts from one form to the other.
     */
    private DateFormat FORMATTER_C = new SimpleDateFormat("yyyy\u5e74MM\u6708dd\u65e5", Locale.US);
    private DateFormat FORMATTER_E = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    
    private RefreshReceiver receiver = new RefreshReceiver();
	
	private LoadingDialog loading;
	private GalroVanMain context;
	/**
	 * Set by requestResultHandler from each successful reply and read by updateView to pick the
	 * list to show.
	 */
	private String keyCache;
	/**
	 * Stays empty until loadData finds a stored class. It is appended to the cache key, so with no
	 * classes the key is the date alone.
	 */
	private String classId = "";
    
    /**
     * Message codes for the dialog handler below; LOADING_UPDATE carries its status text in
     * msg.obj.
     */
    private static final int LOADING_SHOW = 0;
    private static final int LOADING_UPDATE = 1;
    private static final int LOADING_CLOSE = 2;
    
    
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(loading == null || getActivity() == null) return;
            switch (msg.what) {
                case LOADING_SHOW:
                    if (!getActivity().isFinishing() && !loading.isShowing()) {
                        loading.show();
                    }
                    break;
                case LOADING_UPDATE:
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
    };
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the superclass sees it during its own setup.
        imageStyle = 20;
        super.onCreate(savedInstanceState);
        // context is already set here because onAttach runs before onCreate. Registering the same
        // receiver twice adds a second filter, and the single unregisterReceiver in onDestroy
        // removes both registrations.
        context.registerReceiver(receiver, new IntentFilter("INTENT_ACTION_NET_CONNECT"));
        context.registerReceiver(receiver, new IntentFilter("INTENT_ACTION_MENU_NOTIFICATION_HOMEWORK"));
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.homework_fragment, null);
        initView(view);
        return view;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Done here, after onAttach has set context, so the calendar button can be placed in the
        // host's title bar.
        initTitleRightBtn();
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be GalroVanMain; any other activity makes this cast throw
        // ClassCastException.
        context = (GalroVanMain) activity;
    }
    
    @Override
    public void onDestroy() {
        context.unregisterReceiver(receiver);
        super.onDestroy();
    }
    
    @Override
    public void onHiddenChanged(boolean hidden) {
        // Acts only when the fragment becomes visible and the network is up: it jumps back to
        // today and reloads. Without a network the previous day and list stay as they were.
        if(!hidden) {
            if(NetUtil.isNetConnected(context)) {
                Timestamp today = new Timestamp(System.currentTimeMillis());
                currentDate = FORMATTER_E.format(today);
                setTitleDate();
                loadData(currentDate);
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
        context.setTitleText("\u6211\u7684\u4f5c\u4e1a");
        
        textToday = (TextView) view.findViewById(R.id.textToday);
        // The label starts in the raw yyyy-MM-dd form; it switches to the FORMATTER_C form once
        // setTitleDate runs.
        Timestamp today = new Timestamp(System.currentTimeMillis());
        currentDate = FORMATTER_E.format(today);
        textToday.setText(currentDate);
        
        emptyText = (TextView) view.findViewById(R.id.emptyText);
        listView = (ListView) view.findViewById(R.id.listView);
        
        prev = (ImageButton) view.findViewById(R.id.prev);
        next = (ImageButton) view.findViewById(R.id.next);
        // Each button changes currentDate first, then relabels, then queries, so the label and the
        // request both use the new day.
        prev.setOnClickListener(new View.OnClickListener() {	
            @Override
            public void onClick(View v) {
                getPrevDate();
                setTitleDate();
                loadData(currentDate);
            }
        });
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getNextDate();
                setTitleDate();
                loadData(currentDate);
            }
        });
    }
    
    public void initTitleRightBtn() {
        if(context != null) {
        	ImageButton dateChooseBtn = new ImageButton(context);
            dateChooseBtn.setImageResource(R.drawable.btn_calendar);
            dateChooseBtn.setBackgroundDrawable(null);
            dateChooseBtn.setOnClickListener(rightBtnlistener);
            context.setPublishBtn(dateChooseBtn);
        }
    }
    
    private View.OnClickListener rightBtnlistener = new View.OnClickListener() {	
        @Override
        public void onClick(View v) {
            // The fragment is passed as the result listener, so a query started from the picker
            // comes back through onRequestResult without the date tag that loadData adds.
            DatePickerUtil.showDatePickerDialog(context, textToday, HomeworkFragment.this, DatePickerUtil.HOMEWORK_QUERY, 0);
        }
    };
    
    /**
     * Shows the current date in the title bar.
     */
    private void setTitleDate()	{
        // If parsing fails, the label is set to this empty string rather than left unchanged.
        String titleDate = "";
        try {
            Date date = FORMATTER_E.parse(currentDate);
            titleDate = FORMATTER_C.format(date);
        } catch (ParseException e) {
            Log.e("test", e.toString());
        }
        textToday.setText(titleDate);
    }
    
    // Moves the current date back by one day
    private void getPrevDate() {
        try {
            Calendar curDate = Calendar.getInstance();
            curDate.setTime(FORMATTER_E.parse(currentDate));
            // Calendar rolls across month and year boundaries, so the first day of a month steps
            // back to the last day of the previous month. On a ParseException currentDate keeps
            // its old value.
            curDate.add(Calendar.DAY_OF_YEAR, -1);
            currentDate = FORMATTER_E.format(curDate.getTime());
        } catch (ParseException e) {
            Log.e("test", e.toString());
        }
    }
    // Moves the current date forward by one day
    private void getNextDate() {
        try {
            Calendar curDate = Calendar.getInstance();
            curDate.setTime(FORMATTER_E.parse(currentDate));
            curDate.add(Calendar.DAY_OF_YEAR, 1);
            currentDate = FORMATTER_E.format(curDate.getTime());
        } catch (ParseException e) {
            Log.e("test", e.toString());
        }
    }
    
    private void loadData(String date) {
        // The dialog is shown only while the fragment is visible, but onRequestResult always posts
        // LOADING_CLOSE; the handler ignores that when nothing is showing.
        if(!isHidden()) {
            handler.sendEmptyMessage(LOADING_SHOW);
            Message msg = handler.obtainMessage(LOADING_UPDATE, "\u4f5c\u4e1a\u8f7d\u5165\u4e2d...");
            handler.sendMessage(msg);
        }
        
        String userToken = App.getUsersConfig().userToken;
        String timestamp = String.valueOf(System.currentTimeMillis());
        String schoolId = String.valueOf(DBModel.fetchSchool().schoolId);
        
        // Only the first stored class is queried. With none stored, classId keeps its last value,
        // which is empty at first.
        List<ClassInfo> classes = DBModel.fetchClasses();
        if(classes != null && classes.size() > 0) {
            classId = String.valueOf(classes.get(0).classId);
        }
        
        // Equal start and end dates make the query cover a single day.
        String startDate = date;
        String endDate = date;
        
        RequestQueryHomework requestQueryHomework = new RequestQueryHomework(userToken, timestamp, schoolId, classId, startDate, endDate);
        // Each request gets its own listener holding its own date, so overlapping requests for
        // different days are each tagged with the right one.
        new RequestServerThread(requestQueryHomework, null, new RequestListener() {
            @Override
            public void onRequestResult(RequestBase result) {
                // The reply does not name its day, so it is marked with the day this request was for.
                if(result instanceof RequestQueryHomework) ((RequestQueryHomework)result).startDate = date;
                HomeworkFragment.this.onRequestResult(result);
            }
        }).start();
    }
    
    private void updateView() {
        // Reads from the cache rather than from the reply, so a day cached earlier is still shown
        // after a reply with an empty list. A new adapter is built on every call.
        homeworks = Cache.homeWorks.get(keyCache);
        if(homeworks != null && homeworks.size() > 0) {
            showCoursePanel(true);
            adapter = new HomeworkAdapter(homeworks);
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
    public void onRequestResult(RequestBase result) {
        // The close is posted before the result, so the dialog also goes away for replies that
        // requestResultHandler drops.
        handler.sendEmptyMessage(LOADING_CLOSE);
        Message msg = requestResultHandler.obtainMessage();
        msg.obj = result;
        requestResultHandler.sendMessage(msg);
    }
    
    private Handler requestResultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.obj == null) return;
            RequestBase result = (RequestBase)msg.obj;
            // A reply for any other request, or with a non-zero responseCode, is dropped without a
            // message, and the current list stays on screen.
            if(result != null &&
                    result.getRequestName().equals(RequestQueryHomework.class.getSimpleName()) && result.responseCode == 0) {
                handler.obtainMessage(LOADING_UPDATE, "\u4f5c\u4e1a\u8f7d\u5165\u6210\u529f").sendToTarget();
                RequestQueryHomework requestQueryHomework = (RequestQueryHomework)result;
                // The key is the date the request was sent for (the calendar's replies are not
                // marked, so they take the shown date) with the class id appended, so one date is
                // cached separately for each class.
                keyCache = (requestQueryHomework.startDate != null ? requestQueryHomework.startDate : currentDate) + classId;
                // Only non-empty lists are stored, so a day with no homework gets no cache entry.
                // updateView then shows the empty text unless a list is already cached under that
                // key.
                if(requestQueryHomework.data != null && requestQueryHomework.data.size() > 0) {
                    Cache.homeWorks.put(keyCache, requestQueryHomework.data);
                }
                // A late reply for another day is only cached; the shown day keeps its own list.
                if(keyCache.equals(currentDate + classId)) updateView();
            }
        }
    };

    private class HomeworkAdapter extends BaseAdapter {
        private List<Homework> homeworks = null;
        private DisplayImageOptions options = null;
        
        public HomeworkAdapter(List<Homework> homeworks) {
            this.homeworks = homeworks;
            // Options are built once per adapter: the stub icon while loading, memory and disk
            // caching, and a rounded displayer with radius 0.
            options = new DisplayImageOptions.Builder().showStubImage(R.drawable.icon).
                    cacheInMemory(true).cacheOnDisc(true).displayer(new RoundedBitmapDisplayer(0)).build();
        }
        @Override
        public int getCount() {
            return homeworks == null ? 0 : homeworks.size();
        }
        public Homework getItem(int position) {
            return homeworks == null ? null : homeworks.get(position);
        }
        public long getItemId(int position) {
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            final Homework homework = homeworks.get(position);
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = context.getLayoutInflater().inflate(R.layout.homework_item, null);
                holder.homeworkContent = (TextView) convertView.findViewById(R.id.homeworkContent);
                holder.tipsContent = (TextView) convertView.findViewById(R.id.tipsContent);
                holder.picsLayout = (ViewGroup) convertView.findViewById(R.id.picsLayout);
                holder.tvFrom = (TextView)convertView.findViewById(R.id.tvFrom);
                holder.tvTime = (TextView)convertView.findViewById(R.id.tvTime);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.homeworkContent.setText(homework.content);
            holder.tipsContent.setText(homework.tips);
            holder.tvFrom.setText("\u6765\u81ea:" + homework.realName);
            
            // Parsing and reformatting with one pattern trims the time to minutes, because
            // DateFormat.parse reads only the leading text it needs and ignores trailing seconds.
            // If the text does not start in this form, the time label is empty.
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
            String sendTime = "";
			try {
				sendTime = df.format(df.parse(homework.friendTime));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			holder.tvTime.setText(sendTime);
			
            // The row may be a recycled view from another item, so its old photos are removed
            // before the new ones are added.
            holder.picsLayout.removeAllViews();
            if(homework.pics != null && homework.pics.length() > 0) {
                holder.picsLayout.setVisibility(View.VISIBLE);
                setPhotos(holder.picsLayout, homework.pics);
            } else {
                holder.picsLayout.setVisibility(View.GONE);
            }
            return convertView;
        }
        /**
         * Lays out the comma-separated photos in rows of three.
         */
        private void setPhotos(ViewGroup photoLayout, String photosStr) {
            final String[] photos = photosStr.split(",");
            App.formatUrl(photos);
            int photoNum = photos.length;
            int i = 0, j = 0;
            LinearLayout lay = null;
            // The row count is photoNum divided by three, rounded up. With 7 photos, 7/3 = 2 plus
            // 1 for the remainder gives 3 rows, and the inner loop breaks at index 7, so the last
            // row holds one image.
            int lines = photoNum/3 + (photoNum%3 == 0? 0 : 1);
            for (i=0; i<lines; i++) {
                lay = createHorizonalLayout();
                for (j=0; j<3; j++) {
                    // index is final per image, so each click listener opens the pager at its own
                    // photo; all the listeners share the same photos array.
                    final int index = i*3+j;
                    if(index >= photoNum) break;
                    ImageView image = new ImageView(context);
                    if (photos[index].startsWith("http://")) {
                    	imageLoader.displayImage(photos[index], image, options, animateFirstListener);
                    } else {
                        image.setImageResource(R.drawable.default_school_trend_pics);
                    }
                    image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    // Each thumbnail is a fixed 80 by 80 in App.PX units, with a margin of 1 on
                    // every side.
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(App.PX(80), App.PX(80));
                    lp.setMargins(App.PX(1), App.PX(1), App.PX(1), App.PX(1));
                    image.setLayoutParams(lp);
                    lay.addView(image);
                    image.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(context, ImagePagerActivity.class);
                            intent.putExtra("images", photos);
                            intent.putExtra("image_index", index);
                            context.startActivity(intent);
                        }
                    });
                }
                photoLayout.addView(lay);
            }
        }
        private LinearLayout createHorizonalLayout() {
            LinearLayout lay = new LinearLayout(context);
            lay.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            lay.setOrientation(LinearLayout.HORIZONTAL);
            return lay;
        }
        /**
         * Kept as the row's tag so a recycled row reuses these child views instead of calling
         * findViewById again.
         */
        private class ViewHolder {
            public TextView homeworkContent;
            public TextView tipsContent;
            public TextView tvFrom, tvTime;
            public ViewGroup picsLayout;
        }
    }

    private class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // After the network reconnects, the shown day is loaded again.
            if ("INTENT_ACTION_NET_CONNECT".equals(intent.getAction())) {
                loadData(currentDate);
            } else if("INTENT_ACTION_MENU_NOTIFICATION_HOMEWORK".equals(intent.getAction())) {
                // Clears the stored unread homework count, asks the menu to redraw with
                // INTENT_ACTION_MENU_REFRESH, then reloads the shown day.
                DBModel.clearUnread(PushType.homework.getCode());
                Intent menuRefreshIntent = new Intent("INTENT_ACTION_MENU_REFRESH");
                context.sendBroadcast(menuRefreshIntent);
                loadData(currentDate);
            }
        }
    }
}
