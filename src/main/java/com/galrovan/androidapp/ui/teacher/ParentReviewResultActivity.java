/*
 * Shows, for one teacher and one month, how many parent reviews rated the teacher good, general or
 * bad in six areas. onCreate needs a teacher id extra and then calls initView, which binds the
 * views, sets the chosen month to the current one and calls loadData. loadData starts a
 * RequestServerThread with this activity as listener. onRequestResult posts the result to
 * requestResultHandler, which passes the first summary to updateView. Picking a month in the
 * dialog goes through onDateSet, which changes curYear/curMonth and reloads; the review-list
 * button passes that same month on.
 */
package com.galrovan.androidapp.ui.teacher;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.galrovan.androidapp.R;
import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.business.serveragent.RequestListener;
import com.galrovan.androidapp.business.serveragent.RequestServerThread;
import com.galrovan.androidapp.business.serveragent.datas.RequestBase;
import com.galrovan.androidapp.business.serveragent.datas.RequestQueryTeacherReviewSmmary;
import com.galrovan.androidapp.business.userdata.TeacherReviewSmmary;
import com.galrovan.androidapp.database.DBModel;
import com.galrovan.androidapp.ui.comm.ImageLoaderActivity;
import com.galrovan.androidapp.ui.view.dialog.CustomerDatePickerDialog;

import java.util.Calendar;

/**
 * 查看家长对老师的评价结果
 */
public class ParentReviewResultActivity extends ImageLoaderActivity  implements RequestListener,DatePickerDialog.OnDateSetListener{

	/**
	 * Intent extra holding the teacher id; without it onCreate shows a toast and finishes.
	 */
	public static final String KEY_TEACHER_ID = "KEY_TEACHER_ID";
	private TextView tvNumWearingGood,tvNumWearingGeneral,tvNumWearingBad,tvNumAttitudeGood,tvNumAttitudeGeneral,tvNumAttitudeBad;
	private TextView tvNumCareBabyGood,tvNumCareBabyGeneral,tvNumCareBabyBad,tvNumStudyGood,tvNumStudyGeneral,tvNumStudyBad;
	private TextView tvNumLifeGood,tvNumLifeGeneral,tvNumLifeBad,tvNumCommunicationGood,tvNumCommunicationGeneral,tvNumCommunicationBad;
	private String teacherId;
	private String teacherRealName="";
	private ImageView headIcon;
	private TextView teacherName;
	private TextView reviewCount;
	private TextView tvDate;
	/**
	 * todayYear/todayMonth are fixed when initView runs and set the latest month onDateSet
	 * accepts. curYear/curMonth are the chosen month, both 1-based, so March is stored as 3.
	 */
	private int todayYear,todayMonth,curYear,curMonth;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.parent_review_result_activity);
		teacherId = getIntent().getStringExtra(KEY_TEACHER_ID);
		// When the id is missing, initView is skipped, so no views are bound and no request is
		// sent.
		if(teacherId==null){
			App.showToast("老师ID不能为空");
			finish();
		}else
		initView();

	}

	private void initView(){
		ImageButton btnBack=(ImageButton)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
		Button btnShowParentReview=(Button)findViewById(R.id.btnShowParentReview);
		btnShowParentReview.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {

				Intent intent=new Intent(ParentReviewResultActivity.this, ShowParentReview.class);
				// Year and month go out as decimal strings, such as "2" for February, not
				// zero-padded.
				intent.putExtra("KEY_YEAR", curYear+"");
				intent.putExtra("KEY_MONTH", curMonth+"");
				intent.putExtra("KEY_TEACHERID", teacherId);
				// teacherRealName stays "" until a summary arrives, so tapping before the response
				// passes an empty name.
				intent.putExtra("KEY_TEACHER_NAME", teacherRealName);
				startActivity(intent);

			}
		});

		tvNumWearingGood=(TextView)findViewById(R.id.tvNumWearingGood);
		tvNumWearingGeneral=(TextView)findViewById(R.id.tvNumWearingGeneral);
		tvNumWearingBad=(TextView)findViewById(R.id.tvNumWearingBad);
		tvNumAttitudeGood=(TextView)findViewById(R.id.tvNumAttitudeGood);
		tvNumAttitudeGeneral=(TextView)findViewById(R.id.tvNumAttitudeGeneral);
		tvNumAttitudeBad=(TextView)findViewById(R.id.tvNumAttitudeBad);

		tvNumCareBabyGood=(TextView)findViewById(R.id.tvNumCareBabyGood);
		tvNumCareBabyGeneral=(TextView)findViewById(R.id.tvNumCareBabyGeneral);
		tvNumCareBabyBad=(TextView)findViewById(R.id.tvNumCareBabyBad);
		tvNumStudyGood=(TextView)findViewById(R.id.tvNumStudyGood);
		tvNumStudyGeneral=(TextView)findViewById(R.id.tvNumStudyGeneral);
		tvNumStudyBad=(TextView)findViewById(R.id.tvNumStudyBad);

		tvNumLifeGood=(TextView)findViewById(R.id.tvNumLifeGood);
		tvNumLifeGeneral=(TextView)findViewById(R.id.tvNumLifeGeneral);
		tvNumLifeBad=(TextView)findViewById(R.id.tvNumLifeBad);
		tvNumCommunicationGood=(TextView)findViewById(R.id.tvNumCommunicationGood);
		tvNumCommunicationGeneral=(TextView)findViewById(R.id.tvNumCommunicationGeneral);
		tvNumCommunicationBad=(TextView)findViewById(R.id.tvNumCommunicationBad);

		headIcon=(ImageView)findViewById(R.id.headIcon);
		teacherName=(TextView)findViewById(R.id.teacherName);
		reviewCount=(TextView)findViewById(R.id.reviewCount);

		tvDate=(TextView)findViewById(R.id.tvDate);
		Calendar cal = Calendar.getInstance();
		todayYear = cal.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so 1 is added to match the 1-based month used in requests
		// and labels.
		todayMonth = cal.get(Calendar.MONTH)+1;

		curYear = cal.get(Calendar.YEAR);
		curMonth = cal.get(Calendar.MONTH)+1;
		tvDate.setText(curYear+"年"+curMonth+"月");
		Button btnSelectMonth=(Button)findViewById(R.id.btnSelectMonth);
		btnSelectMonth.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				//选择月份
				Calendar cal = Calendar.getInstance();
				// The dialog always opens on today's date, not on the chosen month, and gets the
				// zero-based Calendar.MONTH that the picker expects.
				CustomerDatePickerDialog mDialog = new CustomerDatePickerDialog(ParentReviewResultActivity.this, ParentReviewResultActivity.this, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
				mDialog.show();
				// The search runs after show(), once the dialog has built its view tree.
				DatePicker dp = findDatePicker((ViewGroup) mDialog.getWindow().getDecorView());
				// When a picker is found, the child at index 2 of its first nested layout is
				// hidden. This relies on the platform's internal DatePicker layout and would throw
				// if that nesting differed.
				if (dp != null){
					((ViewGroup)((ViewGroup)dp.getChildAt(0)).getChildAt(0)).getChildAt(2).setVisibility(View.GONE);
				}
			}
		});
		// The first request uses the current month set just above.
		loadData();
	}

	private void loadData(){
		//请求服务器家长对教师评价结果概要
		String userToken = App.getUsersConfig().userToken;
		// Millisecond time, turned into a string, is sent with each request.
		String timestamp = ""+System.currentTimeMillis();
		String schoolId=""+DBModel.fetchSchool().schoolId;
		String teacherId = this.teacherId;
		String year=""+curYear;
		String month=""+curMonth;
		RequestQueryTeacherReviewSmmary requestQueryTeacherReviewSmmary = new RequestQueryTeacherReviewSmmary(userToken, timestamp,schoolId,teacherId,year,month);
		// This activity is the listener, so the response comes back through onRequestResult.
		new RequestServerThread(requestQueryTeacherReviewSmmary, null, this).start();
	}


	private void updateView(TeacherReviewSmmary teacherReviewSmmary){

		String headUrl = "";
		String icon = teacherReviewSmmary.icon;
		// Only icons under this path are loaded, prefixed with the server URL, so
		// "/uploadfiles/a.png" becomes App.getServerUrl() + "/uploadfiles/a.png". Otherwise
		// headIcon keeps its current image.
		if(icon!=null && icon.startsWith("/uploadfiles/")){
			headUrl = App.getServerUrl() + icon;
			imageLoader.displayImage(headUrl, headIcon, options);
		}

		// Stored so the review-list button can pass the name on.
		teacherRealName=teacherReviewSmmary.realName;
		teacherName.setText(teacherReviewSmmary.realName);

		reviewCount.setText("(参评人数 "+teacherReviewSmmary.reviewcount+" 人)");

		tvNumWearingGood.setText(teacherReviewSmmary.wearing_goodtimes);
		tvNumWearingGeneral.setText(teacherReviewSmmary.wearing_middletimes);
		tvNumWearingBad.setText(teacherReviewSmmary.wearing_badtimes);

		tvNumAttitudeGood.setText(teacherReviewSmmary.attitude_goodtimes);
		tvNumAttitudeGeneral.setText(teacherReviewSmmary.attitude_middletimes);
		tvNumAttitudeBad.setText(teacherReviewSmmary.attitude_badtimes);

		tvNumCareBabyGood.setText(teacherReviewSmmary.careBaby_goodtimes);
		tvNumCareBabyGeneral.setText(teacherReviewSmmary.careBaby_middletimes);
		tvNumCareBabyBad.setText(teacherReviewSmmary.careBaby_badtimes);

		tvNumStudyGood.setText(teacherReviewSmmary.study_goodtimes);
		tvNumStudyGeneral.setText(teacherReviewSmmary.study_middletimes);
		tvNumStudyBad.setText(teacherReviewSmmary.study_badtimes);

		tvNumLifeGood.setText(teacherReviewSmmary.life_goodtimes);
		tvNumLifeGeneral.setText(teacherReviewSmmary.life_middletimes);
		tvNumLifeBad.setText(teacherReviewSmmary.life_badtimes);

		tvNumCommunicationGood.setText(teacherReviewSmmary.communication_goodtimes);
		tvNumCommunicationGeneral.setText(teacherReviewSmmary.communication_middletimes);
		tvNumCommunicationBad.setText(teacherReviewSmmary.communication_badtimes);

	}
	/**
	 * Built while the activity is constructed, so the handler is bound to that thread's looper and
	 * handleMessage updates views there.
	 */
	private Handler requestResultHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.obj!=null){
				RequestBase result = (RequestBase)msg.obj;
				if(result!=null){
					// Responses are matched by the request's simple class name, and other request
					// types are ignored.
					if(result.getRequestName().equals(RequestQueryTeacherReviewSmmary.class.getSimpleName())){
						RequestQueryTeacherReviewSmmary requestQueryTeacherReviewSmmary = (RequestQueryTeacherReviewSmmary)result;
						// Only the first summary is shown; a null or empty list leaves the earlier
						// values on screen.
						if(requestQueryTeacherReviewSmmary.data!=null && requestQueryTeacherReviewSmmary.data.size()>0){
							TeacherReviewSmmary teacherReviewSmmary = requestQueryTeacherReviewSmmary.data.get(0);
							updateView(teacherReviewSmmary);
						}
					}
				}
			}

		}

	};
	/**
	 * Depth-first search of the view tree that returns the first DatePicker found, or null if
	 * there is none.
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
	//选择日期回调
	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear,int dayOfMonth) {
		// Rejects months after the current one. If todayMonth is 5 in todayYear, then monthOfYear
		// 5 gives 6 > 5 and a toast. Any month of an earlier year is accepted.
		if(year>todayYear){
			App.showToast("年超出范围");
		}else{
			if(todayYear==year && (monthOfYear+1)>todayMonth){
				App.showToast("月超出范围");
			}else{
				// Only accepted dates change the chosen month, the label and the data; rejected
				// ones leave all three as they were.
				curYear = year;
				curMonth = monthOfYear +1;
				tvDate.setText(curYear+"年"+curMonth+"月");
				loadData();
			}
		}
	}
	@Override
	public void onRequestResult(RequestBase result) {
		// Wraps the result in a message so handleMessage processes it on the handler's thread.
		Message msg = requestResultHandler.obtainMessage();
		msg.obj = result;
		requestResultHandler.sendMessage(msg);
	}

}
