/*
 * Shows the signed-in student's daily report for today or for an earlier date the user picks.
 * onCreate builds the views and fills the header with the name and today's date, then loadData
 * queries today's report. The date button runs the same query through doQueryStatus for the chosen
 * day. Every response arrives through onRequestResult and is posted to requestResultHandler, which
 * sets six status icons and the comment text through updateStatus. The year, month and day fields
 * hold the last chosen date, and ActivityStack push and pop bracket the activity's life.
 */
package com.galrovan.androidapp.ui.student;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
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
import com.galrovan.androidapp.business.userdata.enums.Status;
import com.galrovan.androidapp.database.DBModel;
import com.galrovan.androidapp.ui.comm.ImageLoaderActivity;

import java.sql.Timestamp;
import java.text.Collator;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 学生端查看今天的状态。
 */
public class StudentTrendTodayActivity extends ImageLoaderActivity implements RequestListener {
	private Button btnQueryDate;
	private TextView tvCurrentDay;
	private ImageView iconTemperature;
	private ImageView iconEat;
	private ImageView iconWater;
	private ImageView iconSleeping;
	private ImageView iconUrinate;
	private ImageView iconEmotion;
	private TextView content;
	/**
	 * The last chosen date, with month 0-based as Calendar gives it; these values seed the
	 * DatePickerDialog so it reopens on the previous choice.
	 */
	private int year;
	private int month;
	private int day;
	
	/**
	 * Icons for the three status levels; any status that matches none of them, including null,
	 * also gets statusIconOk.
	 */
	private static int statusIconOk = R.drawable.smiley;
	private static int statusIconGeneral = R.drawable.homesterile_s_general_f;
	private static int statusIconBad = R.drawable.weep;
	/**
	 * Shown until a response arrives, and again whenever a response carries no report.
	 */
	private static final String NO_COMMENT = "今天还没评价";
	

    private ImageLoadingListener animateFirstListener = new AnimateFirstDisplayListener();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.student_trend_today);
        // Registers this activity; onDestroy removes it again.
        ActivityStack.push(this);

        
        // initView must run before loadData, because a response looks up content and the icon
        // fields, which initView assigns.
        initView();
        loadData();
    } // onCreate
    
    private void initView(){
        ImageButton btnBack = (ImageButton) findViewById(R.id.btnBack);
        btnBack.setOnClickListener(new View.OnClickListener(){
             public void onClick(View v){
                StudentTrendTodayActivity.this.finish();
            }
        });
        
		ImageView headIcon = (ImageView) findViewById(R.id.headIcon);
		// Only icon paths starting with "/uploadfiles/" are loaded, prefixed with the server URL;
		// any other icon leaves the layout's default image.
		if (App.getUsersConfig().icon != null && App.getUsersConfig().icon.startsWith("/uploadfiles/")) {
			imageLoader.displayImage(App.getServerUrl() + App.getUsersConfig().icon, headIcon, options, animateFirstListener); 
			headIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
        
        TextView tvName = (TextView) findViewById(R.id.name);

        String format = getResources().getString(R.string.form_text_student_today_status);
    	String nameStr = String.format(format, App.getUsersConfig().realName);
    	SpannableString ssText = new SpannableString(nameStr);
    	// Colors the first realName.length() characters red, so the name must come first in the
    	// formatted string; for a two-letter name, characters 0 and 1 turn red.
    	ssText.setSpan(new ForegroundColorSpan(0xFFFF0000),
    			0, App.getUsersConfig().realName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvName.setText(ssText);

        
    	iconTemperature = (ImageView) findViewById(R.id.iconTemperature);
    	iconEat = (ImageView) findViewById(R.id.iconEat);
    	iconWater = (ImageView) findViewById(R.id.iconWater);
    	iconSleeping = (ImageView) findViewById(R.id.iconSleeping);
    	iconUrinate = (ImageView) findViewById(R.id.iconUrinate);
    	iconEmotion = (ImageView) findViewById(R.id.iconEmotion);
    	content = (TextView) findViewById(R.id.content);
    	content.setText(NO_COMMENT);
    	
        tvCurrentDay = (TextView)findViewById(R.id.tvCurrentDay);
		// The header starts with today in the yyyy年MM月dd日 pattern, while a picked date is later
		// shown as the unpadded picker string.
		Timestamp today = new Timestamp(System.currentTimeMillis());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日", Locale.US);
        tvCurrentDay.setText(sdf.format(today));

        // Calendar.MONTH is 0-based, so March gives 2; the picker uses the same convention, which
        // is why the query string adds 1.
        Calendar now = Calendar.getInstance();
    	year = now.get(Calendar.YEAR);
    	month = now.get(Calendar.MONTH);
    	day = now.get(Calendar.DAY_OF_MONTH);
        btnQueryDate  = (Button)findViewById(R.id.btnQueryDate);
        btnQueryDate.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
            	DatePickerDialog datePicker = new DatePickerDialog(StudentTrendTodayActivity.this,
            			new DatePickerDialog.OnDateSetListener(){
                    public void onDateSet(DatePicker view, int selectYear,
                            int monthOfYear, int dayOfMonth){
                        try {
							StudentTrendTodayActivity.this.year = selectYear;
							StudentTrendTodayActivity.this.month = monthOfYear;
							StudentTrendTodayActivity.this.day = dayOfMonth;
							// With month index 2 and day 5, this gives "…-3-5" with no zero
							// padding; that string is both displayed and sent to the server.
							String selectedDate = new StringBuilder().append(year).append("-").append(month+1)
							    .append("-").append(day).toString();
							Timestamp today = new Timestamp(System.currentTimeMillis());
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
							// Parsing and reformatting with yyyy-MM-dd zero-pads the chosen date,
							// e.g. "…-3-5" becomes "…-03-05", so it matches today's string in
							// length and layout.
							Date date = sdf.parse(selectedDate);
							int diff = checkStartDate(sdf.format(today), sdf.format(date));
							// A result of 0 or more means the chosen date is today or earlier; a
							// later date only shows the toast and sends no query.
							if (diff >= 0) {
								tvCurrentDay.setText(selectedDate);
								doQueryStatus(selectedDate);
							} else {
								Toast.makeText(StudentTrendTodayActivity.this, "查询日期超出了范围。", Toast.LENGTH_LONG).show();
							}
						} catch (ParseException e) {
							e.printStackTrace();
						}
                    } // onDateSet
                }, year, month, day);
                datePicker.show();
            } // onClick
        });
        
    } // initView
    
    /**
     * Returns -1, 0 or 1 by comparing two strings with a Collator for Locale.CHINA. For
     * equal-length, zero-padded yyyy-MM-dd strings, this ordering matches date order.
     */
    private int checkStartDate(String today, String startday) {
    	int ret = 0;
    	Collator collator = Collator.getInstance(Locale.CHINA);
    	if ( collator.compare(today, startday) < 0 ) {
    		ret = -1;
    	} else if ( collator.compare(today, startday) > 0 ) {
    		ret = 1;
    	} else {
    		ret = 0;
    	}
    	return ret;
    }

    
	/**
	 * Builds the query from the user's token, the current time in milliseconds, the school id from
	 * the local database and the user id as the student id. The request runs on a new
	 * RequestServerThread, with this activity as the listener.
	 */
	private void doQueryStatus(String selectedDate) {
		String userToken = App.getUsersConfig().userToken;
		String timestamp = String.valueOf(System.currentTimeMillis());
		String schoolId = String.valueOf(DBModel.fetchSchool().schoolId);
		String studentId = String.valueOf(App.getUsersConfig().userId);
		String querytDate = selectedDate;

		RequestQueryDailyReport requestQueryDailyReport = new RequestQueryDailyReport(
				userToken, timestamp, schoolId, studentId, querytDate);
		new RequestServerThread(requestQueryDailyReport, null, this).start();
	}

    /**
     * Uses the same request path as doQueryStatus, but sends today's date zero-padded as
     * yyyy-MM-dd.
     */
    private void loadData() {
		Timestamp today = new Timestamp(System.currentTimeMillis());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

		String userToken = App.getUsersConfig().userToken;
		String timestamp = String.valueOf(System.currentTimeMillis());
		String schoolId = String.valueOf(DBModel.fetchSchool().schoolId);
		String studentId = String.valueOf(App.getUsersConfig().userId);
		String querytDate = sdf.format(today);

		RequestQueryDailyReport requestQueryDailyReport = new RequestQueryDailyReport(
				userToken, timestamp, schoolId, studentId, querytDate);
		new RequestServerThread(requestQueryDailyReport, null, this).start();
	} // loadData

	/**
	 * For each of the six fields, the report text is compared with the good, general and bad
	 * descriptions, and the first match picks the icon. Calling equals on getDesc() keeps a null
	 * field from throwing; a null field falls through to statusIconOk.
	 */
	private void updateStatus(StudentDailyReport report) {
		if (Status.good.getDesc().equals(report.temperature)) {
			iconTemperature.setImageResource(statusIconOk);
		} else if (Status.general.getDesc().equals(report.temperature)) {
			iconTemperature.setImageResource(statusIconGeneral);
		} else if (Status.bad.getDesc().equals(report.temperature)) {
			iconTemperature.setImageResource(statusIconBad);
		} else {
			iconTemperature.setImageResource(statusIconOk);
		}

		if (Status.good.getDesc().equals(report.eat)) {
			iconEat.setImageResource(statusIconOk);
		} else if (Status.general.getDesc().equals(report.eat)) {
			iconEat.setImageResource(statusIconGeneral);
		} else if (Status.bad.getDesc().equals(report.eat)) {
			iconEat.setImageResource(statusIconBad);
		} else {
			iconEat.setImageResource(statusIconOk);
		}

		if (Status.good.getDesc().equals(report.water)) {
			iconWater.setImageResource(statusIconOk);
		} else if (Status.general.getDesc().equals(report.water)) {
			iconWater.setImageResource(statusIconGeneral);
		} else if (Status.bad.getDesc().equals(report.water)) {
			iconWater.setImageResource(statusIconBad);
		} else {
			iconWater.setImageResource(statusIconOk);
		}

		if (Status.good.getDesc().equals(report.sleeping)) {
			iconSleeping.setImageResource(statusIconOk);
		} else if (Status.general.getDesc().equals(report.sleeping)) {
			iconSleeping.setImageResource(statusIconGeneral);
		} else if (Status.bad.getDesc().equals(report.sleeping)) {
			iconSleeping.setImageResource(statusIconBad);
		} else {
			iconSleeping.setImageResource(statusIconOk);
		}

		if (Status.good.getDesc().equals(report.urinate)) {
			iconUrinate.setImageResource(statusIconOk);
		} else if (Status.general.getDesc().equals(report.urinate)) {
			iconUrinate.setImageResource(statusIconGeneral);
		} else if (Status.bad.getDesc().equals(report.urinate)) {
			iconUrinate.setImageResource(statusIconBad);
		} else {
			iconUrinate.setImageResource(statusIconOk);
		}
		
		if (Status.good.getDesc().equals(report.emotion)) {
			iconEmotion.setImageResource(statusIconOk);
		} else if (Status.general.getDesc().equals(report.emotion)) {
			iconEmotion.setImageResource(statusIconGeneral);
		} else if (Status.bad.getDesc().equals(report.emotion)) {
			iconEmotion.setImageResource(statusIconBad);
		} else {
			iconEmotion.setImageResource(statusIconOk);
		}

		// Replaces the placeholder with the report's own comment text.
		content.setText(report.content);
	}

	@Override
	public void onRequestResult(RequestBase requestResp) {
		// Hands the response to requestResultHandler, so the views are only touched on the thread
		// that owns that handler.
		Message msg = requestResultHandler.obtainMessage();
		msg.obj = requestResp;
		requestResultHandler.sendMessage(msg);
	}


	// Handles server responses on the UI thread.
   private Handler requestResultHandler = new Handler() {
   	@Override
		public void handleMessage(Message msg) {
   		super.handleMessage(msg);
   		if (msg.obj != null) {
   			RequestBase result = (RequestBase)msg.obj;
   			if (result != null
   					&& result.getRequestName().equals(
   							RequestQueryDailyReport.class.getSimpleName())) {
   				// Responses with any other name or a nonzero responseCode are ignored. Only the
   				// first report in data is shown. An empty or null list resets the text to
   				// NO_COMMENT but keeps the icons from the previous report.
   				if (result.responseCode == 0) {
   					RequestQueryDailyReport requestQueryDailyReport = (RequestQueryDailyReport)result;
   					ArrayList<StudentDailyReport> reportList = requestQueryDailyReport.data;
   					if (reportList != null && reportList.size() >  0) {
   						StudentDailyReport report = requestQueryDailyReport.data.get(0);
   						updateStatus(report);
   					} else {
   						content.setText(NO_COMMENT);
   					}
   				}
   			}
   		}
   	}
   };

	@Override
	public void onPause() {
		// MobclickAgent session tracking is paired across onPause and onResume.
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
		// Removes the entry that onCreate pushed.
		ActivityStack.pop(this);
		super.onDestroy();
	}

} // class StudentTrendTodayActivity
