/*
 * Shows one class's students with today's sign-in state, lets the teacher tick students, and
 * submits a sign-in or a sign-out for them. loadData waits until a class id is known, then
 * queryClassSignInfo sends a query on a RequestServerThread. onRequestResult forwards each reply
 * to requestResultHandler, which rebuilds the list through updateView and ContactAdapter. signType
 * is shared state set by the two mode buttons: getView uses it to pick which rows get a checkbox,
 * and doPublishSignInfo uses it to pick which ids and which time to send. The loading dialog is
 * driven only by messages to handler, and the letter bar jumps the list using alphaIndexer and
 * sections.
 */
package com.galrovan.androidapp.ui.teacher;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.galrovan.androidapp.R;
import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.business.serveragent.RequestListener;
import com.galrovan.androidapp.business.serveragent.RequestServerThread;
import com.galrovan.androidapp.business.serveragent.datas.RequestBase;
import com.galrovan.androidapp.business.serveragent.datas.RequestPubSignInfo;
import com.galrovan.androidapp.business.serveragent.datas.RequestQuerySignInfo;
import com.galrovan.androidapp.business.userdata.ClassInfo;
import com.galrovan.androidapp.business.userdata.SignInfo;
import com.galrovan.androidapp.business.userdata.UserInfo;
import com.galrovan.androidapp.business.userdata.enums.SignStatus;
import com.galrovan.androidapp.database.DBModel;
import com.galrovan.androidapp.ui.comm.ImageLoaderFragment;
import com.galrovan.androidapp.ui.main.GalroVanMain;
import com.galrovan.androidapp.ui.view.MyLetterListView;
import com.galrovan.androidapp.ui.view.dialog.LoadingDialog;
import com.galrovan.androidapp.utils.PinyinToolkit;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

public class CheckinFragment extends ImageLoaderFragment implements RequestListener {
	/**
	 * Label for the current class's name, filled by updateView once fetchClassInfo finds the
	 * class.
	 */
	@SuppressLint("UseSparseArrays")
	private TextView className;

	/**
	 * Message codes understood by handler; the fragment never touches the loading dialog directly.
	 */
	private static final int LOADING_SHOW = 0;
	private static final int LOADING_UPDATE = 1;
	private static final int LOADING_CLOSE = 2;
	private ListView list;
	private Button btnCheckin,btnCheckout ;

	/**
	 * overlay is a floating letter added straight to the window manager in initOverlay, so
	 * onDestroy must remove it from windowManager.
	 */
	private WindowManager windowManager;
	private TextView overlay;
	private ContactAdapter adapter;
	private OverlayThread overlayThread;
	/**
	 * 右侧字母索引条
	 */
	private MyLetterListView letterListView;

	/**
	 * Maps an index letter to the list position of the first student under it; each new
	 * ContactAdapter replaces it.
	 */
	private HashMap<String, Integer> alphaIndexer;

	/**
	 * Runs both the overlay hide timer and the 200 ms class retries of loadDataDelayed, which is
	 * why onDestroy clears all its callbacks.
	 */
	private Handler handlerOverlay;

	/**
	 * Indexed by list position, with the letter only at the first row of each letter group and
	 * null elsewhere.
	 */
	private String[] sections;
	/**
	 * -1 means no class is chosen yet; loadData will not query while it holds.
	 */
	private int currentClassId = -1;
	
	private GalroVanMain context;
	/**
	 * Formats sign times as hour and minute, for example 08:05.
	 */
	private DateFormat FORMATTER = new SimpleDateFormat("HH:mm", Locale.US);
	private int signType = 0; // signin=0,signout=1
	private int btnColor,btnColorFocus;
	/**
	 * Set in onCreate from App.checkAndUpdateContact; it picks the delayed first load in
	 * onViewCreated.
	 */
	private boolean isContactsUpdate = false;
	private LoadingDialog loading;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (loading != null && context != null) {
				switch (msg.what) {
				case LOADING_SHOW:// 显示loading
					if(!context.isFinishing() && !loading.isShowing()){
						loading.show();
					}
					break;
				case LOADING_UPDATE:// 更新loading状态
					if(!context.isFinishing() && loading.isShowing() && msg.obj != null){
						loading.updateStatusText((String) msg.obj);
					}
					break;
				case LOADING_CLOSE:// 关闭loading
					if(!context.isFinishing() && loading.isShowing()){
						loading.dismiss();
					}
					break;
				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isContactsUpdate = App.checkAndUpdateContact();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated with no parent, and initView must run before loadData because the
		// query reply writes into list and className.
		ViewGroup v = (ViewGroup) inflater.inflate(R.layout.scheckin_fragment, null);
		initView(v);
		return v;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Both branches end in loadDataDelayed while currentClassId is -1; the first one also
		// waits 200 ms before it reads the class table.
		if(isContactsUpdate){
			loadDataDelayed();
		}else{
			loadData();
		}
	}

	private void loadDataDelayed() {
		// After 200 ms, the first row of the class table becomes the current class. With no rows
		// the id stays -1, so loadData schedules this again.
		handlerOverlay.postDelayed(new Runnable() {
			@Override
			public void run() {
				List<ClassInfo> classes = DBModel.fetchClasses();
				if (classes != null && classes.size() > 0) {
					currentClassId = classes.get(0).classId;
				}
				loadData();
			}
		}, 200);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a GalroVanMain, or this cast throws ClassCastException; initView relies
		// on context being set here first.
		context = (GalroVanMain)activity;
	}
	
	@Override
	public void onDestroy() {
		// Undoes the addView in initOverlay so the floating view does not outlive the screen.
		if (windowManager != null) {
			windowManager.removeView(overlay);
		}
		// Ends the retries of loadDataDelayed, which would otherwise go on after the screen is gone.
		if (handlerOverlay != null) {
			handlerOverlay.removeCallbacksAndMessages(null);
		}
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

	private void initView(View view) {
		// Uses context from onAttach, so onAttach must run before onCreateView.
		context.setTitleText("签到点名");

		loading = new LoadingDialog(context, R.style.LoadingDialogStyle);
		initTitleRightBtn();
		list = (ListView) view.findViewById(R.id.list);
		className = (TextView) view.findViewById(R.id.className);
		Button btnSelectClass = (Button) view.findViewById(R.id.btnSelectClass);
		btnSelectClass.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final HashMap<String, Integer> selectMap = new HashMap<String, Integer>();
				final List<ClassInfo> classes = DBModel.fetchClasses();
				if(classes == null || classes.size() == 0){
					return;
				}
				// Dialog rows follow the order fetchClasses returns, so which indexes the same
				// classes list.
				final String[] classNames = new String[classes.size()];
				for (int i = 0; i < classes.size(); i++) {
					ClassInfo classInfo = classes.get(i);
					classNames[i] = classInfo.className;
					selectMap.put(classInfo.className, classInfo.classId);
				}
				new AlertDialog.Builder(context).setTitle("请选择班级")
						.setItems(classNames, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								// The picked row's own class, also when two classes share a name.
								currentClassId = classes.get(which).classId;
								loadData();
							}
						}).setCancelable(true).show();
			}
		});
		
		btnColorFocus = context.getResources().getColor(R.color.dark_red);
		btnColor = context.getResources().getColor(R.color.black); 
		
		
		// The sign-in button both switches mode and toggles all idle students. For example, with
		// three idle students and one ticked, one tap ticks all three and the next tap unticks
		// them; ticks on students in other states are left alone.
		btnCheckin = (Button) view.findViewById(R.id.btnCheckin);
		btnCheckin.setTextColor(btnColorFocus);
		btnCheckin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				signType = 0;
				btnCheckin.setTextColor(btnColorFocus);
				btnCheckout.setTextColor(btnColor);
				if(adapter != null){
					List<UserInfo> students = adapter.getData();
					if(isCheckInAllSelected()){
						for (UserInfo student : students) {
							if(student.signStatus == SignStatus.idle.getCode()){
								student.isSelected = false;
							}
						}
					}else{
						for (UserInfo student : students) {
							if(student.signStatus == SignStatus.idle.getCode()){
								student.isSelected = true;
							}
						}
					}
					adapter.notifyDataSetChanged();
				}
			}
		});
		// Works like the sign-in button, but it toggles only the students whose status is signin.
		btnCheckout = (Button) view.findViewById(R.id.btnCheckout);
		btnCheckout.setTextColor(btnColor);
		btnCheckout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				signType = 1;
				btnCheckin.setTextColor(btnColor);
				btnCheckout.setTextColor(btnColorFocus);
				if(adapter != null){
					List<UserInfo> students = adapter.getData();
					if(isCheckOutAllSelected()){
						for (UserInfo student : students) {
							if(student.signStatus == SignStatus.signin.getCode()){
								student.isSelected = false;
							}
						}
					}else{
						for (UserInfo student : students) {
							if(student.signStatus == SignStatus.signin.getCode()){
								student.isSelected = true;
							}
						}
					}
					adapter.notifyDataSetChanged();
				}
			}
		});

		// Placeholder map; each ContactAdapter built later overwrites it.
		alphaIndexer = new HashMap<String, Integer>();
		handlerOverlay = new Handler();
		overlayThread = new OverlayThread();
		letterListView = (MyLetterListView) view.findViewById(R.id.MyLetterListView);
		letterListView.setOnTouchingLetterChangedListener(new LetterListViewListener());
		initOverlay();
	}

	/**
	 * True when every idle student is ticked, and also when there are no idle students, because
	 * the loop then never clears res. Callers check that adapter is not null first.
	 */
	private boolean isCheckInAllSelected(){
		boolean res = true;
		List<UserInfo> students = adapter.getData();
		for (UserInfo student : students) {
			if(student.signStatus == SignStatus.idle.getCode() && student.isSelected == false){
				res = false;
				break;
			}
		}
		return res;
	}
	
	/**
	 * Same test for signed-in students: an empty group counts as all selected.
	 */
	private boolean isCheckOutAllSelected(){
		boolean res = true;
		List<UserInfo> students = adapter.getData();
		for (UserInfo student : students) {
			if(student.signStatus == SignStatus.signin.getCode() && student.isSelected == false){
				res = false;
				break;
			}
		}
		return res;
	}
	
	/**
	 * Puts a flat white confirm button in the host's title bar; tapping it publishes the current
	 * ticks.
	 */
	public void initTitleRightBtn() {
		if(context != null){
			Button confirmBtn = new Button(context);
			confirmBtn.setText(getResources().getString(R.string.btn_text_confirm));
			confirmBtn.setTextColor(getResources().getColor(R.color.white));
			confirmBtn.setBackgroundDrawable(null);
			confirmBtn.setOnClickListener(rightBtnlistener);
			context.setPublishBtn(confirmBtn);
		}
	}

	private OnClickListener rightBtnlistener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			doPublishSignInfo();
		}
	};

	private String getCurrentTime() {
		Timestamp today = new Timestamp(System.currentTimeMillis());
		return FORMATTER.format(today);
	}

	/**
	 * Sends only the time for the current mode: a sign-out at 17:30 sends signoutTime "17:30" with
	 * signinTime null, plus today's yyyy-MM-dd date. classId is sent as null, so the request is
	 * defined by the student ids alone.
	 */
	private void doPublishSignInfo() {
		String selectedStudentIds = createSelectedStudentIds();
		if (selectedStudentIds != null) {
			// The dialog is shown before the request starts; onRequestResult closes it when the
			// reply arrives.
			handler.sendEmptyMessage(LOADING_SHOW);
			Timestamp today = new Timestamp(System.currentTimeMillis());
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			String userToken = App.getUsersConfig().userToken;
			String timestamp = String.valueOf(System.currentTimeMillis());
			String schoolId = String.valueOf(DBModel.fetchSchool().schoolId);
			String classId = null;
			String studentIds = selectedStudentIds;
			String signinTime = null;
			String signoutTime = null;
			if (signType == 0) {
				signinTime = getCurrentTime();
			} else {
				signoutTime = getCurrentTime();
			}
			String signDate = sdf.format(today);

			RequestPubSignInfo requestPubSignInfo = new RequestPubSignInfo(userToken, timestamp, schoolId, classId,
					studentIds, signinTime, signoutTime, signDate);
			// The reply comes back to this fragment's onRequestResult, which hands it on to
			// requestResultHandler.
			new RequestServerThread(requestPubSignInfo, null, this).start();
			Message msg = handler.obtainMessage(LOADING_UPDATE, "处理中...");
			handler.sendMessage(msg);
		} else {
			Toast.makeText(context, "没有选择对象.", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Joins the ids of every selected student with commas. For example, ids 12 and 7 build
	 * ",12,7", and dropping the first char gives "12,7". Only students the current mode shows a
	 * checkbox for count: idle ones for 签到, signed-in ones for 签退; ticks kept from the other
	 * mode stay hidden and are not sent. Returns null when the adapter is missing or nothing is
	 * selected, and the caller shows a toast for null.
	 */
	private String createSelectedStudentIds() {
		if (adapter != null) {
			String ids = "";
			List<UserInfo> students = adapter.getData();
			for (UserInfo student : students) {
				if (student.isSelected && student.signStatus == (signType == 0 ? SignStatus.idle
						: SignStatus.signin).getCode()) {
					// Each id is added with a leading comma, which is why the result drops its
					// first char.
					ids += "," + student.userId;
				}
			}
			if (ids.length() > 0) {
				return ids.substring(1);
			}
		}
		return null;
	}

	/**
	 * Entry point for every list refresh once a class id is known.
	 */
	private void loadData() {
		// While no class is chosen, this keeps deferring to loadDataDelayed, which tries again
		// every 200 ms. It stops once the class table yields a row or the fragment is destroyed.
		if (currentClassId == -1) {
			loadDataDelayed();
		} else {
			queryClassSignInfo();
		}
	}

	/**
	 * Reloads the class's students from the database on every reply and replaces the adapter. A
	 * student with no matching record keeps the signStatus the database gave.
	 */
	private void updateView(ArrayList<SignInfo> signInfos) {
		List<UserInfo> students = DBModel.fetchClassStudents(currentClassId);
		if (students != null) {
			for (UserInfo student : students) {
				SignInfo data = getSignData(student.userId, signInfos);
				if (data != null) {
					student.signStatus = checkStatus(data);
				}
			}
			adapter = new ContactAdapter(students);
			list.setAdapter(adapter);
		}
		ClassInfo classInfo = DBModel.fetchClassInfo(currentClassId);
		if (classInfo != null) {
			className.setText(classInfo.className);
		}
	}

	/**
	 * Maps a record to a status: no times gives idle, only a sign-in time gives signin, and both
	 * times give signout. A record with only a sign-out time falls through to -1.
	 */
	private int checkStatus(SignInfo data) {
		boolean isIn = false;
		boolean isOut = false;
		boolean isTime = false;
		if (data.signin != null && data.signin.length() > 0) {
			isIn = true;
		}
		if (data.signout != null && data.signout.length() > 0) {
			isOut = true;
		}
		if (data.signDate != null && data.signDate.length() > 0) {
			isTime = true;
		}

		if (!isIn && !isOut) {
			return SignStatus.idle.getCode();
		} else if (isIn && !isOut) {
			return SignStatus.signin.getCode();
		} else if (isIn && isOut) {
			return SignStatus.signout.getCode();
		}

		return -1;
	}

	/**
	 * The record's student id is a string, so the int is turned into one for the check: student 42
	 * matches "42". The first match wins, and null means no record for today.
	 */
	private SignInfo getSignData(int studentId, ArrayList<SignInfo> signInfos) {
		SignInfo data = null;
		for (SignInfo signInfo : signInfos) {
			if (signInfo.studentId.equals("" + studentId)) {
				data = signInfo;
				break;
			}
		}
		return data;
	}

	/**
	 * The loading dialog is skipped while the fragment is hidden, but the query is still sent.
	 */
	private void queryClassSignInfo() {
		if(!isHidden()){
			handler.sendEmptyMessage(LOADING_SHOW);
			Message msg = handler.obtainMessage(LOADING_UPDATE, "签到查询中...");
			handler.sendMessage(msg);
		}

		Timestamp today = new Timestamp(System.currentTimeMillis());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		String userToken = App.getUsersConfig().userToken;
		String timestamp = String.valueOf(System.currentTimeMillis());
		String schoolId = String.valueOf(DBModel.fetchSchool().schoolId);
		String classId = String.valueOf(currentClassId);
		// Start and end date are both today, so only today's records come back.
		String startDate = sdf.format(today);
		String endDate = sdf.format(today);

		RequestQuerySignInfo requestQuerySignInfo = new RequestQuerySignInfo(userToken, timestamp, schoolId, classId,
				startDate, endDate);
		new RequestServerThread(requestQuerySignInfo, null, this).start();
	}

	private void updateSignstatus() {
		queryClassSignInfo();
	}

	/**
	 * Runs reply handling on the handler's looper so the list and toasts can be touched there.
	 * Replies are told apart by the request's simple class name.
	 */
	private Handler requestResultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// context is cleared in onDestroy, so a reply that lands after the screen is gone is
			// dropped.
			if (msg.obj != null && context != null) {
				RequestBase result = (RequestBase) msg.obj;
				if (result != null) {
					if (result.getRequestName().equals(RequestPubSignInfo.class.getSimpleName())) {
						if (result.responseCode == 0) {
							String message;
							if(signType == 0){
								message = "提交签到成功。";
							}else{
								message = "提交签退成功。";
							}
							// After a successful submit the class is queried again, so rows that
							// just signed in or out change state. A failed query reply changes
							// nothing on screen.
							updateSignstatus();
							Toast.makeText(context, message, Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(context, "提交失败！" + result.responseMessage, Toast.LENGTH_LONG).show();
						}
					} else if (result.getRequestName().equals(RequestQuerySignInfo.class.getSimpleName())) {
						if (result.responseCode == 0) {
							final RequestQuerySignInfo requestQuerySignInfo = (RequestQuerySignInfo) result;
							updateView(requestQuerySignInfo.data);
						}
					}
				}
			}
		}
	};

	@Override
	public void onRequestResult(RequestBase result) {
		// The dialog close is queued before the result message, so it is handled first.
		handler.sendEmptyMessage(LOADING_CLOSE);
		Message msg = requestResultHandler.obtainMessage();
		msg.obj = result;
		requestResultHandler.sendMessage(msg);
	}

	/**
	 * Adapter over the class's students, sorted by pinyin initials, that also builds the index
	 * used by the letter bar.
	 */
	private class ContactAdapter extends BaseAdapter {
		private List<UserInfo> users = null;
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

		public ContactAdapter(List<UserInfo> infos) {
			users = infos;
			if (users != null && users.size() > 0) {
				for (UserInfo contact : infos) {
					// Each student's pinyin initials are worked out before sorting, and
					// App.sortPinying orders the list by them.
					contact.firstLetter = PinyinToolkit.cn2FirstSpell(contact.realName);
				}

				App.sortPinying(users);
			}

			alphaIndexer = new HashMap<String, Integer>();
			sections = new String[users.size()];

			// Records where each letter group starts. For example, sorted initials A, A, B give
			// alphaIndexer {A:0, B:2} and sections [A, null, B]. Names whose initials are not
			// letters all fall under "#".
			for (int i = 0; i < users.size(); i++) {
				// 当前汉语拼音首字母
				String currentStr = getAlpha(users.get(i).firstLetter.substring(0, 1));
				// 上一个汉语拼音首字母，如果不存在为" "
				String previewStr = (i - 1) >= 0 ? getAlpha(users.get(i - 1).firstLetter.substring(0, 1)) : " ";
				if (!previewStr.equals(currentStr)) {
					String name = getAlpha(users.get(i).firstLetter);
					alphaIndexer.put(name, i);
					sections[i] = name;
				}
			}
		}
		
		public List<UserInfo> getData(){
			return users;
		}

		@Override
		public int getCount() {
			return users == null ? 0 : users.size();
		}

		@Override
		public UserInfo getItem(int position) {
			return users == null ? null : users.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Rows are recycled, so every visible part is reset on each call and then set again for
		 * this row.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			final UserInfo item = users.get(position);
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = context.getLayoutInflater().inflate(R.layout.contact_list_checkin_item, null);
				holder.headIcon = (ImageView) convertView.findViewById(R.id.headIcon);
				holder.contactName = (TextView) convertView.findViewById(R.id.contactName);
				holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
				holder.tvStatus = (TextView) convertView.findViewById(R.id.status);
				holder.alpha = (TextView) convertView.findViewById(R.id.contact_alpha);
				holder.layoutAlpha = (LinearLayout)convertView.findViewById(R.id.alpha_layout);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// 当前联系人的拼音首字母
			String currentStr = getAlpha(users.get(position).firstLetter);
			// 上一个联系人的拼音首字母，如果不存在为" "
			String previewStr = (position - 1) >= 0 ? getAlpha(users.get(position - 1).firstLetter) : " ";

			// 相同首字母的联系人，只在第一此出现的位置显示首字母
			if (!previewStr.equals(currentStr)) {
				holder.layoutAlpha.setVisibility(View.VISIBLE);
				holder.alpha.setText(currentStr);
			} else {
				holder.layoutAlpha.setVisibility(View.GONE);
			}
			
			
			// The avatar is shown only for icon paths starting with /uploadfiles/; it is loaded
			// from the server URL plus that path.
			holder.headIcon.setVisibility(View.GONE);
			String imgUrl = users.get(position).icon;
			if (imgUrl != null && imgUrl.startsWith("/uploadfiles/")) {
				holder.headIcon.setVisibility(View.VISIBLE);
				imageLoader.displayImage(App.getServerUrl() + imgUrl, holder.headIcon, options,
						animateFirstListener);
				holder.headIcon.setScaleType(ScaleType.CENTER_CROP);
			}

			holder.contactName.setText(users.get(position).realName);
			holder.checkBox.setChecked(users.get(position).isSelected);
			// Hide both the checkbox and the status text first, so a recycled row does not keep
			// the state of a previous row.
			holder.checkBox.setVisibility(View.GONE); 
			holder.tvStatus.setVisibility(View.GONE);   
			
			// In sign-in mode only idle rows get a checkbox, and the others show 已签到 or 已签退. In
			// sign-out mode only signed-in rows get one, idle rows show 未到, and signed-out rows
			// show 已签退.
			if (CheckinFragment.this.signType == 0) {
				if (item.signStatus == SignStatus.idle.getCode()) {
					holder.checkBox.setVisibility(View.VISIBLE);
					holder.checkBox.setChecked(item.isSelected);
					final ViewHolder finalHolder = holder;
					holder.checkBox.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// The listener is set again on each call, so a recycled checkbox
							// writes to the row it now shows.
							users.get(position).isSelected = finalHolder.checkBox.isChecked();
							notifyDataSetChanged();
						}
					});
				} else if(item.signStatus == SignStatus.signin.getCode()){
					holder.tvStatus.setVisibility(View.VISIBLE); 
					holder.tvStatus.setText("已签到");
				} else if(item.signStatus == SignStatus.signout.getCode()){
					holder.tvStatus.setVisibility(View.VISIBLE);   
					holder.tvStatus.setText("已签退");
				}
			}else{
				if (item.signStatus == SignStatus.idle.getCode()) {
					holder.tvStatus.setVisibility(View.VISIBLE);   
					holder.tvStatus.setText("未到");
				}else if(item.signStatus == SignStatus.signin.getCode()){
					holder.checkBox.setVisibility(View.VISIBLE);
					holder.checkBox.setChecked(item.isSelected);
					final ViewHolder finalHolder = holder;
					holder.checkBox.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							users.get(position).isSelected = finalHolder.checkBox.isChecked();
							notifyDataSetChanged();
						}
					});
				}else if(item.signStatus == SignStatus.signout.getCode()){
					holder.tvStatus.setVisibility(View.VISIBLE);   
					holder.tvStatus.setText("已签退");
				}
			}

			
			return convertView;
		}

		private final class ViewHolder {
			public ImageView headIcon;
			public TextView contactName;
			public TextView tvStatus;
			public TextView alpha;
			public CheckBox checkBox;
			public LinearLayout layoutAlpha;
			
		}

		/**
		 * Returns the uppercased first trimmed char when it is an ASCII letter, otherwise "#". For
		 * example, "zhang" gives "Z", and "3a", blank or null give "#".
		 */
		private String getAlpha(String firstLetter) {
			if (firstLetter == null) {
				return "#";
			}
			if (firstLetter.trim().length() == 0) {
				return "#";
			}
			char c = firstLetter.trim().substring(0, 1).charAt(0);
			// 正则表达式，判断首字母是否是英文字母
			Pattern pattern = Pattern.compile("^[A-Za-z]+$");
			if (pattern.matcher(c + "").matches()) {
				return (c + "").toUpperCase();
			} else {
				return "#";
			}
		}
	}

	/**
	 * Moves the list to the first student under the touched letter and shows that letter in the
	 * overlay. Letters with no students are ignored.
	 */
	private class LetterListViewListener implements MyLetterListView.OnTouchingLetterChangedListener {

		@Override
		public void onTouchingLetterChanged(final String s) {
			if (alphaIndexer.get(s) != null) {
				int position = alphaIndexer.get(s);
				list.setSelection(position);
				overlay.setText(sections[position]);
				overlay.setVisibility(View.VISIBLE);
				// Cancels any pending hide so that moving across letters keeps the overlay up
				// until one second after the last change.
				handlerOverlay.removeCallbacks(overlayThread);
				// 延迟一秒后执行，让overlay为不可见
				handlerOverlay.postDelayed(overlayThread, 1000);
			}
		}

	}

	/**
	 * A Runnable posted on handlerOverlay, not a separate thread, so it runs on that handler's
	 * looper.
	 */
	private class OverlayThread implements Runnable {

		@Override
		public void run() {
			overlay.setVisibility(View.GONE);
		}

	}

	/**
	 * Adds the letter view as its own application window that is neither focusable nor touchable,
	 * so touches reach the list below it. It starts invisible until a letter is touched.
	 */
	private void initOverlay() {
		overlay = (TextView) LayoutInflater.from(context).inflate(R.layout.overlay, null);
		overlay.setVisibility(View.INVISIBLE);
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		windowManager.addView(overlay, lp);
	}

}
