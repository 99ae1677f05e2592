package com.galrovan.androidapp.ui.main.fragments;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galrovan.androidapp.R;
import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.app.Cache;
import com.galrovan.androidapp.business.userdata.UserInfo;
import com.galrovan.androidapp.business.userdata.enums.PushType;
import com.galrovan.androidapp.business.userdata.enums.UserType;
import com.galrovan.androidapp.database.DBModel;
import com.galrovan.androidapp.ui.comm.ImageLoaderFragment;
import com.galrovan.androidapp.ui.comm.Setting;
import com.galrovan.androidapp.ui.main.GalroVanMain;
import com.galrovan.androidapp.ui.student.ProfileStudentActivity;
import com.galrovan.androidapp.ui.student.ProfileTeacherActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

/**
 * 左侧菜单：用户头像和姓名（点姓名打开个人资料），GalroVanMain 为该用户处理的菜单项和未读数，底部的设置。
 */
public class MenuFragment extends ImageLoaderFragment {

	/**
	 * One menu entry; id is what GalroVanMain.onMenuSelect switches on.
	 */
	public static class FunctionInfo {
		public int id;
		public String name;
		int unread;

		public FunctionInfo(int id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	// Function names and the ids GalroVanMain gives the fragment it builds for that name. The
	// school screen uses id 8, which also clears the news count.
	private static final String[] STUDENT_KEYS = { "校园动态", "我的动态", "在线留言", "每周课表", "我的作业", "宝贝食谱", "育儿知识", "睡前故事" };
	private static final int[] STUDENT_IDS = { 8, 1, 2, 3, 4, 5, 6, 7 };
	private static final String[] TEACHER_KEYS = { "校园信息", "动态信息", "在线留言", "签到点名", "每周课表", "发布作业", "宝贝食谱", "育儿知识", "睡前故事", "家园共育", "成长档案" };
	private static final int[] TEACHER_IDS = { 8, 9, 10, 11, 3, 12, 5, 6, 7, 13, 14 };
	// Pushes whose count a menu entry shows and clears.
	private static final String[] COUNTED_PUSHES = { "NEWS", "TREND", "SCHEDUAL", "HOMEWORK", "FOOD", "KNOWLEDGE", "STORY" };

	private Activity context;
	private ArrayList<FunctionInfo> items = new ArrayList<FunctionInfo>();
	private MenuAdapter adapter;
	private ImageView headIcon;
	private TextView userName;
	private int unreadNews = 0;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter("INTENT_ACTION_MENU_REFRESH");
		filter.addAction("INTENT_ACTION_MENU_UPDATE_PROFILE");
		for (String push : COUNTED_PUSHES) {
			filter.addAction("INTENT_ACTION_MENU_NOTIFICATION_" + push);
		}
		context.registerReceiver(receiver, filter);
	}

	@Override
	public void onDestroy() {
		context.unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.menu_fragment, null);
		headIcon = (ImageView) view.findViewById(R.id.headIcon);
		headIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((GalroVanMain) getActivity()).onChangeIcon();
			}
		});
		userName = (TextView) view.findViewById(R.id.userName);
		userName.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean student = App.getUsersConfig().userType == UserType.student.getCode();
				startActivity(new Intent(context, student ? ProfileStudentActivity.class : ProfileTeacherActivity.class));
			}
		});
		view.findViewById(R.id.menuSetting).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(context, Setting.class));
			}
		});

		buildItems();
		adapter = new MenuAdapter();
		ListView menuList = (ListView) view.findViewById(R.id.menuList);
		menuList.setAdapter(adapter);
		menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				((GalroVanMain) getActivity()).onMenuSelect(items.get(position));
			}
		});
		updateProfile();
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshUnread();
	}

	/**
	 * Offers exactly the entries GalroVanMain builds a fragment for or opens for this role.
	 */
	private void buildItems() {
		UserInfo user = App.getUsersConfig();
		HashMap<String, String> functions = App.getFunctions(String.valueOf(user.userId));
		boolean student = user.userType == UserType.student.getCode();
		String[] keys = student ? STUDENT_KEYS : TEACHER_KEYS;
		int[] ids = student ? STUDENT_IDS : TEACHER_IDS;
		items.clear();
		for (int i = 0; i < keys.length; i++) {
			if (functions.containsKey(keys[i])) {
				items.add(new FunctionInfo(ids[i], keys[i]));
			}
		}
		if (student) {
			if (functions.containsKey("评价老师")) {
				items.add(new FunctionInfo(100, "评价老师"));
			}
			items.add(new FunctionInfo(102, "成长档案"));
		} else {
			items.add(new FunctionInfo(101, "家长评价"));
		}
		items.add(new FunctionInfo(15, "注销"));
	}

	private void updateProfile() {
		UserInfo user = App.getUsersConfig();
		userName.setText(user.realName);
		if (user.icon != null && user.icon.length() > 0) {
			String[] url = { user.icon };
			App.formatUrl(url);
			imageLoader.displayImage(url[0], headIcon, options);
		} else {
			headIcon.setImageResource(R.drawable.icon);
		}
	}

	private void refreshUnread() {
		if (adapter == null) {
			return;
		}
		try {
			unreadNews = Cache.getUnreadNews();
		} catch (RuntimeException e) {
			// A list refresh holds null for a news type for a moment; the last count is kept.
		}
		for (FunctionInfo item : items) {
			item.unread = countUnread(item.id);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * A pushed count and the unread items held in Cache describe the same news, so the larger is
	 * shown rather than the sum.
	 */
	private int countUnread(int id) {
		switch (id) {
		case 8:
			return Math.max(DBModel.fetchUnreadCount(PushType.news.getCode()), unreadNews);
		case 1:
		case 9:
			return Math.max(DBModel.fetchUnreadCount(PushType.trend.getCode()), Cache.getUnreadTrend());
		case 2:
		case 10:
			return Cache.getUnreadMsg();
		case 3:
			return DBModel.fetchUnreadCount(PushType.schedual.getCode());
		case 4:
			return DBModel.fetchUnreadCount(PushType.homework.getCode());
		case 5:
			return DBModel.fetchUnreadCount(PushType.food.getCode());
		case 6:
			return DBModel.fetchUnreadCount(PushType.knowledge.getCode());
		case 7:
			return DBModel.fetchUnreadCount(PushType.story.getCode());
		default:
			return 0;
		}
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			String action = intent.getAction();
			if ("INTENT_ACTION_MENU_UPDATE_PROFILE".equals(action)) {
				if (userName != null) {
					updateProfile();
				}
				return;
			}
			String prefix = "INTENT_ACTION_MENU_NOTIFICATION_";
			if (action.startsWith(prefix)) {
				// The registered names are the PushType names in upper case.
				String type = action.substring(prefix.length()).toLowerCase(Locale.US);
				DBModel.increaseUnread(PushType.valueOf(type).getCode());
			}
			refreshUnread();
		}
	};

	private class MenuAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public FunctionInfo getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.menu_item, parent, false);
			}
			FunctionInfo item = items.get(position);
			((TextView) convertView.findViewById(R.id.menuName)).setText(item.name);
			TextView unread = (TextView) convertView.findViewById(R.id.menuUnread);
			unread.setText(String.valueOf(item.unread));
			unread.setVisibility(item.unread > 0 ? View.VISIBLE : View.GONE);
			return convertView;
		}
	}
}
