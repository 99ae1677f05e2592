/*
 * Lets a teacher pick one student from a class and returns that student's id and name to the
 * caller. The class starts as the first one in the local database or is chosen from a dialog;
 * loadData then fills students and builds a ContactAdapter. The adapter sorts its copy by pinyin
 * initial and rebuilds the shared alphaIndexer and sections used by the side letter bar. Ticking a
 * row's checkbox clears every other row, and confirm returns the first selected student. A letter
 * overlay window is added in initOverlay and removed in onDestroy.
 */
package com.galrovan.androidapp.ui.teacher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.galrovan.androidapp.R;
import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.business.userdata.ClassInfo;
import com.galrovan.androidapp.business.userdata.UserInfo;
import com.galrovan.androidapp.database.DBModel;
import com.galrovan.androidapp.ui.comm.ImageLoaderActivity;
import com.galrovan.androidapp.ui.view.MyLetterListView;
import com.galrovan.androidapp.utils.PinyinToolkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class StudentListSelectActivity extends ImageLoaderActivity{
	public final static String KEY_RESULT_STUDENT_ID = "KEY_RESULT_STUDENT_ID";
	public static final String KEY_RESULT_STUDENT_NAME = "KEY_RESULT_STUDENT_NAME";
	
	/**
	 * The adapter's sorted copy holds these same UserInfo objects, so isSelected set by a checkbox
	 * there is read back here by confirm.
	 */
	private ArrayList<UserInfo> students = new ArrayList<UserInfo>();
	private ContactAdapter adapter;
	private ListView list;
	private Handler handler;
	private OverlayThread overlayThread;
	private HashMap<String, Integer> alphaIndexer;// 存放存在的汉语拼音首字母和与之对应的列表位置
	private String[] sections;// 存放存在的汉语拼音首字母
	private WindowManager windowManager;
	private MyLetterListView letterListView;
	private TextView overlay;
	
	private TextView className;
	/**
	 * -1 means no class is known yet. loadData then retries every 200 ms until fetchClasses
	 * returns at least one class or the screen is destroyed.
	 */
	private int currentClassId = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.student_list_select_activity);
		initView();
		loadData();
	}
	
	private void initView(){
		ImageButton btnBack = (ImageButton)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		list = (ListView)findViewById(R.id.list);
		className = (TextView)findViewById(R.id.className);
		//先在数据库中取到需要显示的班级信息
		List<ClassInfo> classes = DBModel.fetchClasses();
		if(classes != null && classes.size() > 0){
			currentClassId = classes.get(0).classId;
		}
		
		Button btnSelectClass = (Button)findViewById(R.id.btnSelectClass);
		btnSelectClass.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final HashMap<String, Integer> selectMap = new HashMap<String, Integer>();
				final List<ClassInfo> classes = DBModel.fetchClasses();
				if(classes == null || classes.size() == 0){
					return;
				}
				// Dialog rows follow the order of fetchClasses, so which indexes the same list
				// that then gives the class id.
				final String[] classNames = new String[classes.size()];
				for(int i = 0; i < classes.size() ; i++){
					ClassInfo classInfo = classes.get(i);
					classNames[i] = classInfo.className;
					selectMap.put(classInfo.className, classInfo.classId);
				}
				new AlertDialog.Builder(StudentListSelectActivity.this)
				.setTitle("请选择班级")
				.setItems(classNames, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The picked row's own class is taken; the name map would give the classId
						// put last when two classes share a name.
						currentClassId = classes.get(which).classId;
						loadData();
					}
				}).setCancelable(true).show();
			}
		});
		Button btnConfirm = (Button)findViewById(R.id.btnConfirm);
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirm();
			}
		});
		
		alphaIndexer = new HashMap<String, Integer>();
		handler = new Handler();
		overlayThread = new OverlayThread();
		letterListView = (MyLetterListView)findViewById(R.id.MyLetterListView);
		letterListView.setOnTouchingLetterChangedListener(new LetterListViewListener());
		initOverlay();
	}
	
	private void confirm(){
		// -1 marks no selection; with nothing ticked, finish runs without setResult, so the caller
		// gets the default canceled result and no extras.
		int studentId = -1;
		String studentName = "";
		for(UserInfo s : students){
			if(s.isSelected){
				studentId = s.userId;
				studentName = s.realName;
				break;
			}
		}
		if(studentId != -1){
			Intent resultIntent = new Intent();
			resultIntent.putExtra(KEY_RESULT_STUDENT_ID, studentId);
			resultIntent.putExtra(KEY_RESULT_STUDENT_NAME, studentName);
			setResult(Activity.RESULT_OK, resultIntent);
		}
		finish();
	}
	
	private void loadDataDelayed(){
		// Posted through handler, so the database read and list update run on the thread that
		// created the activity.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				List<ClassInfo> classes = DBModel.fetchClasses();
				if(classes != null && classes.size() > 0){
					currentClassId = classes.get(0).classId;
				}
				
				loadData();
			}
		}, 200);
	}
	
	private void loadData(){
		if(currentClassId == -1){
			loadDataDelayed();
		}else{
			// Loading another class drops the previous class's rows and their ticks from students.
			students.clear();
			students.addAll(DBModel.fetchClassStudents(currentClassId));
			// A new adapter is built on every load, which also rebuilds alphaIndexer and sections
			// for this class.
			adapter = new ContactAdapter(students);
			list.setAdapter(adapter);
			
			ClassInfo classInfo = DBModel.fetchClassInfo(currentClassId);
			className.setText(classInfo.className);
		}
	}
	
	@Override
	protected void onDestroy() {
		// The overlay was added straight to the window manager, so it has to be removed by hand
		// before the activity goes.
		if (windowManager != null) {
			windowManager.removeView(overlay);
		}
		// Ends the retries of loadDataDelayed, which would otherwise keep this screen alive.
		handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}
	
	private void initOverlay() {
		LayoutInflater inflater = LayoutInflater.from(this);
		overlay = (TextView) inflater.inflate(R.layout.overlay, null);
		overlay.setVisibility(View.INVISIBLE);
		// Not focusable and not touchable, so the letter bubble floats over the list without
		// taking input; it stays invisible until a letter is touched.
		WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
				WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
				WindowManager.LayoutParams.TYPE_APPLICATION,
				WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
						| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		windowManager.addView(overlay, lp);
	}
	
	private class ContactAdapter extends BaseAdapter{
		private List<UserInfo> users = new ArrayList<UserInfo>();
		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
		
		public ContactAdapter(List<UserInfo> infos){
			 users.addAll(infos);
			 // firstLetter is filled from each real name before sorting, because the headers and
			 // the letter index below read it.
			 if (users != null && users.size() > 0) {
				for (UserInfo contact : infos) {
					contact.firstLetter = PinyinToolkit.cn2FirstSpell(contact.realName);
				}
				App.sortPinying(users);
			 }
			
			alphaIndexer = new HashMap<String, Integer>();
			// sections has one slot per row but is filled only where a new initial starts;
			// initials A, A, B give alphaIndexer {A=0, B=2} and sections [A, null, B].
			sections = new String[users.size()];
			
			for (int i = 0; i < users.size(); i++) {
				// 当前汉語拼音首字母
				String currentStr = getAlpha(users.get(i).firstLetter.substring(0, 1));
				// 上一個汉語拼音首字母，如果不存在為" "
				String previewStr = (i - 1) >= 0 ? getAlpha(users.get(i - 1).firstLetter.substring(0, 1)) : " ";
				if (!previewStr.equals(currentStr)) {
					String name = getAlpha(users.get(i).firstLetter);
					alphaIndexer.put(name, i);
					sections[i] = name;
				}
			}
		}
		
		@Override
		public int getCount() {
			return users.size();
		}

		@Override
		public UserInfo getItem(int position) {
			return users.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.contact_list_select_item, null);
				holder.headIcon = (ImageView)convertView.findViewById(R.id.headIcon);
				holder.contactName = (TextView)convertView.findViewById(R.id.contactName);
				holder.checkBox = (CheckBox)convertView.findViewById(R.id.checkBox);
				holder.alpha = (TextView)convertView.findViewById(R.id.contact_alpha);
				holder.layoutAlpha = (LinearLayout)convertView.findViewById(R.id.alpha_layout);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			
			// 当前汉语拼音首字母
			String currentStr = getAlpha(users.get(position).firstLetter);
			String previewStr = (position - 1) >= 0 ? getAlpha(users.get(position - 1).firstLetter) : " ";
			// The first row compares with a space, which getAlpha never returns, so it always
			// shows a header; later rows show one only when their initial differs from the row
			// above.
			if (!previewStr.equals(currentStr)) {
				holder.layoutAlpha.setVisibility(View.VISIBLE);
				holder.alpha.setText(currentStr);
			} else {
				holder.layoutAlpha.setVisibility(View.GONE);
			}
			
			String imgUrl = users.get(position).icon;
			// Only icon paths starting with /uploadfiles/ are loaded, prefixed with the server
			// host. Other rows get the layout's default image back, not a recycled row's avatar.
			if(imgUrl != null && imgUrl.startsWith("/uploadfiles/")){
				imageLoader.displayImage(App.getServerUrl() + imgUrl, holder.headIcon, options,animateFirstListener);
			}else{
				imageLoader.cancelDisplayTask(holder.headIcon);
				holder.headIcon.setImageResource(R.drawable.icon);
			}
			
			holder.contactName.setText(users.get(position).realName);
			holder.checkBox.setChecked(users.get(position).isSelected);
			final ViewHolder finalHolder = holder;
			// Single choice: the clicked row takes its checkbox's new state, every other row is
			// cleared, and then all visible rows are redrawn so their boxes match.
			holder.checkBox.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					for(int i = 0; i < users.size() ; i++){
						UserInfo s = users.get(i);
						if(i == position){
							s.isSelected = finalHolder.checkBox.isChecked();
						}else{
							s.isSelected = false;
						}
					}
					notifyDataSetChanged();
				}
			});
			return convertView;
		}
		
		/**
		 * Returns the upper-cased first non-blank character when it is an ASCII letter, and #
		 * otherwise; null or blank input also gives #.
		 */
		private String getAlpha(String firstLetter) {
			String alpha;
			if (firstLetter == null) {
				return "#";
			}
			if (firstLetter.trim().length() == 0) {
				return "#";
			}
			char pyc = firstLetter.trim().substring(0, 1).charAt(0);
			Pattern p = Pattern.compile("^[A-Za-z]+$");
			if (p.matcher(pyc + "").matches()) {
				alpha = (pyc + "").toUpperCase();
			} else {
				alpha = "#";
			}
			return alpha;
		}
		
		private final class ViewHolder {
			public CheckBox checkBox;
			public ImageView headIcon;
			public TextView contactName;
			public TextView alpha;
			public LinearLayout layoutAlpha;
		}
	}
	
	private class LetterListViewListener implements MyLetterListView.OnTouchingLetterChangedListener {
		@Override
		public void onTouchingLetterChanged(final String s) {
			// Letters with no students are ignored. The hide task is removed and posted again, so
			// the overlay stays up while touches go on and hides 1000 ms after the last one.
			if (alphaIndexer.get(s) != null) {
				int position = alphaIndexer.get(s);
				list.setSelection(position);
				// Each index stored in alphaIndexer had its letter written to sections at the same
				// time, so this lookup is never null.
				overlay.setText(sections[position]);
				overlay.setVisibility(View.VISIBLE);
				handler.removeCallbacks(overlayThread);
				handler.postDelayed(overlayThread, 1000);
			}
		}
	}
	
	private class OverlayThread implements Runnable {
		@Override
		public void run() {
			overlay.setVisibility(View.GONE);
		}
	}
	
}
