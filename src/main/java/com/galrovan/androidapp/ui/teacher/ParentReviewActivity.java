/*
 * Lists each teacher's counts of good, middle and bad parent reviews for a chosen month, and opens
 * one teacher's detail screen on tap. On start it sets the month to the current one and sends a
 * RequestSummaryTeacherReview on a RequestServerThread. The reply reaches requestResultHandler on
 * the main thread, which replaces the shared infos list and sets a new ReviewAdapter. Picking
 * another month in the date dialog calls onDateSet, which rejects months after the current one;
 * otherwise it updates curYear and curMonth and calls loadData again.
 */
package com.galrovan.androidapp.ui.teacher;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galrovan.androidapp.R;
import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.business.serveragent.RequestListener;
import com.galrovan.androidapp.business.serveragent.RequestServerThread;
import com.galrovan.androidapp.business.serveragent.datas.RequestBase;
import com.galrovan.androidapp.business.serveragent.datas.RequestSummaryTeacherReview;
import com.galrovan.androidapp.business.userdata.SummaryTeacherReviewInfo;
import com.galrovan.androidapp.database.DBModel;
import com.galrovan.androidapp.ui.comm.ImageLoaderActivity;
import com.galrovan.androidapp.ui.view.dialog.CustomerDatePickerDialog;

import java.util.ArrayList;
import java.util.Calendar;

public class ParentReviewActivity extends ImageLoaderActivity implements
		RequestListener, DatePickerDialog.OnDateSetListener {

	private ArrayList<SummaryTeacherReviewInfo> infos = new ArrayList<SummaryTeacherReviewInfo>();

	private ListView listView;

	private TextView tvDate;

	private ReviewAdapter adapter;

	/**
	 * The current year and 1-based month, captured once in initView as the latest month the picker
	 * accepts.
	 */
	private int todayYear;
	private int todayMonth;

	/**
	 * The year and 1-based month sent with the next request and shown in tvDate.
	 */
	private int curYear;
	private int curMonth;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.parent_review_activity);

		initView();
		loadData();
	}

	private void initView() {
		ImageButton btnBack = (ImageButton) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Button btnSelectMonth = (Button) findViewById(R.id.btnSelectMonth);
		btnSelectMonth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog opens on today's date; the activity is both its context and its
				// OnDateSetListener, so the choice arrives in onDateSet.
				Calendar cal = Calendar.getInstance();
				CustomerDatePickerDialog mDialog = new CustomerDatePickerDialog(
						ParentReviewActivity.this,
						ParentReviewActivity.this, cal.get(Calendar.YEAR), cal
								.get(Calendar.MONTH), cal
								.get(Calendar.DAY_OF_MONTH));
				mDialog.show();
				// The dialog must be shown before its window's views can be searched. The day
				// field is hidden by its position inside the DatePicker's first two nested
				// containers; if no picker is found, the dialog keeps all its fields.
				DatePicker dp = findDatePicker((ViewGroup) mDialog.getWindow()
						.getDecorView());
				if (dp != null) {
					// 隐藏日选择，只保留年月
					((ViewGroup) ((ViewGroup) dp.getChildAt(0)).getChildAt(0))
							.getChildAt(2).setVisibility(View.GONE);
				}
			}
		});

		tvDate = (TextView) findViewById(R.id.tvDate);
		Calendar cal = Calendar.getInstance();
		todayYear = cal.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so one is added and the month shown and sent runs from 1
		// to 12.
		todayMonth = cal.get(Calendar.MONTH) + 1;

		curYear = cal.get(Calendar.YEAR);
		curMonth = cal.get(Calendar.MONTH) + 1;

		tvDate.setText(curYear + "年" + curMonth + "月");

		listView = (ListView) findViewById(R.id.listView);
	}

	/**
	 * Searches the child views depth-first, in order, and returns the first DatePicker found at
	 * any depth. It returns null when the group is null or holds none.
	 */
	private DatePicker findDatePicker(ViewGroup group) {
		if (group != null) {
			for (int i = 0, j = group.getChildCount(); i < j; i++) {
				View child = group.getChildAt(i);
				if (child instanceof DatePicker) {
					return (DatePicker) child;
				} else if (child instanceof ViewGroup) {
					DatePicker result = findDatePicker((ViewGroup) child);
					if (result != null)
						return result;
				}
			}
		}
		return null;
	}

	/**
	 * Uses the same token, timestamp and school id as other requests, plus curYear and curMonth as
	 * decimal strings.
	 */
	private void loadData() {
		String userToken = App.getUsersConfig().userToken;
		String timestamp = "" + System.currentTimeMillis();
		String schoolId = "" + DBModel.fetchSchool().schoolId;

		String year = curYear + "";
		String month = curMonth + "";

		RequestSummaryTeacherReview requestSummaryTeacherReview = new RequestSummaryTeacherReview(
				userToken, timestamp, schoolId, year, month);

		RequestServerThread requestServerThread = new RequestServerThread(
				requestSummaryTeacherReview, null, this);
		requestServerThread.start();
	}

	@Override
	public void onRequestResult(RequestBase result) {
		// Posting through the handler moves the reply onto the main thread, where the list view
		// may be changed.
		Message msg = requestResultHandler.obtainMessage();
		msg.obj = result;
		requestResultHandler.sendMessage(msg);
	}

	private Handler requestResultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.obj == null) {
				return;
			}
			RequestBase result = (RequestBase) msg.obj;
			if (result == null) {
				return;
			}
			String requestName = result.getRequestName();
			// Only replies to this summary request are handled; a null data field leaves the
			// current list in place.
			if (requestName.equals(RequestSummaryTeacherReview.class.getSimpleName())) {
				RequestSummaryTeacherReview requestSummaryTeacherReview = (RequestSummaryTeacherReview) result;
				if (requestSummaryTeacherReview.data != null) {
					// The list is replaced by the reply's rows, so a month without rows shows none.
					infos.clear();
					infos.addAll(requestSummaryTeacherReview.data);
					adapter = new ReviewAdapter(infos);
					listView.setAdapter(adapter);
				}
				return;
			}
		}
	};

	private class ReviewAdapter extends BaseAdapter {
		private ArrayList<SummaryTeacherReviewInfo> infos = null;

		public ReviewAdapter(ArrayList<SummaryTeacherReviewInfo> infos) {
			this.infos = infos;
		}

		@Override
		public int getCount() {
			return infos != null ? infos.size() : 0;
		}

		@Override
		public SummaryTeacherReviewInfo getItem(int position) {
			return infos != null ? infos.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final int select = position;
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.review_list_item, null);
				holder.headIcon = (ImageView) convertView
						.findViewById(R.id.headIcon);
				holder.contactName = (TextView) convertView
						.findViewById(R.id.contactName);
				holder.numOk = (TextView) convertView.findViewById(R.id.numOk);
				holder.numGeneral = (TextView) convertView
						.findViewById(R.id.numGeneral);
				holder.numBad = (TextView) convertView.findViewById(R.id.numBad);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Hidden first because a recycled row may still show the previous teacher's icon. It
			// is shown again only for icon paths starting with "/uploadfiles/", which are loaded
			// from the server URL plus that path using the inherited imageLoader and options.
			holder.headIcon.setVisibility(View.GONE);
			if (infos.get(position).icon != null
					&& infos.get(position).icon.startsWith("/uploadfiles/")) {
				holder.headIcon.setVisibility(View.VISIBLE);

				imageLoader.displayImage(
						App.getServerUrl()
								+ infos.get(position).icon, holder.headIcon,
						options);
			}
			holder.contactName.setText(infos.get(position).realName);
			holder.numOk.setText(infos.get(position).goodTimes);
			holder.numGeneral.setText(infos.get(position).middleTimes);
			holder.numBad.setText(infos.get(position).badTimes);

			// select keeps this row's position for the listener. A new listener is set on each
			// bind, so a recycled row opens the teacher it now shows, passing that teacher's
			// userId as a string under KEY_TEACHER_ID.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(ParentReviewActivity.this,
							ParentReviewResultActivity.class);
					intent.putExtra("KEY_TEACHER_ID",
							"" + infos.get(select).userId);
					startActivity(intent);
				}
			});

			return convertView;
		}

		private final class ViewHolder {
			public ImageView headIcon;
			public TextView contactName;
			public TextView numOk;
			public TextView numGeneral;
			public TextView numBad;
		}
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,
			int dayOfMonth) {
		// monthOfYear is zero-based and the day is ignored. Example: with todayMonth 5, choosing
		// monthOfYear 5 in todayYear gives month 6, which is over 5 and rejected. Choosing
		// monthOfYear 4 in the same year, or any month of an earlier year, is accepted.
		if (year > todayYear) {
			App.showToast("年超出范围");
		} else if (todayYear == year && monthOfYear + 1 > todayMonth) {
			App.showToast("月超出范围");
		} else {

			// Only an accepted month changes the stored state and triggers a new request.
			curYear = year;
			curMonth = monthOfYear + 1;
			tvDate.setText(curYear + "年" + curMonth + "月");
			loadData();
		}
	}
}
