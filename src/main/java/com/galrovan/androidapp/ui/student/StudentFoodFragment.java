/*
 * Shows one day's menu for the school, fetched from the server one day at a time and drawn as meal
 * rows. The selected day lives in the static currentDate as a yyyy-MM-dd string. The arrow
 * buttons, the calendar button and becoming visible change it; setTitleDate then redraws the
 * title, and loadData sends a one-day query on a request thread. Replies come back through
 * onRequestResult, which closes the loading dialog through handler and passes the result to
 * requestResultHandler, which caches it in foods and calls updateView to rebuild the meal rows. A
 * network-reconnect broadcast and a food-notification broadcast also trigger a reload.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.galrovan.androidapp.R;
import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.business.serveragent.RequestListener;
import com.galrovan.androidapp.business.serveragent.RequestServerThread;
import com.galrovan.androidapp.business.serveragent.datas.RequestBase;
import com.galrovan.androidapp.business.serveragent.datas.RequestQueryFoodbook;
import com.galrovan.androidapp.business.userdata.Food;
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
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class StudentFoodFragment extends ImageLoaderFragment implements RequestListener{
	/**
	 * Message codes for handler: show the loading dialog, change its status text (text carried in
	 * msg.obj), and close it.
	 */
	private static final int LOADING_SHOW =0;
	private static final int LOADING_UPDATE = 1;
	private static final int LOADING_CLOSE = 2;
	
	private GalroVanMain context;
	/**
	 * Cache of replies keyed by the yyyy-MM-dd day string. A new reply for a day replaces the
	 * earlier list, and only the entry for currentDate is ever drawn.
	 */
	private HashMap<String,ArrayList<Food>> foods= new HashMap<String,ArrayList<Food>>();
	private TextView textToday;
	
	/**
	 * Static, so it is shared by every instance of this fragment. It holds the selected day in
	 * FORMATTER_E's form and is the key into foods.
	 */
	public static String currentDate;
	/**
	 * Display format with year, month and day unit characters, used only to show the day parsed
	 * from currentDate.
	 */
	private DateFormat FORMATTER_C = new SimpleDateFormat("yyyy年MM月dd日", Locale.US); 
	/**
	 * Format of a day in currentDate, in the request dates and in the foods keys; a change here
	 * has to hold for all three.
	 */
	private DateFormat FORMATTER_E = new SimpleDateFormat("yyyy-MM-dd", Locale.US); 
	
	private ImageButton prev;
	private ImageButton next;
	private ViewGroup foodPanel;
	private ViewGroup foodContentPanel;
	private TextView emptyText;
	private LoadingDialog loading;
	private int contentBkColor;
	private int splitLineColor;
	private int contentTextColor;
	private int textColorRed;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		imageStyle = 0;
		super.onCreate(savedInstanceState);
		// Both filters are registered on the same receiver, so the single unregisterReceiver in
		// onDestroy removes both. context is already the host activity here because onAttach runs
		// before onCreate.
		context.registerReceiver(receiver,new IntentFilter("INTENT_ACTION_NET_CONNECT")) ;
		context.registerReceiver(receiver,new IntentFilter("INTENT_ACTION_MENU_NOTIFICATION_FOOD")) ;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with a null parent, so the root's XML layout params are not resolved against
		// container.
		View view = inflater.inflate(R.layout.student_food_fragment, null);
		initView(view);
		return view;
	}	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Runs on every view creation, so the calendar button is put back into the host's title
		// bar each time.
		initTitleRightBtn();
	}
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = (GalroVanMain)activity;
	}	
	@Override
	public void onDestroy() {
		context.unregisterReceiver(receiver);
		super.onDestroy();
	}
	@Override
	public void onHiddenChanged(boolean hidden) {
		// Each time the fragment is shown while the network is up, the day resets to today and is
		// reloaded. Offline, the last chosen day and its title are kept and no request is sent.
		if(!hidden){
			if(NetUtil.isNetConnected(context)){
				Timestamp today = new Timestamp(System.currentTimeMillis());
				currentDate = FORMATTER_E.format(today);
				setTitleDate();
				loadData();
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
	private void initView(View view){
		loading = new LoadingDialog(context,R.style.LoadingDialogStyle);
		context.setTitleText("宝贝食谱");
		textToday = (TextView)view.findViewById(R.id.textToday);
		// currentDate is set to today before any loadData, so the arrows and the title always
		// start from a parseable day.
		Timestamp today = new Timestamp(System.currentTimeMillis());
		currentDate = FORMATTER_E.format(today);
		setTitleDate();
		foodPanel = (ViewGroup)view.findViewById(R.id.foodPanel);
		foodContentPanel = (ViewGroup)view.findViewById(R.id.foodContentPanel);
		emptyText = (TextView)view.findViewById(R.id.emptyText);
		contentBkColor = context.getResources().getColor(R.color.backgroud_default);
		splitLineColor = context.getResources().getColor(R.color.region_split_line_color);
		contentTextColor = context.getResources().getColor(R.color.black);
		textColorRed = context.getResources().getColor(R.color.dark_red);
		prev = (ImageButton)view.findViewById(R.id.prev);
		next = (ImageButton)view.findViewById(R.id.next);
		// Both arrows keep the same order: move currentDate, redraw the title from it, then
		// request that day, so the title and the request name the same day.
		prev.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				getPrevDate();
				setTitleDate();
				loadData();
			}	
		});
		next.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				getNextDate();
				setTitleDate();
				loadData();
			}	
		});		
	}	
	/**
	 * Keeps the empty-state text and the menu panel mutually exclusive: exactly one of them is
	 * visible.
	 */
	private void showFoodPanel(boolean isShow){
		if(isShow){
			emptyText.setVisibility(View.GONE);
			foodPanel.setVisibility(View.VISIBLE);
		}else{
			emptyText.setVisibility(View.VISIBLE);
			foodPanel.setVisibility(View.GONE);
		}
	}	
	public void initTitleRightBtn(){
		if(context != null){
		    ImageButton dateChooseBtn = new ImageButton(context);
		    dateChooseBtn.setImageResource(R.drawable.btn_calendar);
		    // A null background leaves only the calendar icon visible in the title bar.
		    dateChooseBtn.setBackgroundDrawable(null);
		    dateChooseBtn.setOnClickListener(rightBtnlistener);
		    context.setPublishBtn(dateChooseBtn);
		}
	}
    private View.OnClickListener rightBtnlistener =new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			// Opens the date picker bound to textToday, passing this fragment and the
			// STUDENTFOOD_QUERY code.
			DatePickerUtil.showDatePickerDialog(context,textToday,StudentFoodFragment.this ,DatePickerUtil.STUDENTFOOD_QUERY,0);
		}
    };   
    
    /**
     * If currentDate cannot be parsed, the exception is only logged and the title is set to an
     * empty string.
     */
    private void setTitleDate(){
    	String titleDate = "";
    	try {
			Date date = FORMATTER_E.parse(currentDate);
			titleDate = FORMATTER_C.format(date);
		} catch (ParseException e) {
			Log.e("test", e.toString());
		}		
		textToday.setText(titleDate);
    }
    /**
     * Calendar.add on DAY_OF_YEAR carries across month and year ends, so the day before the first
     * of January becomes the last day of the previous December. On a parse failure, currentDate is
     * left unchanged.
     */
    private void getPrevDate(){
    	Calendar curDate;
    	try{
			curDate = Calendar.getInstance();
			curDate.setTime(FORMATTER_E.parse(currentDate));
			curDate.add(Calendar.DAY_OF_YEAR, -1);
			currentDate = FORMATTER_E.format(curDate.getTime());
    	} catch (ParseException e) {
			Log.e("test", e.toString());
		}
    	
    }
    /**
     * Mirror of getPrevDate one day forward; the last day of a month rolls over to the first of
     * the next.
     */
    private void getNextDate(){
    	Calendar curDate;
    	try{
			curDate = Calendar.getInstance();
			curDate.setTime(FORMATTER_E.parse(currentDate));
			curDate.add(Calendar.DAY_OF_YEAR, 1);
			currentDate = FORMATTER_E.format(curDate.getTime());
    	} catch (ParseException e) {
			Log.e("test", e.toString());
		}
    	
    }
    
	/**
	 * The dialog is shown only while the fragment is visible, but the request is sent either way,
	 * so broadcasts received while hidden still refresh the cache.
	 */
	private void loadData() {
		if(!isHidden()){
			// SHOW is queued before UPDATE, so the dialog is already showing when the status text
			// is applied; handler ignores UPDATE when the dialog is not showing.
			handler.sendEmptyMessage(LOADING_SHOW);
			Message msg = handler.obtainMessage(LOADING_UPDATE,"食谱载入中...");
			handler.sendMessage(msg);
		}
		
		String userToken = App.getUsersConfig().userToken;
		String timestamp = String.valueOf(System.currentTimeMillis());
		String schoolId = String.valueOf(DBModel.fetchSchool().schoolId);
		// start and end are the same day, so each request covers exactly one day.
		String start=currentDate;
		String end=currentDate;
		RequestQueryFoodbook requestQueryFoodbook = new RequestQueryFoodbook(userToken,timestamp,schoolId,start,end);
		// The wrapper forwards to this fragment's onRequestResult, which closes the dialog and
		// posts the result.
		new RequestServerThread(requestQueryFoodbook,null,new RequestListener() {
			@Override
			public void onRequestResult(RequestBase result) {
				// The reply does not name its day, so it is marked with the day this request was for.
				if(result instanceof RequestQueryFoodbook) ((RequestQueryFoodbook)result).startDate = start;
				StudentFoodFragment.this.onRequestResult(result);
			}
		}).start();
	}

	@SuppressLint("HandlerLeak")
	private Handler handler =new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Messages can arrive after the fragment is detached or its activity has started
			// finishing; in those cases the dialog is left untouched.
			if(loading!=null && getActivity() != null){
				switch(msg.what){
					case LOADING_SHOW:{
						if(!getActivity().isFinishing() && !loading.isShowing()){
							loading.show();
						}
						break;					
					}
					case LOADING_CLOSE:{
						if(!getActivity().isFinishing()  && loading.isShowing()){
							loading.dismiss();
						}
						break;
					}
					case LOADING_UPDATE:{					
						if(!getActivity().isFinishing() && loading.isShowing() && msg.obj != null){
							loading.updateStatusText((String)msg.obj);
						}
						break;
					}
				}
			}
		}
	};
	
	
    /**
     * A single instance serves both actions; unregistering in onDestroy only matches because this
     * same object was passed to registerReceiver.
     */
    private RefreshReceiver receiver = new RefreshReceiver();
    
    private class RefreshReceiver extends BroadcastReceiver {	
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if ("INTENT_ACTION_NET_CONNECT".equals(intent.getAction())) {
				loadData();
			} else if ("INTENT_ACTION_MENU_NOTIFICATION_FOOD".equals(intent.getAction())) {
				// On a food notification, the unread count for food pushes is cleared and
				// INTENT_ACTION_MENU_REFRESH is broadcast before the reload, so listeners of that
				// action update regardless of how the request turns out.
				DBModel.clearUnread(PushType.food.getCode());
				Intent menuRefreshIntent = new Intent("INTENT_ACTION_MENU_REFRESH");
				context.sendBroadcast(menuRefreshIntent);
				loadData();
			}
		}
	}
	private void updateView() {	
		// Only the first Food in the day's list is drawn; a missing or empty list shows the empty
		// text instead.
		ArrayList<Food> foodList = foods.get(currentDate);
		if(foodList!=null && foodList.size()>0){
			showFoodPanel(true);
			foodContentPanel.removeAllViews();
			Food food = foodList.get(0);
			// A meal gets a row if it has either a picture path or text. Rows go in the order
			// breakfast (1), lunch (2), afternoon snack (4), dinner (3); the numbers pick the
			// default icons in createFoodContent.
			if((food.pic1!=null && food.pic1.length()>0 ) 
					||(food.foodInfo1!=null && food.foodInfo1.length()>0)){
				createFoodContent(food.pic1All,food.pic1, "早餐食谱", food.foodInfo1,1);
			}
			
			// The 3-unit separators are added whether or not the neighbouring meal was drawn, so a
			// day with only dinner still shows three lines above it.
			ViewGroup splite = createHorizonalLayout(App.PX(3));
			splite.setBackgroundColor(splitLineColor);
			foodContentPanel.addView(splite);
			
			if((food.pic2!=null && food.pic2.length()>0) 
					||(food.foodInfo2 !=null && food.foodInfo2.length()>0)){
				createFoodContent(food.pic2All,food.pic2, "中餐食谱", food.foodInfo2,2);
			}
			
			splite = createHorizonalLayout(App.PX(3));
			splite.setBackgroundColor(splitLineColor);
			foodContentPanel.addView(splite);
			
			if((food.pic4 !=null && food.pic4.length()>0) 
					||(food.foodInfo4 !=null && food.foodInfo4.length()>0)){
				createFoodContent(food.pic4All,food.pic4, "下午点心", food.foodInfo4,4);
			}
			
			
			splite = createHorizonalLayout(App.PX(3));
			splite.setBackgroundColor(splitLineColor);
			foodContentPanel.addView(splite);
			
			if((food.pic3 !=null && food.pic3.length()>0) 
					||(food.foodInfo3 !=null && food.foodInfo3.length()>0)){
				createFoodContent(food.pic3All,food.pic3, "晚餐食谱", food.foodInfo3,3);
			}
			
		}else{
			showFoodPanel(false);
		}
	}
	private void createFoodContent(String picsAll, String pics, String foodType,String content,int state) {
		// Splitting an empty picsAll yields one empty element, so photos[0] always exists for the
		// fallback below; "a,b" gives two entries for the pager.
		final String[] photos = picsAll.split(",");
		App.formatUrl(photos);
		LinearLayout lay = createHorizonalLayout();
		String imgUrl = null;
		if(pics!=null && pics.length()>0){
			// Joins the relative picture path to the server base URL.
			imgUrl = App.getServerUrl() + pics;
		}
		ImageView image = new ImageView(context);
		if(imgUrl != null){
			imageLoader.displayImage(imgUrl, image, options, animateFirstListener);
		}else{		
			// With no picture, the meal's default drawable is shown and photos[0] becomes the
			// server URL followed by the meal number, which the pager then receives as its first
			// image.
			if(state == 1){
				image.setImageResource(R.drawable.food_breakfast_default_icon);
				photos[0] = App.getServerUrl() + 1;
			}else if(state ==2){
				image.setImageResource(R.drawable.food_lunch_default_icon);
				photos[0] = App.getServerUrl() + 2;
			}else if(state ==3){
				image.setImageResource(R.drawable.food_dinner_default_icon);
				photos[0] = App.getServerUrl() + 3;
			}else{				
				image.setImageResource(R.drawable.food_dessert_default_icon);
				photos[0] = App.getServerUrl() + 4;
			}
		}
		lay.addView(image);
		image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// The thumbnail is a fixed 100 by 100 App.PX units with 10-unit margins, cropped to fill.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(App.PX(100),App.PX(100));
		lp.setMargins(App.PX(10), App.PX(10), App.PX(10), App.PX(10));
		image.setLayoutParams(lp);
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the pager at index 0 with every entry from picsAll (or the fallback), not
				// only the thumbnail.
				Intent intent = new Intent(context, ImagePagerActivity.class);
				intent.putExtra("images", photos);
				intent.putExtra("image_index", 0);
				context.startActivity(intent);
			}
		});
		LinearLayout contentLay = createVerticalLayout();
		TextView tvTitle = new TextView(context);
		LinearLayout.LayoutParams lpt = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		lpt.setMargins(0, App.PX(10), 0, 0);
		tvTitle.setLayoutParams(lpt);
		tvTitle.setTextSize(20);
		tvTitle.setTextColor(textColorRed);
		tvTitle.setText(foodType);
		contentLay.addView(tvTitle);
		// The meal title is always drawn; the text line is added only when content is non-empty.
		if(content!=null && content.length()>0){
			TextView tvContent = new TextView(context);
			LinearLayout.LayoutParams lpc = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			lpc.setMargins(0, App.PX(10), 0, 0);
			tvContent.setLayoutParams(lpc);
			tvContent.setTextColor(contentTextColor);
			tvContent.setText(content);
			contentLay.addView(tvContent);
		}
		lay.addView(contentLay);
		foodContentPanel.addView(lay);
	}
	private LinearLayout createVerticalLayout(){
		LinearLayout lay = new LinearLayout(context);
		lay.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		lay.setOrientation(LinearLayout.VERTICAL);
		return lay;
	}
	/**
	 * A full-width row of fixed height; updateView uses it with App.PX(3) as a separator line.
	 */
	private LinearLayout createHorizonalLayout(int height){
		LinearLayout lay = new LinearLayout(context);
		lay.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height));
		lay.setOrientation(LinearLayout.HORIZONTAL);
		return lay;
	}
	private LinearLayout createHorizonalLayout(){
		LinearLayout lay = new LinearLayout(context);
		lay.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		lay.setOrientation(LinearLayout.HORIZONTAL);
		return lay;
	}
	
	@Override
	public void onRequestResult(RequestBase result) {
		handler.sendEmptyMessage(LOADING_CLOSE);
		Message msg = requestResultHandler.obtainMessage();
		msg.obj = result;
		requestResultHandler.sendMessage(msg);	
	}
	
    private Handler requestResultHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.obj != null){
				RequestBase result = (RequestBase)msg.obj;	
				if(result != null){
					// Only food-book replies are handled here, matched by the simple class name of
					// the request.
					if(result.getRequestName().equals(RequestQueryFoodbook.class.getSimpleName())){									
						// responseCode 0 is the only case that caches and draws; other codes leave
						// the cache and the view as they were.
						if(result.responseCode == 0){
							handler.obtainMessage(LOADING_UPDATE,"食谱载入成功").sendToTarget();
							RequestQueryFoodbook requestQueryFoodbook = (RequestQueryFoodbook)result;
							// The result is stored under the date its request was sent for (the
							// calendar's replies are not marked, so they take currentDate); a late
							// reply for another day is not shown.
							String date = requestQueryFoodbook.startDate != null ? requestQueryFoodbook.startDate : currentDate;
							foods.put(date, requestQueryFoodbook.data);
							if(date.equals(currentDate)) updateView();
						}
					}
				}
			}
		}
    };
   
    ///////////////////////////////// 加载图片动画///////////////////////////////////
    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
}
