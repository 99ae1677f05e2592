/*
 * Lists the students of one class, read from the local database and sorted by the pinyin of their
 * names, with a letter header at the start of each group. A side letter bar jumps to the first
 * student under a letter and shows that letter in a floating overlay for one second. The class is
 * picked from a dialog; until one is set, loadData keeps deferring to loadDataDelayed, which picks
 * the first stored class after 200 ms. Each row's button opens GrowingupFilesActivity with that
 * student's user id. Each new ContactAdapter rewrites alphaIndexer and sections, which the letter
 * bar listener then reads.
 */
package com.galrovan.androidapp.ui.teacher;

import android.app.Activity;
import android.app.AlertDialog.Builder;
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
import android.view.WindowManager.LayoutParams;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.galrovan.androidapp.R;
import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.business.userdata.ClassInfo;
import com.galrovan.androidapp.business.userdata.UserInfo;
import com.galrovan.androidapp.database.DBModel;
import com.galrovan.androidapp.ui.comm.ImageLoaderFragment;
import com.galrovan.androidapp.ui.main.GalroVanMain;
import com.galrovan.androidapp.ui.view.MyLetterListView;
import com.galrovan.androidapp.ui.view.MyLetterListView.OnTouchingLetterChangedListener;
import com.galrovan.androidapp.utils.PinyinToolkit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class GrowingupFilesFragment extends ImageLoaderFragment {

	/**
	 * Host activity set in onAttach; used for the title, dialogs, inflation, the window service
	 * and analytics.
	 */
	private GalroVanMain context;
	private ListView list;
	private ContactAdapter adapter;
	private TextView overlay; // 对话框首字母textview
	private MyLetterListView letterListView; // A-Z listview
	private HashMap<String, Integer> alphaIndexer;// 存放存在的汉语拼音首字母和与之对应的列表位置
	private String[] sections;// 存放存在的汉语拼音首字母
	private Handler handlerOverlay;
	private OverlayThread overlayThread; // 显示首字母对话框
	private WindowManager windowManager;// 对话框首字母textview显示
	/**
	 * -1 until a class is known; loadData only queries students once this holds a real class id.
	 */
	private int currentClassId = -1;
	/**
	 * Reused list, cleared and refilled on each load; the adapter keeps its own copy of the rows.
	 */
	private ArrayList<UserInfo> students = new ArrayList<UserInfo>();
	private TextView className;
	private boolean isContactsUpdate = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The flag only chooses the branch in onViewCreated; because currentClassId starts at -1,
		// both branches reach loadDataDelayed on first display.
		isContactsUpdate = App.checkAndUpdateContact();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup) inflater.inflate(
				R.layout.growingup_files_fragment, null);
		initView(view);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (isContactsUpdate) {
			loadDataDelayed();
		} else {
			// 尝试显示缓存数据
			loadData();
		}
	}
	
	/**
	 * Posts to a Handler made on the calling thread and runs 200 ms later; with no stored classes
	 * currentClassId stays -1 and loadData schedules this again, so it retries every 200 ms until
	 * a class exists.
	 */
	private void loadDataDelayed(){
		// 缓存无数据，稍等加载DB内数据
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				List<ClassInfo> classes = DBModel.fetchClasses();
				if (classes != null && classes.size() > 0) {
					currentClassId = classes.get(0).classId;
				}
				loadData();
				
			}
		},200);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must be GalroVanMain; any other host throws ClassCastException here.
		context = (GalroVanMain) activity;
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

	@Override
	public void onDestroy() {
		// The overlay was added to the window in initOverlay, outside the fragment's views, so it
		// has to be taken off the window manager here.
		if (windowManager != null) {
			windowManager.removeView(overlay);
		}
		super.onDestroy();
	}

	private void initView(View view) {
		context.setTitleText("成长档案");

		list = (ListView) view.findViewById(R.id.list);
		className = (TextView) view.findViewById(R.id.className);
		Button btnSelectClass = (Button) view.findViewById(R.id.btnSelectClass);
		btnSelectClass.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Keyed by class name, so with two classes of the same name both dialog entries
				// map to the id put last.
				final HashMap<String, Integer> selectMap = new HashMap<String, Integer>();
				List<ClassInfo> classes = DBModel.fetchClasses();
				// With no classes stored the dialog is not shown and the current class is kept.
				if (classes == null || classes.size() == 0) {
					return;
				} else {
					final String[] classNames = new String[classes.size()];
					for (int i = 0; i < classes.size(); i++) {
						ClassInfo classInfo = classes.get(i);
						classNames[i] = classInfo.className;
						selectMap.put(classInfo.className, classInfo.classId);
					}

					new Builder(context).setTitle("请选择班级")
							.setItems(classNames, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									// which indexes classNames, built in the same order as the
									// dialog items.
									currentClassId = selectMap
											.get(classNames[which]);
									loadData();
								}
							}).setCancelable(true).show();
				}
			}
		});

		// Placeholder until the first ContactAdapter replaces it, so a letter touched before data
		// loads finds nothing.
		alphaIndexer = new HashMap<String, Integer>();
		handlerOverlay = new Handler();
		overlayThread = new OverlayThread();

		letterListView = (MyLetterListView) view
				.findViewById(R.id.MyLetterListView);

		letterListView
				.setOnTouchingLetterChangedListener(new LetterListViewListener());
		initOverlay();
	}

	/**
	 * Rebuilds the adapter from scratch for the current class, so headers and the letter index
	 * always match the rows shown; the class label keeps its old text when the class record is not
	 * found.
	 */
	private void loadData() {
		if (currentClassId == -1) {
			// 未找到班级ID，班级为空
			loadDataDelayed();
		} else {
			students.clear();
			students.addAll(DBModel.fetchClassStudents(currentClassId));
			adapter = new ContactAdapter(students);
			list.setAdapter(adapter);

			ClassInfo classInfo = DBModel.fetchClassInfo(currentClassId);
			if (classInfo != null) {
				className.setText(classInfo.className);
			}
		}
	}

	private void initOverlay() {
		overlay = (TextView) LayoutInflater.from(context).inflate(
				R.layout.overlay, null);
		overlay.setVisibility(View.INVISIBLE);
		// Not focusable and not touchable, so touches pass through the overlay window to the list
		// and letter bar under it.
		LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT, LayoutParams.TYPE_APPLICATION,
				LayoutParams.FLAG_NOT_FOCUSABLE
						| LayoutParams.FLAG_NOT_TOUCHABLE,
				PixelFormat.TRANSLUCENT);
		windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		windowManager.addView(overlay, lp);
	}

	private class ContactAdapter extends BaseAdapter {

		private List<UserInfo> users = new ArrayList<UserInfo>();

		private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();
		
		/**
		 * Copies the list, gives each student a pinyin first letter, sorts, then records where
		 * each letter group starts.
		 */
		public ContactAdapter(List<UserInfo> infos) {
			users.addAll(infos);

			// 按拼音进行排序
			if (users != null && users.size() > 0) {
				// firstLetter is set on the same UserInfo objects held in users, since addAll
				// copies references, so the sort below sees the new values.
				for (UserInfo contact : infos) {
					contact.firstLetter = PinyinToolkit
							.cn2FirstSpell(contact.realName);
				}
				App.sortPinying(users);
			}

			// 建立首字母与列表位置的索引
			alphaIndexer = new HashMap<String, Integer>();
			// Sized to the row count; only positions where a group starts get a letter and all
			// others stay null. Sorted letters A, A, B give alphaIndexer {A: 0, B: 2}, sections[0]
			// = "A" and sections[2] = "B".
			sections = new String[users.size()];
			for (int i = 0; i < users.size(); i++) {
				// 当前汉语拼音首字母
				String currentStr = getAlpha(users.get(i).firstLetter
						.substring(0, 1));
				// 上一个汉语拼音首字母，如果不存在为" "
				String previewStr = (i - 1) >= 0 ? getAlpha(users.get(i - 1).firstLetter
						.substring(0, 1)) : " ";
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
			// Rows are recycled: a new row is inflated once and its views are cached in a
			// ViewHolder tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = context.getLayoutInflater().inflate(
						R.layout.contact_list_growingup_item, null);
				holder.headIcon = (ImageView) convertView
						.findViewById(R.id.headIcon);
				holder.contactName = (TextView) convertView
						.findViewById(R.id.contactName);
				holder.btnDetail = (Button) convertView
						.findViewById(R.id.btnDetail);
				holder.alpha = (TextView) convertView
						.findViewById(R.id.contact_alpha);
				holder.layoutAlpha = (LinearLayout) convertView
						.findViewById(R.id.alpha_layout);
				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			String currentStr = getAlpha(users.get(position).firstLetter);
			String previewStr = "";
			if (position - 1 >= 0) {
				previewStr = getAlpha(users.get(position - 1).firstLetter);
			} else {
				previewStr = " ";
			}
			// Same rule as in the constructor, so headers appear exactly at the positions stored
			// in alphaIndexer.
			if (!previewStr.equals(currentStr)) {
				holder.layoutAlpha.setVisibility(View.VISIBLE);
				holder.alpha.setText(currentStr);
			} else {
				holder.layoutAlpha.setVisibility(View.GONE);
			}

			// Reset first because a recycled row may still show the previous student's image.
			holder.headIcon.setVisibility(View.GONE);

			String imgUrl = users.get(position).icon;
			if (imgUrl != null && imgUrl.startsWith("/uploadfiles/")) {
				holder.headIcon.setVisibility(View.VISIBLE);
				imageLoader.displayImage(App.getServerUrl() + imgUrl,
						holder.headIcon, options, animateFirstListener);
				holder.headIcon.setScaleType(ScaleType.CENTER_CROP);
			}
			holder.contactName.setText(users.get(position).realName);

			// Set on each bind so the captured position matches the row currently shown.
			holder.btnDetail.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context,
							GrowingupFilesActivity.class);
					intent.putExtra(GrowingupFilesActivity.KEY_STUDENT_ID,
							users.get(position).userId);
					startActivity(intent);
				}
			});
			return convertView;
		}

		/**
		 * Returns the upper-case first letter when the first non-space character is A to Z in
		 * either case, otherwise "#": "zhang" gives "Z", "1ab" gives "#", and null or blank give
		 * "#".
		 */
		private String getAlpha(String firstLetter) {
			String alpha = "";
			if (firstLetter == null) {
				alpha = "#";
			} else if (firstLetter.trim().length() == 0) {
				alpha = "#";
			} else {
				char c = firstLetter.trim().substring(0, 1).charAt(0);
				// 正则表达式匹配非A-Z的汉语拼音到＃
				Pattern pattern = Pattern.compile("^[A-Za-z]+$");
				if (pattern.matcher(c + "").matches()) {
					alpha = (c + "").toUpperCase();
				} else {
					alpha = "#";
				}
			}
			return alpha;
		}

		private final class ViewHolder {
			public Button btnDetail;
			public LinearLayout layoutAlpha;
			public ImageView headIcon;
			public TextView alpha;
			public TextView contactName;
		}
	}

	private class LetterListViewListener implements
			OnTouchingLetterChangedListener {
		@Override
		public void onTouchingLetterChanged(final String s) {

			// Letters with no student group do nothing, so the list and overlay stay as they are.
			if (alphaIndexer.get(s) != null) {
				int position = alphaIndexer.get(s);
				list.setSelection(position);
				// Since position is a group start, sections[position] holds the touched letter
				// itself.
				overlay.setText(sections[position]);
				overlay.setVisibility(View.VISIBLE);
				// Cancelling any pending hide before posting a new one means the overlay
				// disappears one second after the last letter change, not the first.
				handlerOverlay.removeCallbacks(overlayThread);
				// 延迟一秒后执行，让overlay为不可见
				handlerOverlay.postDelayed(overlayThread, 1000);
			}
		}
	}

	/**
	 * A Runnable, not a thread; it runs on the main thread through handlerOverlay.
	 */
	private class OverlayThread implements Runnable {
		@Override
		public void run() {
			overlay.setVisibility(View.GONE);
		}
	}
}
