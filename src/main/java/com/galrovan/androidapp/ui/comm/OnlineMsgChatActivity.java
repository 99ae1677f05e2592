/*
 * Shows the message thread with one contact, taken from the intent extra, and lets the user send
 * text or a recorded voice clip to that contact. Message pages come from the server through
 * RequestServerThread and are kept in Cache.messageDatas under the contact's userId, which the
 * list adapter reads directly. Every server reply goes through onRequestResult into
 * requestResultHandler, which dispatches on the request name. A voice clip moves in stages: touch
 * down records, touch up stops, mUIHandler uploads the file, and a successful upload calls
 * doPublishMessage. An INTENT_ACTION_ONLINEMSG broadcast reloads the thread, or is counted in
 * hasRefresh while a query is still pending.
 */
package com.galrovan.androidapp.ui.comm;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.galrovan.androidapp.R;
import com.galrovan.androidapp.app.ActivityStack;
import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.app.Cache;
import com.galrovan.androidapp.business.serveragent.RequestListener;
import com.galrovan.androidapp.business.serveragent.RequestServerThread;
import com.galrovan.androidapp.business.serveragent.datas.RequestBase;
import com.galrovan.androidapp.business.serveragent.datas.RequestPubMessage;
import com.galrovan.androidapp.business.serveragent.datas.RequestQueryMessage;
import com.galrovan.androidapp.business.serveragent.datas.RequestUploadFile;
import com.galrovan.androidapp.business.userdata.ChatMessage;
import com.galrovan.androidapp.business.userdata.UserInfo;
import com.galrovan.androidapp.business.userdata.enums.PushType;
import com.galrovan.androidapp.database.DBModel;
import com.galrovan.androidapp.ui.audio.AudioModule;
import com.galrovan.androidapp.ui.view.MessageBubbleView;
import com.galrovan.androidapp.ui.view.dialog.LoadingDialog;
import com.galrovan.androidapp.ui.view.xlistview.XListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 在线留言Chat页面
 */
public class OnlineMsgChatActivity extends ImageLoaderActivity implements RequestListener, XListView.IXListViewListener {
	/**
	 * Key of the Serializable UserInfo extra; without it onCreate shows a toast and builds no
	 * views.
	 */
	public static final String KEY_SENDER_CONTACT="KEY_SENDER_CONTACT";
	private static final int LOADING_SHOW = 0;
	private static final int LOADING_UPDATE = 1;
	private static final int LOADING_CLOSE = 2;
	private static final int AUDIO_RECORD_RESULT = 6;
	
	/**
	 * Number of messages asked for per query page.
	 */
	private static final int DEFAULT_LIMIT=10;
	private Handler mHandler;
	private XListView listView;
	private MessageBubbleAdapter adapter;
	public UserInfo sender;
	
	private AudioModule audioChatModule;
	private LoadingDialog loading;
	private ImageButton leftButton;
	private EditText editSendmessage;
	private Button btnSend;
	private Button sendAudio;
	
	private final int SEND_STATE_TEXT=0;
	private final int SEND_STATE_AUDIO=1;
	
	/**
	 * Flipped by leftButton between text and audio; setLeftButton shows the matching input area.
	 */
	private int chatUiState=SEND_STATE_TEXT;
	private ViewGroup textSendLayout;
	
	// 当前录音文件的路径
	private String localAudioUrl=null;
	// 待发布的语音文件的名字
	private ArrayList<String> audioFileNames=new ArrayList<String>();
	
	//在线留言控制是否字随时服务器加载消息。
	private boolean isMsgLoading=false;
	//在加载服务器消息过程中，如果刷新超过1次以上，则刷新干脆1次，只是刷新1次。
	private int hasRefresh=0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.online_msg_chat_activity);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		ActivityStack.push(this);
		
		//注册刷新消息广播
		IntentFilter filter=new IntentFilter("INTENT_ACTION_ONLINEMSG");
		// Registered before the sender check, so the unregister in onDestroy stays paired even
		// when the sender is missing.
		registerReceiver(receiver, filter);
		sender=(UserInfo)getIntent().getSerializableExtra(KEY_SENDER_CONTACT);
		// When sender is null, initView never runs, so listView, loading and the buttons stay
		// null.
		if(sender != null){
			initView();
			refresh();
		}
		else Toast.makeText(this, "发送者信息为空!",  Toast.LENGTH_LONG).show();
	}
	
	@Override
	public void onDestroy(){
		unregisterReceiver(receiver);
		ActivityStack.pop(this);
		super.onDestroy();
	}
	
	/**
	 * While a query is in flight, a broadcast only bumps hasRefresh and starts no second query;
	 * the result handler then does one refresh. Each broadcast also clears the online-message
	 * unread count and asks the menu to refresh.
	 */
	private class RefreshReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if ("INTENT_ACTION_ONLINEMSG".equals(intent.getAction())) {
				if(isMsgLoading)hasRefresh++;
				else if(sender != null)refresh();
				DBModel.clearUnread(PushType.onlineMsg.getCode());
				
				Intent menuRefreshIntent=new Intent("INTENT_ACTION_MENU_REFRESH");
				context.sendBroadcast(menuRefreshIntent);
			}
		}
	};
	/**
	 * Set by a field initializer, so it is non-null by the time onCreate registers it.
	 */
	private RefreshReceiver receiver=new RefreshReceiver();
	
	private void initView(){
		loading=new LoadingDialog(this, R.style.LoadingDialogStyle);
		ImageButton btnBack = (ImageButton) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				OnlineMsgChatActivity.this.finish();
			}
		});

		TextView titleText = (TextView) findViewById(R.id.titleText);
		titleText.setText("在线留言-"+sender.realName);
		
		listView=(XListView)findViewById(R.id.listView);
		listView.setPullLoadEnable(false);
		// Pull-down calls onRefresh, which loads the next page after the cached messages.
		listView.setPullRefreshEnable(true);
		listView.setXListViewListener(this);
		mHandler = new Handler();
		
		audioChatModule=new AudioModule(this);
		textSendLayout=(ViewGroup)findViewById(R.id.content_send);
		sendAudio=(Button)findViewById(R.id.sendAudio);
		sendAudio.setOnTouchListener(sendAudioMsgOnTouchListener);
		
		leftButton=(ImageButton)findViewById(R.id.leftButton);
		leftButton.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				if(chatUiState==SEND_STATE_TEXT)chatUiState=SEND_STATE_AUDIO;
				else chatUiState=SEND_STATE_TEXT;
				setLeftButton();
			}
		});
		// Applies the starting text mode before the user touches the toggle.
		setLeftButton();
		
		btnSend=(Button)findViewById(R.id.btnSend);
		btnSend.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v){
				doPublishMessage();
			}
		});
		editSendmessage=(EditText)findViewById(R.id.editSendmessage);
	}
	
	private void setLeftButton(){
		if(chatUiState==SEND_STATE_TEXT){
			leftButton.setImageResource(R.drawable.publish_audio_icon);
			sendAudio.setVisibility(View.GONE);
			textSendLayout.setVisibility(View.VISIBLE);
		}else if(chatUiState==SEND_STATE_AUDIO){
			leftButton.setImageResource(R.drawable.msg_keyboard_icon);
			sendAudio.setVisibility(View.VISIBLE);
			textSendLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Show, update and close arrive as messages, so the dialog is only touched on this handler's
	 * thread, even when the trigger comes from onRequestResult. The isFinishing checks keep the
	 * dialog off an activity that is closing.
	 */
	@SuppressLint("HandlerLeak")
	private Handler loadinghandler = new Handler(){
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			if(loading==null)return;
			switch(msg.what) {
				case LOADING_SHOW:
					if(!isFinishing() && loading!=null && !loading.isShowing()) loading.show();
					break;
				case LOADING_UPDATE:
					if(!isFinishing() && loading!=null && loading.isShowing() && msg.obj!=null) loading.updateStatusText((String)msg.obj);
					break;
				case LOADING_CLOSE:
					if(!isFinishing() && loading!=null && loading.isShowing()) loading.dismiss();
					break;
			}
		}
	};
	
	/**
	 * Sends the typed text and any uploaded voice names in one request. If both are empty, it
	 * closes the dialog without a request. The text box is cleared either way. After an upload
	 * this runs again, so any text still in the box goes out with the voice.
	 */
	private void doPublishMessage(){
		loadinghandler.sendEmptyMessage(LOADING_SHOW);
		
		String userToken=App.getUsersConfig().userToken;
		String timestamp = String.valueOf(System.currentTimeMillis());
		String schoolId=String.valueOf(DBModel.fetchSchool().schoolId);
		String targetId=String.valueOf(sender.userId);
		String message=editSendmessage.getText().toString();
		
		String voice=createVoice();
		if(message.length()>0 || voice.length()>0){
			RequestPubMessage requestPubMessage=new RequestPubMessage(userToken, timestamp, schoolId, targetId, message, voice);
			Message msg=loadinghandler.obtainMessage(LOADING_UPDATE, "发送中...");
			loadinghandler.sendMessage(msg); 
			new RequestServerThread(requestPubMessage, null, this).start();
		}
		else loadinghandler.sendEmptyMessage(LOADING_CLOSE);
		editSendmessage.setText("");
	}
	
	/**
	 * Joins the names with commas and drops the leading one, e.g. ["a.aac","b.aac"] gives
	 * ",a.aac,b.aac" and then "a.aac,b.aac"; an empty list gives "".
	 */
	private String createVoice(){
		String voice="";
		for(String fileName : audioFileNames) voice+=","+fileName;
		if(voice.length()>0) voice=voice.substring(1);
		return voice;
	}
	
	/**
	 * The offset is the number of messages cached for this sender. With 10 cached, startCount is
	 * "10" and limit "10". After refresh clears the cache, the offset is 0.
	 */
	private void loadData(){
		isMsgLoading=true;
		List<ChatMessage> msgList=Cache.messageDatas.get(sender.userId);
		int skip=msgList==null?0:msgList.size();
		
		
		String userToken=App.getUsersConfig().userToken;
		String timestamp = String.valueOf(System.currentTimeMillis());
		String schoolId=String.valueOf(DBModel.fetchSchool().schoolId);
		String startCount=skip+"";
		String limit=DEFAULT_LIMIT+"";
		String targetId=sender.userId+"";
		
		RequestQueryMessage requestQueryMessage=new RequestQueryMessage(userToken, timestamp, schoolId, startCount, limit,targetId);
		new RequestServerThread(requestQueryMessage, null, this).start();
	}
	
	// 录制音频
	@SuppressLint("HandlerLeak")
	private Handler mUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case AUDIO_RECORD_RESULT:
				// The string under this key is used as a local file path and uploaded.
				localAudioUrl = msg.getData().getString("msg_audio_remote_url");
				int length = msg.getData().getInt("msg_audio_length");
				// A clip with length under 1000 is only logged; nothing is uploaded or sent.
				if (length < 1000) Log.e("test", "录制的语音过短，请重新录音。");
				else {
					if (localAudioUrl != null) {
						// 上传语音文件到服务器
						File file = new File(localAudioUrl);
						UserInfo user_info = App.getUsersConfig();
						// Uploaded with type "aac", matching the .aac names from
						// creatAudioFileName.
						RequestUploadFile request_upload_file = new RequestUploadFile(
								user_info.userToken, "" + System.currentTimeMillis(), "aac");
						RequestServerThread request_uploade_file_thread = new RequestServerThread(
								request_upload_file, file, OnlineMsgChatActivity.this);
						request_uploade_file_thread.start();
					}
				}
				Log.d("test", "音频文件长度：" + length + "s");
				break;
			}
		}
	};
	
	@SuppressLint("HandlerLeak")
	Handler audioPlayHandler = new Handler() {
		public void handleMessage(final Message msg) {
			super.handleMessage(msg);
			switch(msg.what) {
				case AudioModule.AUDIO_PLAY_STATE_PLAYING:
					int duration = (Integer) msg.obj;
					break;
				case AudioModule.AUDIO_PLAY_STATE_COMPLETE:// 播放完成
					Log.d("zhangsan", msg.obj + " 完成");
					audioChatModule.playRelease();
					break;
				case AudioModule.AUDIO_PLAY_STATE_FORCE_STOP:// 播放停止
					Log.e("zhangsan", msg.obj + " 停止");
					audioChatModule.playRelease();
					break;
				case AudioModule.AUDIO_PLAY_STATE_ERROR:// 播放出错
					Log.e("zhangsan", (String)msg.obj);
					Toast.makeText(OnlineMsgChatActivity.this, "语音播放时出错啦！", Toast.LENGTH_LONG).show();
					break;
			}
		}
	};
	
	// 点击发送语音消息按钮
	private View.OnTouchListener sendAudioMsgOnTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				audioChatModule.playStop();
				String audioFileName=creatAudioFileName();
				audioChatModule.startRecord(mUIHandler,audioFileName);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				audioChatModule.stopRecord();
				break;
			}
			return false;
		}
	};

	/**
	 * Runs each server result on this handler's thread and dispatches by the simple class name of
	 * the request.
	 */
	private Handler requestResultHandler=new Handler(){
		public void handleMessage(Message msg){
			super.handleMessage(msg);
			if(msg.obj!=null){
				RequestBase requestResult=(RequestBase)msg.obj;
				if(requestResult!=null){
					int skip=0;
					if(requestResult.getRequestName().equals(RequestUploadFile.class.getSimpleName())){
						if(requestResult.responseCode==0){
							RequestUploadFile requestFile=(RequestUploadFile)requestResult;
							// Cleared before adding, so only the latest upload goes with the
							// publish that follows.
							audioFileNames.clear();
							audioFileNames.add(requestFile.data);
							doPublishMessage();
						}

					}else if(requestResult.getRequestName().equals(RequestPubMessage.class.getSimpleName())){
						if(requestResult.responseCode==0){
							Toast.makeText(OnlineMsgChatActivity.this, "发送成功！",  Toast.LENGTH_LONG).show();
							
							// Names are dropped only on success, so after a failed send the
							// uploaded names stay and go out with the next send.
							audioFileNames.clear();
							refresh();
						}else{
							Toast.makeText(OnlineMsgChatActivity.this, "发送失败！" + requestResult.responseMessage,  Toast.LENGTH_LONG).show();
						}
					}
					else if(requestResult.getRequestName().equals(RequestQueryMessage.class.getSimpleName())){
						// Clearing the flag first lets later broadcasts refresh directly. If
						// broadcasts arrived during the query, this result is discarded and one
						// fresh refresh runs instead.
						isMsgLoading=false;
						if(hasRefresh>0){
							hasRefresh=0;
							refresh();
						}else{
							if(requestResult.responseCode==0){
								RequestQueryMessage requestQueryMessage=(RequestQueryMessage)requestResult;
								List<ChatMessage> lastMessages = Cache.messageDatas.get(sender.userId);
								// The count is taken before caching, so updateView can tell how
								// many messages this page added.
								skip = lastMessages != null ? lastMessages.size() : 0;
								Cache.cacheMessageDatas(requestQueryMessage.data.list);
								updateView(skip);
							}
						}
					}
				}
			}
		}
	};

	/**
	 * Builds the URL from the server base and the message's voice path, and plays it under handler
	 * id 0.
	 */
	public void playAudio(int position){
		ChatMessage msg = adapter.getItem(position);
		String voice=msg.voice;
		String remoteDownloadUrl = App.getServerUrl()+voice;
		audioChatModule.registAudioHandler(0, audioPlayHandler);
		audioChatModule.playRemoteSound(0, remoteDownloadUrl);
	}

	/**
	 * Closes the loading dialog, passes the result to requestResultHandler in a Message, and stops
	 * the list's refresh indicators through mHandler.
	 */
	@Override
	public void onRequestResult(RequestBase result){
		loadinghandler.sendEmptyMessage(LOADING_CLOSE);
		Message msg=requestResultHandler.obtainMessage();
		msg.obj=result;
		requestResultHandler.sendMessage(msg);
		onLoad();
	}

	/**
	 * Builds the name from the user id, an underscore, the current time as year through seconds
	 * with no separators, and ".aac".
	 */
	private String creatAudioFileName(){
		Time t = new Time();
		t.setToNow(); // 取得系统时间。
		String time=t.format("%Y%m%d%H%M%S");
		String userId=App.getUsersConfig().userId+"_";
		String audioFileName=userId+time+".aac";
		return audioFileName;
	}

	/**
	 * Wraps the cached list itself, so a later cache change shows once the list redraws.
	 */
	public class MessageBubbleAdapter extends BaseAdapter{
		public static final int ITEM_MSG_RECEIVE_TYPE = 0;
		public static final int ITEM_MSG_SEND_TYPE = 1;
		
		private List<ChatMessage> messageBubbleDataList = null;
		private OnlineMsgChatActivity context = null;

		public MessageBubbleAdapter(OnlineMsgChatActivity context, List<ChatMessage> messageBubbleDataList) {
			this.messageBubbleDataList = messageBubbleDataList;
			this.context = context;
		}

		@Override
		public int getCount() {
			return messageBubbleDataList == null ? 0 : messageBubbleDataList.size();
		}

		@Override
		public ChatMessage getItem(int position) {
			return messageBubbleDataList == null ? null : messageBubbleDataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		// 根消息来区别发送端或者接收端层的消息
		public int getItemType(int position) {
			// Messages whose userId equals the logged-in user's id are "sent" and use the right
			// layout; all others use the left layout.
			ChatMessage messageBubbleData = messageBubbleDataList.get(position);
			if(messageBubbleData.userId==App.getUsersConfig().userId) return ITEM_MSG_SEND_TYPE;
					else return ITEM_MSG_RECEIVE_TYPE;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ChatMessage messageBubbleData = messageBubbleDataList.get(position);
			int viewType = getItemType(position);
			// Inflates a new bubble on every call instead of reusing convertView.
			try {
				boolean isLeftView=false;
				if (viewType == ITEM_MSG_RECEIVE_TYPE) {
					isLeftView=true;
					convertView=LayoutInflater.from(context).inflate(R.layout.message_bubble_item_left, null);
				}else if (viewType == ITEM_MSG_SEND_TYPE) {
					isLeftView=false;
					convertView=LayoutInflater.from(context).inflate(R.layout.message_bubble_item_right, null);
				}
				MessageBubbleView messageBubbleView=(MessageBubbleView)convertView;
				messageBubbleView.setLeftViewFlag(isLeftView);
				messageBubbleView.initView(OnlineMsgChatActivity.this, position, messageBubbleData);
				
			} catch (Exception e) {
			}
			return convertView;
		}
	}
	
	/**
	 * If broadcasts came in meanwhile, this reloads instead of showing the data.
	 */
	private void updateView(int oldCount) {
		if(hasRefresh>0){
			hasRefresh=0;
			refresh();
		}
		else{
			List<ChatMessage> messages = Cache.messageDatas.get(sender.userId);
			if (messages != null) {
				// Selects the row at the number of newly added messages: with 10 before and 20 now
				// it selects index 10. If the count went down, it selects the last row, or 0 for
				// an empty list.
				int selectIndex = messages.size() - oldCount;
				adapter = new MessageBubbleAdapter(this, messages);
				listView.setAdapter(adapter);
				if(selectIndex>=0)listView.setSelection(selectIndex);
				else{
					int itemCount=adapter.getCount();
					listView.setSelection(itemCount==0?0:itemCount-1);
				}
			}
		}
	}

	// 刷新
	private void refresh(){
		// Dropping this sender's cache resets loadData's offset to 0, so the first page is fetched
		// again.
		Cache.messageDatas.remove(sender.userId);
		loadData();
	}
	
	// 停止刷新、加载
	private void onLoad() {
		// Posted through mHandler so the list is only touched on the main thread.
		mHandler.post(new Runnable() {
			public void run() {
				listView.stopRefresh();
				listView.stopLoadMore();
				listView.setRefreshTime("刚刚");
			}
		});
	}

	@Override
	public void onRefresh() {
		// Keeps the cache, so after a 2000 ms delay the query continues from the current offset
		// rather than starting over.
		mHandler.postDelayed(new Runnable() {
			public void run() {
				loadData();
			}
		}, 2000);
	}

	@Override
	public void onLoadMore() {
		mHandler.postDelayed(new Runnable() {
			public void run() {
				loadData();
			}
		}, 2000);
	}
	
	/**
	 * Reports pause and resume to the analytics agent.
	 */
	public void onPause(){
		MobclickAgent.onPause(this);
		super.onPause();
	}
	public void onResume(){
		MobclickAgent.onResume(this);
		super.onResume();
	}
}
