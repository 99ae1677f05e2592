/*
 * Shows a tabbed panel of news, activity and notice child fragments plus an About button inside
 * the GalroVanMain activity. onAttach keeps the host, onCreate builds the three child fragments
 * and reads button colours, and onCreateView inflates the layout and runs initView, which wires
 * one shared listener and opens the news tab. Each tab click goes through switchTo, which resets
 * the host's publish button, swaps the child fragment and recolours the buttons by index.
 */
package com.galrovan.androidapp.ui.student;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;

import com.galrovan.androidapp.R;
import com.galrovan.androidapp.ui.comm.ActionFragment;
import com.galrovan.androidapp.ui.comm.AboutActivity;
import com.galrovan.androidapp.ui.comm.NewsFragment;
import com.galrovan.androidapp.ui.comm.NoticeFragment;
import com.galrovan.androidapp.ui.main.GalroVanMain;

import java.lang.reflect.Field;

public class SchoolTrendFragment extends Fragment{

	NewsFragment 	newsFragment;		//校园新闻
	ActionFragment	actionFragment;		//班级活动
	NoticeFragment	noticeFragment;		//班级通告
	private Button btnNews;				//校园新闻
	private Button btnAction;			//班级活动
	private Button btnNotice;			//班级通告
	private Button btnAbout;			//关于我们	
	/**
	 * Values assigned are 0 for news, 1 for action and 2 for notice, matching the cases in
	 * updateBtnPanel.
	 */
	int pageIndex = 0;					//内容页索引标识
	/**
	 * Unfocused and focused background and text colours, read in onCreate; the focused text colour
	 * and the unfocused background share one resource.
	 */
	private int btnColor,btnColorFocus;
	private int btnTextColor,btnTextColorFocus;
	GalroVanMain context;
	
	/**
	 * About opens AboutActivity and leaves pageIndex and the shown tab unchanged; each tab button
	 * sets pageIndex and switches to its child fragment.
	 */
	private OnClickListener listener=new OnClickListener() {

		@Override
		public void onClick(View v) {
			switch(v.getId()){
			case R.id.student_btn_about:
				Intent intent = new Intent(context, AboutActivity.class);
				startActivity(intent);
				break;
			case R.id.student_btn_action:
				pageIndex = 1;
				switchTo(actionFragment, pageIndex);
				break;
			case R.id.student_btn_news:
				pageIndex = 0;
				switchTo(newsFragment,pageIndex);
				break;
			case R.id.student_btn_notice:
				pageIndex = 2;
				switchTo(noticeFragment,pageIndex);
				break;
			}
			
		}
	};
	
	/**
	 * Needs context from onAttach and the child fragments from onCreate, both of which run before
	 * onCreateView calls this.
	 */
	private void initView(View v) {
		context.setTitleText("校园动态");
		btnNews 	= (Button) v.findViewById(R.id.student_btn_news);
		btnAction 	= (Button) v.findViewById(R.id.student_btn_action);
		btnNotice 	= (Button) v.findViewById(R.id.student_btn_notice);
		btnAbout 	= (Button) v.findViewById(R.id.student_btn_about);
		
		btnNews.setOnClickListener(listener);
		btnAction.setOnClickListener(listener);
		btnNotice.setOnClickListener(listener);
		btnAbout.setOnClickListener(listener);
			
		pageIndex = 0;
		switchTo(newsFragment,pageIndex);
	}

	/**
	 * Uses the child fragment manager so tabs live in this fragment's TabFragmentContent
	 * container; replace removes whichever tab was shown, and the same fragment instances are
	 * reused on every switch.
	 */
	final void switchTo(Fragment fragment, int index){	
		context.resetPublishBtn();
		FragmentManager fm = getChildFragmentManager(); 
		FragmentTransaction ft = fm.beginTransaction(); 
		ft.replace(R.id.TabFragmentContent, fragment);
		ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN); 
		ft.commit();
		updateBtnPanel(index);
	}
	
	/**
	 * Highlights one button, with index 0 to 3 mapping to news, action, notice and about; any
	 * other index leaves colours unchanged.
	 */
	private void updateBtnPanel(int index){
		switch(index){
		case 0:
			btnNews.setBackgroundColor(btnColorFocus);
			btnNews.setTextColor(btnTextColorFocus);
			
			btnAction.setBackgroundColor(btnColor);
			btnAction.setTextColor(btnTextColor);
			btnNotice.setBackgroundColor(btnColor);
			btnNotice.setTextColor(btnTextColor);			
			btnAbout.setBackgroundColor(btnColor);
			btnAbout.setTextColor(btnTextColor);
			break;
		case 1:
			btnNews.setBackgroundColor(btnColor);
			btnNews.setTextColor(btnTextColor);
			
			btnAction.setBackgroundColor(btnColorFocus);
			btnAction.setTextColor(btnTextColorFocus);
			btnNotice.setBackgroundColor(btnColor);
			btnNotice.setTextColor(btnTextColor);			
			btnAbout.setBackgroundColor(btnColor);
			btnAbout.setTextColor(btnTextColor);
			break;
		case 2:
			btnNews.setBackgroundColor(btnColor);
			btnNews.setTextColor(btnTextColor);
			
			btnAction.setBackgroundColor(btnColor);
			btnAction.setTextColor(btnTextColor);
			btnNotice.setBackgroundColor(btnColorFocus);
			btnNotice.setTextColor(btnTextColorFocus);			
			btnAbout.setBackgroundColor(btnColor);
			btnAbout.setTextColor(btnTextColor);
			break;
		case 3:
			btnNews.setBackgroundColor(btnColor);
			btnNews.setTextColor(btnTextColor);
			
			btnAction.setBackgroundColor(btnColor);
			btnAction.setTextColor(btnTextColor);
			btnNotice.setBackgroundColor(btnColor);
			btnNotice.setTextColor(btnTextColor);			
			btnAbout.setBackgroundColor(btnColorFocus);
			btnAbout.setTextColor(btnTextColorFocus);
			break;
		}
	}
	
	@Override  
	public void onAttach(Activity activity) {  
		super.onAttach(activity);
		// The host activity must be GalroVanMain, otherwise this cast throws ClassCastException.
		context = (GalroVanMain) activity;
		try {  
			// Sets the support Fragment's private mChildFragmentManager to null on each attach, so
			// the child manager is not carried over from an earlier attachment; a missing or
			// inaccessible field only prints a stack trace.
			Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");  
			childFragmentManager.setAccessible(true);  
			childFragmentManager.set(this, null);  

		} catch (NoSuchFieldException e) {  
			e.printStackTrace();  
		} catch (IllegalAccessException e) {  
			e.printStackTrace();  
		}
		
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		newsFragment = new NewsFragment();
		actionFragment = new ActionFragment();
		noticeFragment = new NoticeFragment();
		// getActivity() is usable here because onAttach has already run.
		btnTextColor = getActivity().getResources().getColor(R.color.title_background);
		btnTextColorFocus = getActivity().getResources().getColor(R.color.wihte);  
		btnColorFocus = getActivity().getResources().getColor(R.color.topic_content_color);
		btnColor = getActivity().getResources().getColor(R.color.wihte);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with a null parent, so container does not supply layout parameters for the root
		// view.
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_school_trend, null);
		initView(view);
		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}
}
