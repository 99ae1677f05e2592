/*
 * Hosts four child tab fragments in R.id.tabContent and a row of four buttons that switch between
 * them. onCreate adds all four in one transaction with every tab but the first hidden, and records
 * the visible one in current. switchTo then only hides current and shows the target, so each tab
 * instance is created once and reused. updateBtnPanel gives the focused button the focus colours
 * and the others the plain ones. onAttach runs before onCreateView in the fragment lifecycle, so
 * context is set when the title and About button use it.
 */
package com.galrovan.androidapp.ui.teacher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.galrovan.androidapp.R;
import com.galrovan.androidapp.ui.comm.AboutActivity;
import com.galrovan.androidapp.ui.comm.ActionFragment;
import com.galrovan.androidapp.ui.comm.AllFragment;
import com.galrovan.androidapp.ui.comm.NewsFragment;
import com.galrovan.androidapp.ui.comm.NoticeFragment;
import com.galrovan.androidapp.ui.main.GalroVanMain;

/**
 * 校园信息：全部、新闻、活动、通告四个标签和"关于"按钮。标签页只加入一次，之后用 hide/show 切换，
 * 因为新闻、活动、通告列表在 onHiddenChanged(false) 时才加载；"全部"在创建视图时自己加载。
 */
public class SchoolInfoFragment extends Fragment {

	/**
	 * Button ids in tab order: index i here, in buttons and in tabs refers to the same tab, so all
	 * three must keep the same order.
	 */
	private static final int[] TAB_BUTTONS = { R.id.btnAll, R.id.btnNews, R.id.btnActivity, R.id.btnNotice };

	private GalroVanMain context;
	private Fragment[] tabs;
	private Button[] buttons = new Button[TAB_BUTTONS.length];
	/**
	 * The tab now shown; switchTo compares against it to skip the transaction when the tapped tab
	 * is already visible.
	 */
	private Fragment current;
	private int btnColor, btnColorFocus;
	private int btnTextColor, btnTextColorFocus;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a GalroVanMain; any other activity makes this cast throw
		// ClassCastException.
		context = (GalroVanMain) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tabs = new Fragment[] { new AllFragment(), new NewsFragment(), new ActionFragment(), new NoticeFragment() };
		FragmentTransaction t = getChildFragmentManager().beginTransaction();
		for (int i = 0; i < tabs.length; i++) {
			t.add(R.id.tabContent, tabs[i]);
			// After the commit only index 0 (AllFragment) is visible.
			if (i > 0) {
				t.hide(tabs[i]);
			}
		}
		t.commit();
		current = tabs[0];

		btnTextColor = getResources().getColor(R.color.title_background);
		btnTextColorFocus = getResources().getColor(R.color.white);
		btnColorFocus = getResources().getColor(R.color.topic_content_color);
		btnColor = getResources().getColor(R.color.white);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.school_info_fragment, null);
		// Added last and shown first: its view is made after GalroVanMain's first switchTo, so
		// the title and title-bar button set by the hidden screens are put right here.
		context.setTitleText("校园信息");
		context.resetPublishBtn();

		View.OnClickListener listener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				for (int i = 0; i < TAB_BUTTONS.length; i++) {
					if (v.getId() == TAB_BUTTONS[i]) {
						switchTo(i);
					}
				}
			}
		};
		for (int i = 0; i < TAB_BUTTONS.length; i++) {
			buttons[i] = (Button) view.findViewById(TAB_BUTTONS[i]);
			buttons[i].setOnClickListener(listener);
		}
		// The buttons start with tab 0 focused, matching current as set in onCreate.
		updateBtnPanel(0);

		view.findViewById(R.id.btnAbout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(context, AboutActivity.class));
			}
		});
		return view;
	}

	private void switchTo(int index) {
		Fragment to = tabs[index];
		if (current != to) {
			// Hide and show go in one transaction, so the old and new tab swap together.
			getChildFragmentManager().beginTransaction().hide(current).show(to).commit();
			current = to;
		}
		// Recolours even when the tab did not change, so tapping the focused tab again does no
		// harm.
		updateBtnPanel(index);
	}

	private void updateBtnPanel(int focus) {
		for (int i = 0; i < buttons.length; i++) {
			// Example: focus 2 gives the third button the topic_content_color background and white
			// text; the other three get a white background and title_background text.
			buttons[i].setBackgroundColor(i == focus ? btnColorFocus : btnColor);
			buttons[i].setTextColor(i == focus ? btnTextColorFocus : btnTextColor);
		}
	}
}
