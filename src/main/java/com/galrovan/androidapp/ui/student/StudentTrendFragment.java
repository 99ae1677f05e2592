/*
 * Builds a profile screen for the signed-in user, showing the user's icon, a caption with name and
 * age, and up to three entry panels. Each panel opens the trend list, today's status or the
 * calendar, and is shown only when the user's function map holds its key. The function map is read
 * once, when the view is built. A broadcast receiver also consults that map and, on a trend
 * notification, clears trend unread counts and asks the menu to refresh.
 */
package com.galrovan.androidapp.ui.student;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.galrovan.androidapp.R;
import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.business.userdata.enums.PushType;
import com.galrovan.androidapp.database.DBModel;
import com.galrovan.androidapp.ui.calendar.DateWidget;
import com.galrovan.androidapp.ui.comm.ImageLoaderFragment;
import com.galrovan.androidapp.ui.main.GalroVanMain;

import java.util.HashMap;

public class StudentTrendFragment extends ImageLoaderFragment {

	/**
	 * Set in onAttach, before onCreate registers the receiver on it.
	 */
	private GalroVanMain context;
	private ViewGroup unReadPanel;
	private ViewGroup studentTrendPanel;
	private ViewGroup studentTodayStatusPanel;
	private ViewGroup calendarPanel;

	/**
	 * Registered in onCreate and unregistered in onDestroy.
	 */
	private RefreshReceiver receiver = new RefreshReceiver();

	/** 功能列表 */
	private HashMap<String, String> functionMap;
	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
	/**
	 * Divider views, looked up and shown only together with their panels; otherwise they stay
	 * null.
	 */
	private ViewGroup splitTrend;
	private ViewGroup splitTodaystatus;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter();
		filter.addAction("INTENT_ACTION_MENU_NOTIFICATION_TREND");
		// Only the trend notification action is registered.
		context.registerReceiver(receiver, filter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.student_trend_fragment, null);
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
		context = (GalroVanMain) activity;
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
		context.setTitleText("我的动态");

		// Keys are feature names, looked up per user id; a null result becomes an empty map, so
		// every containsKey check finds nothing instead of failing.
		functionMap = App.getFunctions(String.valueOf(App.getUsersConfig().userId));
		if (functionMap == null) {
			functionMap = new HashMap<String, String>();
		}

		ImageView logo = (ImageView) view.findViewById(R.id.logo);
		// The icon is loaded only for a path under /uploadfiles/, prefixed with the server address
		// and centre-cropped; otherwise the layout's image stays.
		if (App.getUsersConfig().icon != null && App.getUsersConfig().icon.startsWith("/uploadfiles/")) {
			imageLoader.displayImage(App.getServerUrl() + App.getUsersConfig().icon, logo, options, animateFirstListener);
			logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}

		TextView logoText = (TextView) view.findViewById(R.id.logoText);
		String realName = App.getUsersConfig().realName;
		String age = String.valueOf(App.getUsersConfig().age);
		// Example: a three-character name and age 4 give a six-character caption, and the colour
		// span below covers indices 0 to 3, the name alone.
		String compText = new StringBuilder().append(realName).append("，").append(age).append("岁").toString();
		SpannableString ssText = new SpannableString(compText);
		ssText.setSpan(new ForegroundColorSpan(0xFFFF0000), 0, realName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		logoText.setText(ssText);

		unReadPanel = (ViewGroup) view.findViewById(R.id.unReadPanel);
		// The unread panel is always hidden here.
		unReadPanel.setVisibility(View.GONE);

		// Each panel and its divider are fetched and made visible only when its feature key is
		// present; panels whose key is absent are not touched.
		if (functionMap.containsKey("宝贝动态")) {
			studentTrendPanel = (ViewGroup) view.findViewById(R.id.studentTrendPanel);
			studentTrendPanel.setVisibility(View.VISIBLE);
			studentTrendPanel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, StudentTrendListActivity.class);
					context.startActivity(intent);
				}
			});

			splitTrend = (ViewGroup) view.findViewById(R.id.split_trend);
			splitTrend.setVisibility(View.VISIBLE);
		}

		if (functionMap.containsKey("今日状态")) {
			studentTodayStatusPanel = (ViewGroup) view.findViewById(R.id.studentTodayStatusPanel);
			studentTodayStatusPanel.setVisibility(View.VISIBLE);
			studentTodayStatusPanel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, StudentTrendTodayActivity.class);
					context.startActivity(intent);
				}
			});

			splitTodaystatus = (ViewGroup) view.findViewById(R.id.split_todaystatus);
			splitTodaystatus.setVisibility(View.VISIBLE);
		}

		// The calendar panel has no divider to show.
		if (functionMap.containsKey("到园时刻表")) {
			calendarPanel = (ViewGroup) view.findViewById(R.id.calendarPanel);
			calendarPanel.setVisibility(View.VISIBLE);
			calendarPanel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, DateWidget.class);
					context.startActivity(intent);
				}
			});
		}
	}

	private class RefreshReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Nothing happens unless the user has the 宝贝动态 feature, so trend unread counts are
			// otherwise left as they are.
			if (functionMap.containsKey("宝贝动态")) {
				if ("INTENT_ACTION_MENU_NOTIFICATION_TREND".equals(intent.getAction())) {
					// Clears unread counts for the trend push type, then broadcasts
					// INTENT_ACTION_MENU_REFRESH so the menu can redraw.
					DBModel.clearUnread(PushType.trend.getCode());
					Intent menuRefreshIntent = new Intent("INTENT_ACTION_MENU_REFRESH");
					context.sendBroadcast(menuRefreshIntent);
				}
			}
		}
	}

}
