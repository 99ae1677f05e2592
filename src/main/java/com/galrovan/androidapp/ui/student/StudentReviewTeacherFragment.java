/*
 * Shows a student a form for reviewing one teacher: six rating groups, each with good, general and
 * bad choices, plus a free-text reply, prefilled when the teacher already has a review. The
 * hosting StudentReviewTeacherActivity must set teacherReviewInfo and positionType before the view
 * is built, because initView reads both; the left and right arrows call back into that activity.
 * Saving starts at onSaveReview, which refuses if a review was loaded and otherwise asks for
 * confirmation, then sends a RequestPubTeacherReview on a RequestServerThread. The thread reports
 * back through onRequestResult, which passes the result to a Handler that shows the outcome toast.
 */
package com.galrovan.androidapp.ui.student;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.mobclick.android.MobclickAgent;
import com.galrovan.androidapp.R;
import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.business.serveragent.RequestListener;
import com.galrovan.androidapp.business.serveragent.RequestServerThread;
import com.galrovan.androidapp.business.serveragent.datas.RequestBase;
import com.galrovan.androidapp.business.serveragent.datas.RequestPubTeacherReview;
import com.galrovan.androidapp.business.userdata.TeacherReviewInfo;
import com.galrovan.androidapp.database.DBModel;
import com.galrovan.androidapp.network.NetUtil;
import com.galrovan.androidapp.ui.comm.ImageLoaderFragment;

public class StudentReviewTeacherFragment extends ImageLoaderFragment implements RequestListener {

	/**
	 * Set in onAttach and used for the arrow callbacks, the confirmation dialog and the analytics
	 * hooks, so it is null before the fragment is attached.
	 */
	private StudentReviewTeacherActivity context;
	
	/**
	 * Must be assigned before onCreateView; initView dereferences it with no null check.
	 */
	public TeacherReviewInfo teacherReviewInfo;
	
	// 0: hide left button  1: hide right button  other: show both
	public int positionType;
	
	private ImageButton btnLeft;
	private ImageButton btnRight;
	
	private RadioGroup radioGroupWearing;
	private RadioGroup radioGroupAttitude;
	private RadioGroup radioGroupCareBaby;
	private RadioGroup radioGroupStudy;
	private RadioGroup radioGroupLife;
	private RadioGroup radioGroupCommunication;
	
	private RadioButton btnWearingGood;
	private RadioButton btnWearingGeneral;
	private RadioButton btnWearingBad;
	private RadioButton btnAttitudeGood;
	private RadioButton btnAttitudeGeneral;
	private RadioButton btnAttitudeBad;
	private RadioButton btnCareBadyGood;
	private RadioButton btnCareBadyGeneral;
	private RadioButton btnCareBadyBad;
	private RadioButton btnStudyGood;
	private RadioButton btnStudyGeneral;
	private RadioButton btnStudyBad;
	private RadioButton btnLifeGood;
	private RadioButton btnLifeGeneral;
	private RadioButton btnLifeBad;
	private RadioButton btnCommunicationGood;
	private RadioButton btnCommunicationGeneral;
	private RadioButton btnCommunicationBad;
	private EditText editReply;
	
	/**
	 * True when the loaded teacher data already carries a review; onSaveReview reads it to block a
	 * second submission.
	 */
	private boolean isReview = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflating with a null root means the container's layout parameters are not applied to
		// the layout's root view.
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.student_review_teacher_fragment, null);
		initView(view);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Attaching this fragment to any other activity type throws ClassCastException here.
		context = (StudentReviewTeacherActivity) activity;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		if (!hidden) {
			// Runs a connectivity check each time the fragment becomes visible again; the returned
			// value is not used.
			NetUtil.isNetConnected(context);
		}
		super.onHiddenChanged(hidden);
	}

	@Override
	public void onPause() {
		// The analytics pause and resume calls are paired with the fragment's own lifecycle, each
		// made before the super call.
		MobclickAgent.onPause(context);
		super.onPause();
	}

	@Override
	public void onResume() {
		MobclickAgent.onResume(context);
		super.onResume();
	}
	
	private void initView(View view) {
		btnLeft = (ImageButton) view.findViewById(R.id.btnLeft);
		btnRight = (ImageButton) view.findViewById(R.id.btnRight);
		// For 0 or 1 only one button is changed, and the other keeps the visibility set in the
		// layout; any other value explicitly shows both.
		if (positionType==0) {
			btnLeft.setVisibility(View.INVISIBLE);
		}else if(positionType==1){
			btnRight.setVisibility(View.INVISIBLE);
		}else{
			btnLeft.setVisibility(View.VISIBLE);
			btnRight.setVisibility(View.VISIBLE);
		}
		
		btnLeft.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Paging is delegated to the activity, which decides which teacher comes next.
				context.onLeft();
			}
		});
		
		btnRight.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				context.onRight();
			}
		});
		
		ImageView headIcon = (ImageView) view.findViewById(R.id.headIcon);
		// A remote image is loaded only for server upload paths, e.g. an icon of
		// /uploadfiles/a.jpg loads from the server URL plus that path; for other paths or a null
		// icon the layout's default image stays.
		if (teacherReviewInfo.icon!=null&&teacherReviewInfo.icon.startsWith("/uploadfiles/")) {
			imageLoader.displayImage(App.getServerUrl() + teacherReviewInfo.icon, headIcon, options);
			headIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
		}
		
		TextView teacherName = (TextView) view.findViewById(R.id.teacherName);
		// Concatenating with an empty string turns a null name into the text null instead of
		// throwing.
		teacherName.setText(""+teacherReviewInfo.teacherName);
		
		radioGroupWearing = (RadioGroup) view.findViewById(R.id.radioGroupWearing);
		radioGroupAttitude = (RadioGroup) view.findViewById(R.id.radioGroupAttitude);
		radioGroupCareBaby = (RadioGroup) view.findViewById(R.id.radioGroupCareBaby);
		radioGroupStudy = (RadioGroup) view.findViewById(R.id.radioGroupStudy);
		radioGroupLife = (RadioGroup) view.findViewById(R.id.radioGroupLife);
		radioGroupCommunication = (RadioGroup) view.findViewById(R.id.radioGroupCommunication);
		
		btnWearingGood = (RadioButton) view.findViewById(R.id.btnWearingGood);
		btnWearingGeneral = (RadioButton) view.findViewById(R.id.btnWearingGeneral);
		btnWearingBad = (RadioButton) view.findViewById(R.id.btnWearingBad);
		btnAttitudeGood = (RadioButton) view.findViewById(R.id.btnAttitudeGood);
		btnAttitudeGeneral = (RadioButton) view.findViewById(R.id.btnAttitudeGeneral);
		btnAttitudeBad = (RadioButton) view.findViewById(R.id.btnAttitudeBad);
		btnCareBadyGood = (RadioButton) view.findViewById(R.id.btnCareBadyGood);
		btnCareBadyGeneral = (RadioButton) view.findViewById(R.id.btnCareBadyGeneral);
		btnCareBadyBad = (RadioButton) view.findViewById(R.id.btnCareBadyBad);
		btnStudyGood = (RadioButton) view.findViewById(R.id.btnStudyGood);
		btnStudyGeneral = (RadioButton) view.findViewById(R.id.btnStudyGeneral);
		btnStudyBad = (RadioButton) view.findViewById(R.id.btnStudyBad);
		btnLifeGood = (RadioButton) view.findViewById(R.id.btnLifeGood);
		btnLifeGeneral = (RadioButton) view.findViewById(R.id.btnLifeGeneral);
		btnLifeBad = (RadioButton) view.findViewById(R.id.btnLifeBad);
		btnCommunicationGood = (RadioButton) view.findViewById(R.id.btnCommunicationGood);
		btnCommunicationGeneral = (RadioButton) view.findViewById(R.id.btnCommunicationGeneral);
		btnCommunicationBad = (RadioButton) view.findViewById(R.id.btnCommunicationBad);
		
		editReply = (EditText) view.findViewById(R.id.editReply);
		
		// 初始化点评数据
		if (teacherReviewInfo.reviewInfo!=null) {
			isReview = true;
			// Each stored grade goes through Integer.valueOf and then the matching setter, which
			// checks one radio button per group.
			setReviewWeaing(Integer.valueOf(teacherReviewInfo.reviewInfo.wearing));
			setReviewAttitude(Integer.valueOf(teacherReviewInfo.reviewInfo.attitude));
			setReviewCareBady(Integer.valueOf(teacherReviewInfo.reviewInfo.careBaby));
			setReviewStudy(Integer.valueOf(teacherReviewInfo.reviewInfo.study));
			setReviewLife(Integer.valueOf(teacherReviewInfo.reviewInfo.life));
			setReviewCommunication(Integer.valueOf(teacherReviewInfo.reviewInfo.communication));
			editReply.setText(teacherReviewInfo.reviewInfo.reviewContent);
		}else{
			isReview = false;
		}
	}
	
	// 设置评级
	private void setReviewWeaing(int value) {
		// Grades 1, 2 and 3 map to bad, general and good. Any other value checks nothing, so that
		// group shows no selection. The five setters below use the same mapping.
		switch (value) {
		case 1:
			btnWearingBad.setChecked(true);
			break;
		case 2:
			btnWearingGeneral.setChecked(true);
			break;
		case 3:
			btnWearingGood.setChecked(true);
			break;
		default:
			break;
		}
	}
	
	// 设置评级
	private void setReviewAttitude(int value) {
		switch (value) {
		case 1:
			btnAttitudeBad.setChecked(true);
			break;
		case 2:
			btnAttitudeGeneral.setChecked(true);
			break;
		case 3:
			btnAttitudeGood.setChecked(true);
			break;
		default:
			break;
		}
	}
	
	// 设置评级
	private void setReviewCareBady(int value) {
		switch (value) {
		case 1:
			btnCareBadyBad.setChecked(true);
			break;
		case 2:
			btnCareBadyGeneral.setChecked(true);
			break;
		case 3:
			btnCareBadyGood.setChecked(true);
			break;
		default:
			break;
		}
	}
	
	// 设置评级
	private void setReviewStudy(int value) {
		switch (value) {
		case 1:
			btnStudyBad.setChecked(true);
			break;
		case 2:
			btnStudyGeneral.setChecked(true);
			break;
		case 3:
			btnStudyGood.setChecked(true);
			break;
		default:
			break;
		}
	}
	
	// 设置评级
	private void setReviewLife(int value) {
		switch (value) {
		case 1:
			btnLifeBad.setChecked(true);
			break;
		case 2:
			btnLifeGeneral.setChecked(true);
			break;
		case 3:
			btnLifeGood.setChecked(true);
			break;
		default:
			break;
		}
	}
	
	// 设置评级
	private void setReviewCommunication(int value) {
		switch (value) {
		case 1:
			btnCommunicationBad.setChecked(true);
			break;
		case 2:
			btnCommunicationGeneral.setChecked(true);
			break;
		case 3:
			btnCommunicationGood.setChecked(true);
			break;
		default:
			break;
		}
	}
	
	 /**
     * [获取点评status级别]<br/>
     */
	private String getReviewWearing(){
		// Starts at "3" so that a group with nothing checked is submitted as good.
		String result = "3";
    	// getCheckedRadioButtonId returns -1 when no button is checked, which falls to default and
    	// keeps "3". The five getters below follow the same scheme, the reverse of the setters' 1
    	// to 3 mapping.
    	switch (radioGroupWearing.getCheckedRadioButtonId()) {
		case R.id.btnWearingGood:
			result = "3";
			break;
			
		case R.id.btnWearingGeneral:
			result = "2";
			break;
			
		case R.id.btnWearingBad:
			result = "1";
			break;
		default:
			break;
		}
    	return result;
	}
	
	 /**
     * [获取点评status级别]<br/>
     */
	private String getReviewAttitude(){
		String result = "3";
    	switch (radioGroupAttitude.getCheckedRadioButtonId()) {
		case R.id.btnAttitudeGood:
			result = "3";
			break;
			
		case R.id.btnAttitudeGeneral:
			result = "2";
			break;
			
		case R.id.btnAttitudeBad:
			result = "1";
			break;
		default:
			break;
		}
    	return result;
	}
	
	 /**
     * [获取点评status级别]<br/>
     */
	private String getReviewCareBaby(){
		String result = "3";
    	switch (radioGroupCareBaby.getCheckedRadioButtonId()) {
		case R.id.btnCareBadyGood:
			result = "3";
			break;
			
		case R.id.btnCareBadyGeneral:
			result = "2";
			break;
			
		case R.id.btnCareBadyBad:
			result = "1";
			break;
		default:
			break;
		}
    	return result;
	}
	
	 /**
     * [获取点评status级别]<br/>
     */
	private String getReviewStudy(){
		String result = "3";
    	switch (radioGroupStudy.getCheckedRadioButtonId()) {
		case R.id.btnStudyGood:
			result = "3";
			break;
			
		case R.id.btnStudyGeneral:
			result = "2";
			break;
			
		case R.id.btnStudyBad:
			result = "1";
			break;
		default:
			break;
		}
    	return result;
	}
	
	 /**
     * [获取点评status级别]<br/>
     */
	private String getReviewLife(){
		String result = "3";
    	switch (radioGroupLife.getCheckedRadioButtonId()) {
		case R.id.btnLifeGood:
			result = "3";
			break;
			
		case R.id.btnLifeGeneral:
			result = "2";
			break;
			
		case R.id.btnLifeBad:
			result = "1";
			break;
		default:
			break;
		}
    	return result;
	}
	
	 /**
     * [获取点评status级别]<br/>
     */
	private String getReviewCommunication(){
		String result = "3";
    	switch (radioGroupCommunication.getCheckedRadioButtonId()) {
		case R.id.btnCommunicationGood:
			result = "3";
			break;
			
		case R.id.btnCommunicationGeneral:
			result = "2";
			break;
			
		case R.id.btnCommunicationBad:
			result = "1";
			break;
		default:
			break;
		}
    	return result;
	}
	
	// 保存点评
	public void onSaveReview() {

		// With this flag false, only the else branch runs.
		boolean test = false;
		if(test){
			showPromptMessage();
		}else{
			// A review loaded with the teacher data blocks resubmission and shows an
			// already-reviewed toast instead of the dialog.
			if (isReview) {
				App.showToast("已评价");
			}else{
				showPromptMessage();
			}
		}
		
	}
	
	/**
	 * 确认对话框
	 * */
	private void showPromptMessage() {
		// The dialog needs the attached activity as its context, so this must run while the
		// fragment is attached.
		AlertDialog.Builder comfirmDialog = new AlertDialog.Builder(context);
		comfirmDialog.setMessage("请确认点评已填写，是否提交评价？");
		comfirmDialog.setPositiveButton("是",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// All fields are read only when the user confirms, so the grades and text
						// reflect the form's state at that moment.
						String userToken = App.getUsersConfig().userToken;
						// The timestamp is the current time in milliseconds, sent as a decimal
						// string.
						String timestamp = "" + System.currentTimeMillis();
						// The school id is read from the local database each time a review is
						// submitted.
						String schoolId = "" + DBModel.fetchSchool().schoolId;
						String teacherId = "" + teacherReviewInfo.teacherId;
						String wearing = getReviewWearing();
						String attitude = getReviewAttitude();
						String careBaby = getReviewCareBaby();
						String study = getReviewStudy();
						String life = getReviewLife();
						String communication = getReviewCommunication();
						String reviewContent = editReply.getText().toString();
						// The request takes eleven strings in this fixed order: token, timestamp,
						// school, teacher, the six grades, then the reply text.
						RequestPubTeacherReview request = new RequestPubTeacherReview(
								userToken, timestamp, schoolId, teacherId, wearing, attitude, careBaby, study, life, communication, reviewContent);
						// The network call runs on its own thread; this fragment is passed as the
						// listener, and its onRequestResult receives the outcome.
						new RequestServerThread(request, null,
								StudentReviewTeacherFragment.this).start();
					}
				});
		comfirmDialog.setNegativeButton("否",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		// Not cancelable, so the back key or an outside tap cannot close it; only the yes and no
		// buttons do.
		comfirmDialog.setCancelable(false);
		comfirmDialog.show();
	}
	
	/**
	 * Created with the no-argument constructor when the fragment is constructed, so it is bound to
	 * the Looper of the thread that constructs the fragment, and the toasts are shown from there.
	 */
	private Handler requestResultHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.obj != null) {
				RequestBase result = (RequestBase) msg.obj;
				if (result != null) {
					// Only results whose request name equals RequestPubTeacherReview's simple
					// class name produce a toast; any other result is ignored.
					if (result.getRequestName().equals(
							RequestPubTeacherReview.class.getSimpleName())) {
						// A response code of 0 means success; any other code shows the server's
						// own responseMessage.
						if (result.responseCode == 0) {
							App.showToast("保存评价成功");
						} else {
							App.showToast(result.responseMessage);
						}
					}
				}
			}
		}
	};

	@Override
	public void onRequestResult(RequestBase result) {
		// Called from the request's worker path; posting through the handler moves the result onto
		// the handler's thread before any toast is shown.
		Message msg = requestResultHandler.obtainMessage();
		msg.obj = result;
		requestResultHandler.sendMessage(msg);
	}

}
