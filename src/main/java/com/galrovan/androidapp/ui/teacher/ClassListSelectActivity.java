/*
 * Lets a teacher tick one or more classes and hands the choice back to the calling activity. On
 * creation it sends a RequestQueryMyClasses for the locally stored school on a
 * RequestServerThread. The reply reaches onRequestResult, which passes it into
 * requestResultHandler, so the list is built on the thread that created that handler. A successful
 * reply fills a ClassSelectAdapter, whose ClassInfo entries carry the checkbox state. Confirm
 * reads the checked entries into a result intent and closes the activity.
 */
package com.galrovan.androidapp.ui.teacher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.galrovan.androidapp.R;
import com.galrovan.androidapp.app.ActivityStack;
import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.business.serveragent.RequestListener;
import com.galrovan.androidapp.business.serveragent.RequestServerThread;
import com.galrovan.androidapp.business.serveragent.datas.RequestBase;
import com.galrovan.androidapp.business.serveragent.datas.RequestQueryMyClasses;
import com.galrovan.androidapp.business.userdata.ClassInfo;
import com.galrovan.androidapp.database.DBModel;

import java.util.ArrayList;
import java.util.List;

public class ClassListSelectActivity extends Activity implements
		RequestListener {
	/**
	 * Result extra: an ArrayList of the names of the checked classes, in list order.
	 */
	public final static String KEY_RESULT_CLASSNAMES = "KEY_RESULT_CLASSNAMES";
	/**
	 * Result extra: one string of the checked class ids, each written as "classId" plus the id,
	 * joined with commas.
	 */
	public final static String KEY_RESULT_CLASSID = "KEY_RESULT_CLASSID";
	/**
	 * Intent extra read into isMyClass in onCreate; it defaults to false when absent.
	 */
	public final static String KEY_IS_MYCLASS = "KEY_MY_CLASS";
	private boolean isMyClass = false;
	private ListView list;
	private ClassSelectAdapter adapter;

	/**
	 * 请求服务器响应
	 */
	private Handler requestResultHandler = new Handler() {

		// Acts only on a RequestQueryMyClasses reply with responseCode 0; any other reply or code
		// leaves the list as it is. Each success builds a new adapter from the reply, so checks
		// made before it are dropped.
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg.obj != null) {
				RequestBase result = (RequestBase) msg.obj;// 转换成对应的request类
				if (result != null) {

					if (result.getRequestName().equals(
							RequestQueryMyClasses.class.getSimpleName())) {
						if (result.responseCode == 0) {
							RequestQueryMyClasses requestQueryClasses = (RequestQueryMyClasses) result;
							adapter = new ClassSelectAdapter(
									requestQueryClasses.data);
							list.setAdapter(adapter);
						}
					}
				}
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.class_list_select_activity);
		// Paired with the pop in onDestroy.
		ActivityStack.push(ClassListSelectActivity.this);
		isMyClass = getIntent().getBooleanExtra(KEY_IS_MYCLASS, false);
		new App.LoadContactsThread().start();
		initView();
		// Only starts the request; the list is filled later, when requestResultHandler handles the
		// reply.
		loadData();
	}

	private void initView() {
		ImageButton btnBack = (ImageButton) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				ClassListSelectActivity.this.finish();
			}
		});

		Button btnConfirm = (Button) findViewById(R.id.btnConfirm);
		btnConfirm.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				confirm();
			}
		});

		Button btnSelectAll = (Button) findViewById(R.id.btnSelectAll);
		btnSelectAll.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The adapter exists only after a successful reply, so before that this button
				// does nothing.
				if (adapter != null) {
					adapter.selectAll(true);
				}
			}
		});

		list = (ListView) findViewById(R.id.list);
	}

	private void loadData() {
		String userToken = App.getUsersConfig().userToken;
		String timestamp = String.valueOf(System.currentTimeMillis());
		String schoolId = String.valueOf(DBModel.fetchSchool().schoolId);
		RequestQueryMyClasses requestQueryClasses = new RequestQueryMyClasses(
				userToken, timestamp, schoolId);

		// The reply comes back through this activity's onRequestResult.
		new RequestServerThread(requestQueryClasses, null, this).start();
	}

	/**
	 * With no adapter yet, the activity closes without setting a result, so the caller sees
	 * RESULT_CANCELED. Otherwise RESULT_OK is returned even when nothing is checked, with an empty
	 * id string and an empty name list.
	 */
	private void confirm() {
		if (adapter != null) {
			Intent resultIntent = new Intent();
			resultIntent.putExtra(KEY_RESULT_CLASSID,
					adapter.getSelectedClassIds());
			resultIntent.putExtra(KEY_RESULT_CLASSNAMES,
					adapter.getSelectedClassNames());
			
			setResult(Activity.RESULT_OK, resultIntent);
			
		}
		finish();
	}

	private class ClassSelectAdapter extends BaseAdapter {

		/**
		 * Holds its own list of the reply's entries; the isSelect flag on each entry is the only
		 * record of which rows are checked.
		 */
		private ArrayList<ClassInfo> classes = new ArrayList<ClassInfo>();
		/**
		 * Created on first use and then reused, so each call to getSelectedClassNames clears,
		 * refills and returns the same list object.
		 */
		private ArrayList<String> selectedClassNames = null;

		public ClassSelectAdapter(List<ClassInfo> classes) {
			this.classes.addAll(classes);
		}

		@Override
		public int getCount() {
			return classes.size();
		}

		@Override
		public ClassInfo getItem(int position) {
			return classes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Puts a comma before every id and strips the first character at the end. Example: checked
		 * ids 5 and 9 build ",classId5,classId9", which is returned as "classId5,classId9"; with
		 * nothing checked the result is empty.
		 */
		public String getSelectedClassIds() {
			String selectedClassIds = "";
			for (ClassInfo classInfo : classes) {
				if (classInfo.isSelect) {
					selectedClassIds += ",classId" + classInfo.classId;
				}
			}

			if (selectedClassIds != null && selectedClassIds.length() > 0) {
				selectedClassIds = selectedClassIds.substring(1);
			}

			return selectedClassIds;
		}

		public ArrayList<String> getSelectedClassNames() {
			if (selectedClassNames == null) {
				selectedClassNames = new ArrayList<String>();
			} else {
				selectedClassNames.clear();
			}
			for (ClassInfo classInfo : classes) {
				if (classInfo.isSelect) {
					selectedClassNames.add(classInfo.className);
				}
			}

			return selectedClassNames;
		}

		/**
		 * Sets every entry to the given state, then redraws so the visible checkboxes follow.
		 */
		public void selectAll(boolean isAll) {
			for (ClassInfo classInfo : classes) {
				classInfo.isSelect = isAll;
			}

			notifyDataSetChanged();
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;

			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.class_select_item, null);
				holder.className = (TextView) convertView
						.findViewById(R.id.className);
				holder.checkBox = (CheckBox) convertView
						.findViewById(R.id.checkBox);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.className.setText(classes.get(position).className);
			// Rows are recycled, so the checkbox is reset from its entry on every bind.
			holder.checkBox.setChecked(classes.get(position).isSelect);

			final ViewHolder finalHolder = holder;
			// The listener is replaced on each bind so that a recycled row writes to the entry it
			// now shows, not the one it was first built for.
			holder.checkBox.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					boolean isChecked = finalHolder.checkBox.isChecked();
					classes.get(position).isSelect = isChecked;
				}
			});

			return convertView;
		}

		private class ViewHolder {
			public TextView className;
			public CheckBox checkBox;
		}
	}

	@Override
	public void onRequestResult(RequestBase request) {
		// Called with the finished request; sending it as a message keeps the adapter and list
		// changes on the handler's thread.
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
