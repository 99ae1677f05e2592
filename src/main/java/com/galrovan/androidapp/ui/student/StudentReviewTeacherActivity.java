/*
 * Shows the current month's teacher reviews, one pager page per teacher. onCreate builds the views
 * and sends the month query on a request thread. The reply comes back through onRequestResult and
 * requestResultHandler, which append the teachers to teacherReviewInfos. updateView then sets the
 * reviewed banner, and initPage builds a new SubPagerAdapter from that list. The save button calls
 * onSaveReview on the page currently shown.
 */
package com.galrovan.androidapp.ui.student;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.galrovan.androidapp.R;
import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.business.serveragent.RequestListener;
import com.galrovan.androidapp.business.serveragent.RequestServerThread;
import com.galrovan.androidapp.business.serveragent.datas.RequestBase;
import com.galrovan.androidapp.business.serveragent.datas.RequestQueryTeacherReview;
import com.galrovan.androidapp.business.userdata.TeacherReviewInfo;
import com.galrovan.androidapp.database.DBModel;

import java.util.ArrayList;
import java.util.Calendar;

public class StudentReviewTeacherActivity extends FragmentActivity implements RequestListener{
	private Button btnLogout;
	private TextView tvReviewed;
	private ViewPager mTabPager;
	private ArrayList<TeacherReviewInfo> teacherReviewInfos = new ArrayList<TeacherReviewInfo>();

	private SubPagerAdapter pageAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.student_review_teacher_activity);
		initView();
	}
	private void initView(){
		ImageButton btnBack = (ImageButton)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tvReviewed = (TextView)findViewById(R.id.tvReviewed);
		btnLogout = (Button)findViewById(R.id.btnLogout);
		btnLogout.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// pageAdapter stays null until the first successful reply, so taps before then do
				// nothing. getItem returns the stored fragment, not a new one.
				if(pageAdapter!=null){
					int selected = mTabPager.getCurrentItem();
					pageAdapter.getItem(selected).onSaveReview();
				}
			}
		});
		mTabPager = (ViewPager)findViewById(R.id.tabPager);
		loadData();
	}
	
	private void loadData() {
		Calendar cal = Calendar.getInstance();
		int todayYear = cal.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so January (0) is sent as "1"; year and month go out as
		// unpadded decimal strings.
		int todayMonth = cal.get(Calendar.MONTH)+1;
		String userToken = App.getUsersConfig().userToken;
		String timestamp = ""+System.currentTimeMillis();
		String schoolId = ""+DBModel.fetchSchool().schoolId;
		String year= todayYear+"";
		String month= todayMonth+"";
		RequestQueryTeacherReview requestQueryTeacherReview = new RequestQueryTeacherReview(userToken,timestamp,schoolId,year,month);
		// This activity is the listener; its onRequestResult posts the reply to
		// requestResultHandler.
		new RequestServerThread(requestQueryTeacherReview,null,this).start();
	}

	private void updateView() {
		// Starts true, so an empty list also counts as all reviewed: the banner is shown and the
		// save button hidden.
		boolean isAllReview = true;
		if(teacherReviewInfos.size()>0){
			for(TeacherReviewInfo info: teacherReviewInfos){
				// A null reviewInfo marks a teacher who has not yet been reviewed, which keeps the
				// save button visible.
				if(info.reviewInfo==null){
					isAllReview = false;
					break;
				}
			}
		}
		if(isAllReview){
			tvReviewed.setVisibility(View.VISIBLE);
			btnLogout.setVisibility(View.INVISIBLE);
		}
		initPage();
	}
	private void initPage(){
		mTabPager.setOnPageChangeListener(new MyOnPageChangeListener());
		// Each call builds a new adapter from teacherReviewInfos, so the pages reflect the list as
		// it is at that moment.
		pageAdapter = new SubPagerAdapter(getSupportFragmentManager());
		mTabPager.setAdapter(pageAdapter);
	}
	public void onLeft(){
	    int curPosition = mTabPager.getCurrentItem();
	    // ViewPager clamps the index to its page range, so on the first or last page this leaves
	    // the page unchanged.
	    mTabPager.setCurrentItem(curPosition-1);
	}
	public void onRight(){
		int curPosition = mTabPager.getCurrentItem();
	    mTabPager.setCurrentItem(curPosition+1);
	}
	public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener{
		@Override
		public void onPageScrollStateChanged(int state){}
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels){}
		@Override
		public void onPageSelected(int position){}
	}
	public class SubPagerAdapter extends FragmentPagerAdapter {
		private ArrayList<StudentReviewTeacherFragment> mFragments = new ArrayList<StudentReviewTeacherFragment>();
		public SubPagerAdapter(FragmentManager fm) {
			super(fm);
			for(int i=0;i<teacherReviewInfos.size();i++){
				TeacherReviewInfo info = teacherReviewInfos.get(i);
				
				StudentReviewTeacherFragment child = new StudentReviewTeacherFragment();
				child.teacherReviewInfo = info;
				// positionType 0 marks the first page, 1 the last and 2 any middle page. A single
				// teacher gets 0 because the first test wins; two teachers get 0 and 1.
				if(i==0){
					child.positionType = 0;
				}else if(i==teacherReviewInfos.size()-1){
					child.positionType = 1;
				}else{
					child.positionType = 2;
				}
				mFragments.add(child);
			}
		}	
		public ArrayList<StudentReviewTeacherFragment> getFragments() {
			return mFragments;
		}
		@Override
		public int getCount() {
			return mFragments.size();
		}
		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			super.setPrimaryItem(container, position, object);
		}
		@Override
		public StudentReviewTeacherFragment getItem(int position) {
			return mFragments.get(position);
		}
	}
	
	private Handler requestResultHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.obj != null){
				RequestBase result = (RequestBase)msg.obj;	
				if(result != null){
					if(result.getRequestName().equals(RequestQueryTeacherReview.class.getSimpleName())){									
						// Only code 0 updates the screen; on other codes the pager is left without
						// an adapter.
						if(result.responseCode == 0){
							RequestQueryTeacherReview requestQueryTeacherReview = (RequestQueryTeacherReview)result;
							if(requestQueryTeacherReview.data!=null &&requestQueryTeacherReview.data.size()>0){
								// Appended rather than replaced; with an empty or null list,
								// updateView still runs and treats everything as reviewed.
								teacherReviewInfos.addAll(requestQueryTeacherReview.data);
							}
							updateView();
						}
					}
				}
			}
		}
    };
	@Override
	public void onRequestResult(RequestBase result) {
		// Passes the reply to requestResultHandler so that updateView and the pager setup run on
		// that handler's thread.
		Message msg = requestResultHandler.obtainMessage();
		msg.obj = result;
		requestResultHandler.sendMessage(msg);
		
	}


}
