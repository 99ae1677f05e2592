/*
 * Lets a teacher rate one student's day on six items (temperature, eating, water, sleep,
 * urination, emotion), each as good, general or bad, and hands the ratings and a reply text back
 * to the calling screen. onCreate reads the student id and calls initView, which builds the views,
 * sets all six items to good, draws them and starts a query for today's report on a background
 * thread. onRequestResult forwards the result through requestResultHandler to updateViewData,
 * which copies an existing report into statusData and hides the reply panel. Tapping a label
 * changes index, tapping a status button writes into the item at index, and updateView repaints
 * after each tap.
 */
package com.galrovan.androidapp.ui.teacher;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.mobclick.android.MobclickAgent;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.galrovan.androidapp.R;
import com.galrovan.androidapp.app.ActivityStack;
import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.business.serveragent.RequestListener;
import com.galrovan.androidapp.business.serveragent.RequestServerThread;
import com.galrovan.androidapp.business.serveragent.datas.RequestBase;
import com.galrovan.androidapp.business.serveragent.datas.RequestQueryDailyReport;
import com.galrovan.androidapp.business.userdata.StudentDailyReport;
import com.galrovan.androidapp.business.userdata.UserInfo;
import com.galrovan.androidapp.business.userdata.enums.Status;
import com.galrovan.androidapp.database.DBModel;
import com.galrovan.androidapp.ui.comm.ImageLoaderActivity;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class PublishStatusActivity extends ImageLoaderActivity implements RequestListener {

	/**
	 * Intent extra key under which doReply returns the edited StudentDailyReport.
	 */
	public static final String KEY_RESULT_DATA = "KEY_RESULT_DATA";
	/**
	 * Intent extra key the caller must supply; onCreate treats a missing value (read as -1) as an
	 * error.
	 */
	public static final String KEY_STUDENT_ID = "KEY_STUDENT_ID";
	
	/**
	 * Normal and focused icon pairs for the three status buttons; updateBtn shows the focused icon
	 * only for the button that matches the current item's value.
	 */
	private static int statusIconGeneral = R.drawable.homesterile_s_general;
	private static int statusIconGeneralFocus = R.drawable.homesterile_s_general_f;
	private static int statusIconOk = R.drawable.homesterile_s_ok;
	private static int statusIconOkFocus = R.drawable.homesterile_s_ok_f;
	private static int statusIconBad = R.drawable.homesterile_s_bad;
	private static int statusIconBadFocus = R.drawable.homesterile_s_bad_f;

	/**
	 * Panel backgrounds, one per item; updateView picks bk1 for index 0 through bk6 for index 5.
	 */
	private static int homesterile_bk1 = R.drawable.homesterile_bk1;
	private static int homesterile_bk2 = R.drawable.homesterile_bk2;
	private static int homesterile_bk3 = R.drawable.homesterile_bk3;
	private static int homesterile_bk4 = R.drawable.homesterile_bk4;
	private static int homesterile_bk5 = R.drawable.homesterile_bk5;
	private static int homesterile_bk6 = R.drawable.homesterile_bk6;

	private TextView content;
	/**
	 * Colour for the prefix of the already-rated text, read in initView.
	 */
	private int  contentTextColor;
	private TextView statusText1;
	private TextView statusText2;
	private TextView statusText3;
	private TextView statusText4;
	private TextView statusText5;
	private TextView statusText6;
	/**
	 * Label colours: textColor for the five unselected labels and textColorFocus for the one at
	 * index.
	 */
	private int textColor;
	private int textColorFocus;
	private ImageButton btnStatusGeneral;
	private ImageButton btnStatusOk;
	private ImageButton btnStatusBad;
	private ViewGroup statusPanel;
	private ViewGroup replyEditPanel;
	private EditText editReply;
	/**
	 * Student whose status is shown, taken from KEY_STUDENT_ID in onCreate.
	 */
	private int studentId;
	
	/**
	 * Working copy of the six ratings plus the reply text; it is edited by setData, filled by
	 * updateViewData and returned by doReply.
	 */
	private StudentDailyReport statusData;
	/**
	 * Selected item from 0 to 5, in label order; setData, updateView and updateBtn all switch on
	 * it.
	 */
	private int index = 0;
	/**
	 * True once a fetched report for today has at least one non-empty item.
	 */
	private boolean isDailyReport = false;

	private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publish_status_activity);
		ActivityStack.push(this);

		Intent intent = getIntent();
		// -1 is the default for a missing extra. In that case the activity finishes without
		// calling initView, so none of the view fields are set.
		studentId = intent.getIntExtra(KEY_STUDENT_ID, -1);
		if (studentId == -1) {
			Toast.makeText(this, "没有学生ID！", Toast.LENGTH_LONG).show();
			finish();
		} else {
			initView();
		}
	}

	private void initView() {
		ImageButton btnBack = (ImageButton) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		// The local record is used without a null check; realName is read below for the title and
		// its red span.
		UserInfo student = DBModel.fetchUserInfo(this.studentId);

		ImageView headIcon = (ImageView) findViewById(R.id.headIcon);
		if (student.icon != null) {
			// Only icons with this prefix are loaded, as paths joined onto the server URL; any
			// other value leaves the layout's default image.
			if (student.icon.startsWith("/uploadfiles/")) {
				imageLoader.displayImage(App.getServerUrl() + student.icon,
						headIcon, options, animateFirstListener);
			}
		}

		TextView tvName = (TextView) findViewById(R.id.name);
		String format = getResources().getString(
				R.string.form_text_student_today_status);
		String nameStr = String.format(format, student.realName);
		SpannableString ssText = new SpannableString(nameStr);
		// The red span covers the student's name, which the format puts first.
		ssText.setSpan(new ForegroundColorSpan(Color.RED), 0, student.realName.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		tvName.setText(ssText);

		content = (TextView) findViewById(R.id.content);
		contentTextColor = getResources().getColor(R.color.dark_red);
		
		replyEditPanel = (ViewGroup) findViewById(R.id.replyEditPanel);
		editReply = (EditText) findViewById(R.id.editReply);
		
		// Sending copies the typed text into statusData and returns at once; the six ratings go
		// back as they currently stand.
		Button btnSendReplay = (Button) findViewById(R.id.btnSendReplay);
		btnSendReplay.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				statusData.content = editReply.getText().toString();

				doReply();
			}
		});

		// Every item starts as good, so updateBtn never compares a null and the OK button shows
		// focused until a fetched report replaces values.
		statusData = new StudentDailyReport();
		statusData.temperature = Status.good.getDesc();
		statusData.eat = Status.good.getDesc();
		statusData.water = Status.good.getDesc();
		statusData.sleeping = Status.good.getDesc();
		statusData.urinate = Status.good.getDesc();
		statusData.emotion = Status.good.getDesc();

		statusText1 = (TextView) findViewById(R.id.statusText1);
		statusText2 = (TextView) findViewById(R.id.statusText2);
		statusText3 = (TextView) findViewById(R.id.statusText3);
		statusText4 = (TextView) findViewById(R.id.statusText4);
		statusText5 = (TextView) findViewById(R.id.statusText5);
		statusText6 = (TextView) findViewById(R.id.statusText6);
		
		textColor = getResources().getColor(R.color.black);
		textColorFocus = getResources().getColor(R.color.dark_red);

		btnStatusGeneral = (ImageButton) findViewById(R.id.btnStatusGeneral);
		btnStatusOk = (ImageButton) findViewById(R.id.btnStatusOk);
		btnStatusBad = (ImageButton) findViewById(R.id.btnStatusBad);

		statusPanel = (ViewGroup) findViewById(R.id.statusPanel);

		// Draws item 0 with the defaults before the query starts, so the screen is usable even if
		// the query fails or returns nothing.
		updateView();

		loadData();
	}

	/**
	 * Returns statusData to the caller with RESULT_OK. Because putExtra takes the object,
	 * StudentDailyReport must be Serializable or Parcelable.
	 */
	private void doReply() {
		Intent resultIntent = new Intent();
		resultIntent.putExtra(KEY_RESULT_DATA, statusData);
		setResult(Activity.RESULT_OK, resultIntent);
		finish();
	}

	/**
	 * A label tap only moves index. A status button tap sets the three icons and stores that
	 * status in the item at the current index. updateView at the end redraws everything from
	 * statusData. Example: with index 2, tapping Bad sets water to the bad description, then
	 * updateView shows bk3, highlights statusText3 and focuses the Bad icon.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.statusText1:
			index = 0;
			break;
		case R.id.statusText2:
			index = 1;
			break;
		case R.id.statusText3:
			index = 2;
			break;
		case R.id.statusText4:
			index = 3;
			break;
		case R.id.statusText5:
			index = 4;
			break;
		case R.id.statusText6:
			index = 5;
			break;

		case R.id.btnStatusGeneral:
			this.btnStatusOk.setImageResource(statusIconOk);
			this.btnStatusGeneral.setImageResource(statusIconGeneralFocus);
			this.btnStatusBad.setImageResource(statusIconBad);
			setData(Status.general.getDesc());
			break;
		case R.id.btnStatusOk:
			this.btnStatusOk.setImageResource(statusIconOkFocus);
			this.btnStatusGeneral.setImageResource(statusIconGeneral);
			this.btnStatusBad.setImageResource(statusIconBad);
			setData(Status.good.getDesc());
			break;
		case R.id.btnStatusBad:
			this.btnStatusOk.setImageResource(statusIconOk);
			this.btnStatusGeneral.setImageResource(statusIconGeneral);
			this.btnStatusBad.setImageResource(statusIconBadFocus);
			setData(Status.bad.getDesc());
			break;
		}

		updateView();
	}

	/**
	 * Writes the given description into the item selected by index; an index outside 0..5 changes
	 * nothing.
	 */
	private void setData(String statusDesc) {
		switch (index) {
		case 0:
			this.statusData.temperature = statusDesc;
			break;
		case 1:
			this.statusData.eat = statusDesc;
			break;
		case 2:
			this.statusData.water = statusDesc;
			break;
		case 3:
			this.statusData.sleeping = statusDesc;
			break;
		case 4:
			this.statusData.urinate = statusDesc;
			break;
		case 5:
			this.statusData.emotion = statusDesc;
			break;
		}
	}

	/**
	 * Shows the background for the selected item and highlights only its label, then calls
	 * updateBtn so the icons match that item's stored value.
	 */
	private void updateView() {
		switch (index) {
		case 0:
			statusPanel.setBackgroundResource(homesterile_bk1);

			statusText1.setTextColor(textColorFocus);
			statusText2.setTextColor(textColor);
			statusText3.setTextColor(textColor);
			statusText4.setTextColor(textColor);
			statusText5.setTextColor(textColor);
			statusText6.setTextColor(textColor);
			break;
		case 1:
			statusPanel.setBackgroundResource(homesterile_bk2);

			statusText1.setTextColor(textColor);
			statusText2.setTextColor(textColorFocus);
			statusText3.setTextColor(textColor);
			statusText4.setTextColor(textColor);
			statusText5.setTextColor(textColor);
			statusText6.setTextColor(textColor);
			break;
		case 2:
			statusPanel.setBackgroundResource(homesterile_bk3);

			statusText1.setTextColor(textColor);
			statusText2.setTextColor(textColor);
			statusText3.setTextColor(textColorFocus);
			statusText4.setTextColor(textColor);
			statusText5.setTextColor(textColor);
			statusText6.setTextColor(textColor);
			break;
		case 3:
			statusPanel.setBackgroundResource(homesterile_bk4);

			statusText1.setTextColor(textColor);
			statusText2.setTextColor(textColor);
			statusText3.setTextColor(textColor);
			statusText4.setTextColor(textColorFocus);
			statusText5.setTextColor(textColor);
			statusText6.setTextColor(textColor);
			break;
		case 4:
			statusPanel.setBackgroundResource(homesterile_bk5);

			statusText1.setTextColor(textColor);
			statusText2.setTextColor(textColor);
			statusText3.setTextColor(textColor);
			statusText4.setTextColor(textColor);
			statusText5.setTextColor(textColorFocus);
			statusText6.setTextColor(textColor);
			break;
		case 5:
			statusPanel.setBackgroundResource(homesterile_bk6);

			statusText1.setTextColor(textColor);
			statusText2.setTextColor(textColor);
			statusText3.setTextColor(textColor);
			statusText4.setTextColor(textColor);
			statusText5.setTextColor(textColor);
			statusText6.setTextColor(textColorFocus);
			break;
		default:
			break;
		}

		updateBtn();
	}

	/**
	 * Focuses the button whose status description equals the selected item's value. A value that
	 * matches none of the three, such as an empty string copied from a report, leaves the icons as
	 * they were.
	 */
	private void updateBtn() {

		switch (index) {
		case 0:
			if (this.statusData.temperature.equals(Status.good.getDesc())) {
				this.btnStatusOk.setImageResource(statusIconOkFocus);
				this.btnStatusGeneral.setImageResource(statusIconGeneral);
				this.btnStatusBad.setImageResource(statusIconBad);
			} else if (this.statusData.temperature.equals(Status.general
					.getDesc())) {
				this.btnStatusOk.setImageResource(statusIconOk);
				this.btnStatusGeneral.setImageResource(statusIconGeneralFocus);
				this.btnStatusBad.setImageResource(statusIconBad);
			} else if (this.statusData.temperature.equals(Status.bad.getDesc())) {
				this.btnStatusOk.setImageResource(statusIconOk);
				this.btnStatusGeneral.setImageResource(statusIconGeneral);
				this.btnStatusBad.setImageResource(statusIconBadFocus);
			}
			break;
		case 1:
			if (this.statusData.eat.equals(Status.good.getDesc())) {
				this.btnStatusOk.setImageResource(statusIconOkFocus);
				this.btnStatusGeneral.setImageResource(statusIconGeneral);
				this.btnStatusBad.setImageResource(statusIconBad);
			} else if (this.statusData.eat.equals(Status.general.getDesc())) {
				this.btnStatusOk.setImageResource(statusIconOk);
				this.btnStatusGeneral.setImageResource(statusIconGeneralFocus);
				this.btnStatusBad.setImageResource(statusIconBad);
			} else if (this.statusData.eat.equals(Status.bad.getDesc())) {
				this.btnStatusOk.setImageResource(statusIconOk);
				this.btnStatusGeneral.setImageResource(statusIconGeneral);
				this.btnStatusBad.setImageResource(statusIconBadFocus);
			}
			break;
		case 2:
			if (this.statusData.water.equals(Status.good.getDesc())) {
				this.btnStatusOk.setImageResource(statusIconOkFocus);
				this.btnStatusGeneral.setImageResource(statusIconGeneral);
				this.btnStatusBad.setImageResource(statusIconBad);
			} else if (this.statusData.water.equals(Status.general.getDesc())) {
				this.btnStatusOk.setImageResource(statusIconOk);
				this.btnStatusGeneral.setImageResource(statusIconGeneralFocus);
				this.btnStatusBad.setImageResource(statusIconBad);
			} else if (this.statusData.water.equals(Status.bad.getDesc())) {
				this.btnStatusOk.setImageResource(statusIconOk);
				this.btnStatusGeneral.setImageResource(statusIconGeneral);
				this.btnStatusBad.setImageResource(statusIconBadFocus);
			}
			break;
		case 3:
			if (this.statusData.sleeping.equals(Status.good.getDesc())) {
				this.btnStatusOk.setImageResource(statusIconOkFocus);
				this.btnStatusGeneral.setImageResource(statusIconGeneral);
				this.btnStatusBad.setImageResource(statusIconBad);
			} else if (this.statusData.sleeping.equals(Status.general.getDesc())) {
				this.btnStatusOk.setImageResource(statusIconOk);
				this.btnStatusGeneral.setImageResource(statusIconGeneralFocus);
				this.btnStatusBad.setImageResource(statusIconBad);
			} else if (this.statusData.sleeping.equals(Status.bad.getDesc())) {
				this.btnStatusOk.setImageResource(statusIconOk);
				this.btnStatusGeneral.setImageResource(statusIconGeneral);
				this.btnStatusBad.setImageResource(statusIconBadFocus);
			}
			break;
		case 4:
			if (this.statusData.urinate.equals(Status.good.getDesc())) {
				this.btnStatusOk.setImageResource(statusIconOkFocus);
				this.btnStatusGeneral.setImageResource(statusIconGeneral);
				this.btnStatusBad.setImageResource(statusIconBad);
			} else if (this.statusData.urinate.equals(Status.general.getDesc())) {
				this.btnStatusOk.setImageResource(statusIconOk);
				this.btnStatusGeneral.setImageResource(statusIconGeneralFocus);
				this.btnStatusBad.setImageResource(statusIconBad);
			} else if (this.statusData.urinate.equals(Status.bad.getDesc())) {
				this.btnStatusOk.setImageResource(statusIconOk);
				this.btnStatusGeneral.setImageResource(statusIconGeneral);
				this.btnStatusBad.setImageResource(statusIconBadFocus);
			}
			break;
		case 5:
			if (this.statusData.emotion.equals(Status.good.getDesc())) {
				this.btnStatusOk.setImageResource(statusIconOkFocus);
				this.btnStatusGeneral.setImageResource(statusIconGeneral);
				this.btnStatusBad.setImageResource(statusIconBad);
			} else if (this.statusData.emotion.equals(Status.general.getDesc())) {
				this.btnStatusOk.setImageResource(statusIconOk);
				this.btnStatusGeneral.setImageResource(statusIconGeneralFocus);
				this.btnStatusBad.setImageResource(statusIconBad);
			} else if (this.statusData.emotion.equals(Status.bad.getDesc())) {
				this.btnStatusOk.setImageResource(statusIconOk);
				this.btnStatusGeneral.setImageResource(statusIconGeneral);
				this.btnStatusBad.setImageResource(statusIconBadFocus);
			}
			break;
		}
	}

	/**
	 * Queries today's report for the current student; the id is sent as a string.
	 */
	private void loadData() {
		queryDailyReport(String.valueOf(studentId));
	}
	
	private void queryDailyReport(String studentId) {

		// The query date is today's local date in yyyy-MM-dd form. Locale.US keeps the digits
		// ASCII whatever the device locale is.
		Timestamp today = new Timestamp(System.currentTimeMillis()); 
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

		String userToken = App.getUsersConfig().userToken;
		// The request's timestamp field is the current time in milliseconds as a decimal string,
		// read separately from the date above.
		String timestamp = String.valueOf(System.currentTimeMillis());
		String schoolId = String.valueOf(DBModel.fetchSchool().schoolId);
		String querytDate = sdf.format(today);
		RequestQueryDailyReport request = new RequestQueryDailyReport(
				userToken, timestamp, schoolId, studentId, querytDate);

		// The result arrives through onRequestResult on this activity, which is passed as the
		// listener.
		new RequestServerThread(request, null, this).start();
	}

	/**
	 * Applies today's report if one exists. Only the first list element is used, and an empty or
	 * null list leaves the defaults in place.
	 */
	private void updateViewData(ArrayList<StudentDailyReport> data) {
		if(data == null || data.size() <= 0)
			return;
		
		StudentDailyReport report = data.get(0);
		if (report != null) {
			boolean isTemperature = report.temperature != null
					&& report.temperature.length() != 0;
			boolean isEat = report.eat != null && report.eat.length() != 0;
			boolean isWater = report.water != null && report.water.length() != 0;
			boolean isSleeping = report.sleeping != null
					&& report.sleeping.length() != 0;
			boolean isUrinate = report.urinate != null
					&& report.urinate.length() != 0;
			boolean isEmotion = report.emotion != null
					&& report.emotion.length() != 0;

			// A report counts as present if any single item is non-empty. Example: only eat is set
			// and the other five are null, so isDailyReport is true, eat is copied and the rest
			// stay good.
			isDailyReport = (isTemperature || isEat || isWater || isSleeping
					|| isUrinate || isEmotion);

			if (isDailyReport) {
				// The six fields are copied as they are, including empty ones, as long as at least
				// one item was non-empty. A null item keeps its default, as updateBtn compares each.
				if (report.temperature != null) this.statusData.temperature = report.temperature;
				if (report.eat != null) this.statusData.eat = report.eat;
				if (report.water != null) this.statusData.water = report.water;
				if (report.sleeping != null) this.statusData.sleeping = report.sleeping;
				if (report.urinate != null) this.statusData.urinate = report.urinate;
				if (report.emotion != null) this.statusData.emotion = report.emotion;

				content.setVisibility(View.VISIBLE);
				// Shows the stored reply text under a prefix line. The span colours only the
				// prefix, whose length is computed from the same literal.
				SpannableString ss = new SpannableString("已评:\n"
						+ report.content);
				ss.setSpan(new ForegroundColorSpan(contentTextColor), 0, "已评:".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				content.setText(ss);
				// Once today's rating exists, the reply editor is hidden; INVISIBLE keeps the
				// space it takes in the layout.
				replyEditPanel.setVisibility(View.INVISIBLE);
				
			}

			// Runs even when no report was found, redrawing the selected item from statusData.
			updateView();
		}
	}

	/**
	 * Created as a field on the main thread, so handleMessage runs there and can touch views. It
	 * reacts only to RequestQueryDailyReport results, matched by simple class name.
	 */
	private Handler requestResultHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			if (msg.obj != null) {
				RequestBase result;
				result = (RequestBase) msg.obj;
				if (result != null
						&& result.getRequestName().equals(
								RequestQueryDailyReport.class.getSimpleName())) {
					// A responseCode of 0 means success; any other code shows the server's message
					// in a toast and leaves the screen as it was.
					if (result.responseCode == 0) {

						RequestQueryDailyReport requestQueryDailyReport = (RequestQueryDailyReport) result;
						updateViewData(requestQueryDailyReport.data);
					} else {
						Toast.makeText(PublishStatusActivity.this,
								"查询日评报告 失败！" + result.responseMessage,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}

	};

	/**
	 * Wraps the result in a message for requestResultHandler, so view work happens on the
	 * handler's thread and not on the caller's.
	 */
	@Override
	public void onRequestResult(RequestBase result) {
		Message msg = this.requestResultHandler.obtainMessage();
		msg.obj = result;
		this.requestResultHandler.sendMessage(msg);
	}
	
	/**
	 * Reports pause and resume to the analytics agent around the framework calls.
	 */
	public void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	public void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}
	
	/**
	 * Removes this activity from ActivityStack, matching the push in onCreate. The push happens
	 * even when onCreate finishes early for a missing id.
	 */
	@Override
	protected void onDestroy() {

		ActivityStack.pop(this);
		super.onDestroy();
	}
}
