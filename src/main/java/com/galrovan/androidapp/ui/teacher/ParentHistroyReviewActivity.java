/*
 * Shows the review history for one student. It reads the student id and name from the launching
 * intent, queries the server on a background RequestServerThread, and lists each returned review
 * once the reply arrives. onCreate must find both extras before initView runs, because initView
 * sets the title and then calls loadData. The reply comes back through onRequestResult and is
 * passed to requestResultHandler, so the list is built on the main thread. ParentReviewAdapter
 * then draws each row from the shared reviewContents list.
 */
package com.galrovan.androidapp.ui.teacher;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.galrovan.androidapp.R;
import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.business.serveragent.RequestListener;
import com.galrovan.androidapp.business.serveragent.RequestServerThread;
import com.galrovan.androidapp.business.serveragent.datas.RequestBase;
import com.galrovan.androidapp.business.serveragent.datas.RequestQueryStudentToTeacherReviewContent;
import com.galrovan.androidapp.business.userdata.StudentToTeacherReviewContent;
import com.galrovan.androidapp.database.DBModel;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * 家长点评历史关联界面
 */
public class ParentHistroyReviewActivity extends Activity implements
		RequestListener {

	/**
	 * Intent extra keys that callers must set; if either value is missing, the screen closes with
	 * a toast and no request is sent.
	 */
	public final static String KEY_STUDENTID = "KEY_STUDENTID";
	/**学生Id*/
	private String studentId;
	public final static String KEY_STUDENT_NAME = "KEY_STUDENT_NAME";
	/**学生名字*/
	private String studentName;

	private ListView listView;
	
	/**
	 * Rows shown by the adapter; the handler appends each non-empty reply here, and the adapter
	 * reads this same list object.
	 */
	private ArrayList<StudentToTeacherReviewContent> reviewContents = new ArrayList<StudentToTeacherReviewContent>();
	private ParentReviewAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.parent_histroy_review_activity);

		studentId = getIntent().getStringExtra(KEY_STUDENTID);
		studentName = getIntent().getStringExtra(KEY_STUDENT_NAME);

		// Both extras are required, since studentName feeds the title and studentId the query.
		if (studentId == null || studentName == null) {
			App.showToast("参数错误");
			finish();
		}else {
			initView();
		}
	}

	private void initView() {
		ImageButton btnBack = (ImageButton) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		TextView titleText = (TextView) findViewById(R.id.titleText);
		titleText.setText("家长点评-" + studentName);
		
		listView = (ListView)findViewById(R.id.listView);
		
		loadData();
	}

	/**
	 * Builds the query from the stored login token, the current time in milliseconds, the stored
	 * school id and this student's id. It then starts the request thread with this activity as the
	 * listener, so the call returns at once and the result arrives later through onRequestResult.
	 */
	private void loadData(){
		String userToken = App.getUsersConfig().userToken;
		String timestamp = ""+System.currentTimeMillis();
		String schoolId = ""+DBModel.fetchSchool().schoolId;
		String studentId = this.studentId;
		RequestQueryStudentToTeacherReviewContent requestQueryStudentToTeacherReviewContent = new RequestQueryStudentToTeacherReviewContent(userToken, timestamp, schoolId, studentId);
		
		RequestServerThread requestServerThread = new RequestServerThread(requestQueryStudentToTeacherReviewContent, null, this);
		requestServerThread.start();
	}
	
	@Override
	public void onRequestResult(RequestBase result) {
		// The handler was created with the activity on the main thread, so sending the result
		// through it moves the handling there, where views may be changed.
		Message msg = requestResultHandler.obtainMessage();
		msg.obj = result;
		requestResultHandler.sendMessage(msg);
	}
	/**
	 * Ignores null messages and replies to other requests; for this query it builds the list only
	 * when data holds at least one row, so an empty reply leaves the screen as it was.
	 */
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
			if (requestName.equals(RequestQueryStudentToTeacherReviewContent.class.getSimpleName())) {
				RequestQueryStudentToTeacherReviewContent requestQuery = (RequestQueryStudentToTeacherReviewContent) result;
				if (requestQuery.data != null && requestQuery.data.size() > 0) {
					reviewContents.addAll(requestQuery.data);
					adapter = new ParentReviewAdapter(reviewContents);
					listView.setAdapter(adapter);
				}		
				return;
			}
		}
	};

	private class ParentReviewAdapter extends BaseAdapter {

		private ArrayList<StudentToTeacherReviewContent> reviewContents = null;
		int textColor;

		public ParentReviewAdapter(
				ArrayList<StudentToTeacherReviewContent> reviewContents) {
			this.reviewContents = reviewContents;
			// Resolved once here, so every row reuses the same colour for the name span.
			textColor = getResources().getColor(R.color.dark_red);
		}

		@Override
		public int getCount() {
			return reviewContents != null ? reviewContents.size() : 0;
		}

		@Override
		public StudentToTeacherReviewContent getItem(int position) {
			return reviewContents != null ? reviewContents.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Inflation and view lookups happen only for a new row; a recycled row reuses the
			// ViewHolder stored in its tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = getLayoutInflater().inflate(
						R.layout.parent_histroy_review_list_item, null);
				holder.parentName = (TextView) convertView
						.findViewById(R.id.parentName);
				holder.tvDate = (TextView) convertView
						.findViewById(R.id.tvDate);

				holder.tvContent = (TextView) convertView
						.findViewById(R.id.tvContent);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			String name = reviewContents.get(position).teacherName;
			// Only the teacher name is coloured: the span starts after "点评 " (3 chars) and ends
			// after the name, so for a name "AB" it covers indices 3 to 5.
			SpannableString ss = new SpannableString("点评 " + name + " 老师 ");
			ss.setSpan(new ForegroundColorSpan(textColor), "点评 ".length(),
					("点评 " + name).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			holder.parentName.setText(ss);

			final DateFormat parseFormatter = new SimpleDateFormat(
					"yyyy-MM-dd", Locale.US);
			final DateFormat displayFormatter = new SimpleDateFormat(
					"yyyy年MM月dd", Locale.US);

			// The T is replaced with a space, and then only the leading year-month-day part is
			// read, since DateFormat.parse works from the start of the text and may leave trailing
			// text unread. If the field is empty or fails to parse, setText is skipped for the
			// date.
			if (reviewContents.get(position).addTime != null
					&& reviewContents.get(position).addTime.length() > 0) {
				String addTime = reviewContents.get(position).addTime.replace(
						"T", " ");
				try {
					Date date = parseFormatter.parse(addTime);
					String time = displayFormatter.format(date);
					holder.tvDate.setText(time);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}

			holder.tvContent.setText(reviewContents.get(position).reviewContent);

			return convertView;
		}

		private final class ViewHolder {
			public TextView parentName;
			public TextView tvDate;
			public TextView tvContent;
		}
	}
}
