package com.galrovan.androidapp.ui.comm;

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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galrovan.androidapp.R;
import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.app.Cache;
import com.galrovan.androidapp.business.serveragent.RequestListener;
import com.galrovan.androidapp.business.serveragent.RequestServerThread;
import com.galrovan.androidapp.business.serveragent.datas.RequestBase;
import com.galrovan.androidapp.business.serveragent.datas.RequestQueryMessage;
import com.galrovan.androidapp.business.userdata.ChatMessage;
import com.galrovan.androidapp.business.userdata.UserInfo;
import com.galrovan.androidapp.database.DBModel;
import com.galrovan.androidapp.network.NetUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 在线留言联系人列表的基类：列出 {@link #fetchContacts()} 中的联系人（通讯录由 App 加载到本地数据库），
 * 每人的未读数来自 Cache.messageDatas；点击清除其未读并打开 OnlineMsgChatActivity。
 * 全部留言在界面恢复、显示、留言推送和网络恢复时重新加载，菜单的未读数也随之更新。
 */
public abstract class MessageContactFragment extends ImageLoaderFragment implements RequestListener {

	/** Enough to hold every unread message of a conversation list. */
	private static final String MESSAGE_LIMIT = "500";
	private static final int MSG_MESSAGES = 0;
	private static final int MSG_CONTACTS = 1;

	protected Activity context;
	private ContactAdapter adapter;
	private TextView emptyText;
	private boolean waitingContacts = false;

	/** The layout: it holds listView and emptyText. */
	protected abstract int layoutId();

	/** The contacts to list, read from the local database. */
	protected abstract List<UserInfo> fetchContacts();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		IntentFilter filter = new IntentFilter("INTENT_ACTION_ONLINEMSG");
		filter.addAction("INTENT_ACTION_NET_CONNECT");
		context.registerReceiver(receiver, filter);
		App.checkAndUpdateContact();
	}

	@Override
	public void onDestroy() {
		context.unregisterReceiver(receiver);
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(layoutId(), null);
		emptyText = (TextView) view.findViewById(R.id.emptyText);
		adapter = new ContactAdapter();
		ListView listView = (ListView) view.findViewById(R.id.listView);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				UserInfo contact = adapter.getItem(position);
				Cache.clearUnreadMessage(context, contact.userId);
				adapter.notifyDataSetChanged();
				Intent intent = new Intent(context, OnlineMsgChatActivity.class);
				intent.putExtra(OnlineMsgChatActivity.KEY_SENDER_CONTACT, contact);
				startActivity(intent);
			}
		});
		return view;
	}

	/**
	 * Also after a chat: the host is paused while the chat is open, so no load here replaces the
	 * conversation the chat holds in Cache.
	 */
	@Override
	public void onResume() {
		super.onResume();
		refresh();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			refresh();
		}
	}

	private void refresh() {
		showContacts();
		loadMessages();
	}

	/**
	 * Re-reads the contacts, leaving out the user. An empty list may mean App's contact load is
	 * still running; it is then awaited once, off the UI thread.
	 */
	protected void showContacts() {
		if (adapter == null) {
			return;
		}
		List<UserInfo> all = fetchContacts();
		if (all.isEmpty() && !waitingContacts) {
			waitingContacts = true;
			new Thread() {
				@Override
				public void run() {
					// Contact loads share one lock, so this waits for a load in progress, then
					// loads again.
					new App.LoadContactsThread().run();
					handler.sendEmptyMessage(MSG_CONTACTS);
				}
			}.start();
		}
		int me = App.getUsersConfig().userId;
		adapter.contacts.clear();
		for (UserInfo contact : all) {
			if (contact.userId != me) {
				adapter.contacts.add(contact);
			}
		}
		adapter.notifyDataSetChanged();
		emptyText.setVisibility(adapter.contacts.isEmpty() ? View.VISIBLE : View.GONE);
	}

	/** All the user's messages, without a target; the reply is grouped by contact in Cache. */
	private void loadMessages() {
		if (!NetUtil.isNetConnected(context)) {
			return;
		}
		RequestQueryMessage request = new RequestQueryMessage(App.getUsersConfig().userToken,
				String.valueOf(System.currentTimeMillis()), String.valueOf(DBModel.fetchSchool().schoolId), "0",
				MESSAGE_LIMIT, null);
		new RequestServerThread(request, null, this).start();
	}

	@Override
	public void onRequestResult(RequestBase requestBase) {
		Message msg = handler.obtainMessage(MSG_MESSAGES);
		msg.obj = requestBase;
		handler.sendMessage(msg);
	}

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A reply may land after logout closed the screen.
			if (!isAdded()) {
				return;
			}
			if (msg.what == MSG_CONTACTS) {
				showContacts();
				waitingContacts = false;
				return;
			}
			RequestQueryMessage result = (RequestQueryMessage) msg.obj;
			if (result == null || result.responseCode != 0 || result.data == null || result.data.list == null) {
				return;
			}
			// The whole set replaces what is held, so nothing is counted twice.
			Cache.messageDatas.clear();
			Cache.cacheMessageDatas(result.data.list);
			showContacts();
			context.sendBroadcast(new Intent("INTENT_ACTION_MENU_REFRESH"));
		}
	};

	private BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			// Otherwise onResume loads.
			if (isResumed()) {
				refresh();
			}
		}
	};

	private int unreadOf(int userId) {
		int count = 0;
		List<ChatMessage> messages = Cache.messageDatas.get(userId);
		if (messages != null) {
			for (ChatMessage message : messages) {
				if (!message.isRead) {
					count++;
				}
			}
		}
		return count;
	}

	private class ContactAdapter extends BaseAdapter {
		private List<UserInfo> contacts = new ArrayList<UserInfo>();

		@Override
		public int getCount() {
			return contacts.size();
		}

		@Override
		public UserInfo getItem(int position) {
			return contacts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(R.layout.message_contact_item, parent, false);
			}
			UserInfo contact = contacts.get(position);
			((TextView) convertView.findViewById(R.id.contactName)).setText(contact.realName);
			ImageView headIcon = (ImageView) convertView.findViewById(R.id.headIcon);
			String[] icon = { contact.icon };
			App.formatUrl(icon);
			if (icon[0].length() > 0) {
				imageLoader.displayImage(icon[0], headIcon, options);
			} else {
				headIcon.setImageResource(R.drawable.icon);
			}
			int unread = unreadOf(contact.userId);
			TextView unreadCount = (TextView) convertView.findViewById(R.id.unreadCount);
			unreadCount.setText(String.valueOf(unread));
			unreadCount.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
			return convertView;
		}
	}
}
