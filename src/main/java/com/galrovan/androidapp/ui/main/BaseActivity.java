/*
 * Base activity that puts a MenuFragment in a sliding menu behind the content and replaces the
 * action bar with a custom title bar. The title bar's action button toggles the menu. onCreate
 * must run before the setters, since it looks up the title text view and the publish-button slot
 * they write to. reCreateMenu later swaps in a fresh MenuFragment.
 */
package com.galrovan.androidapp.ui.main;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.galrovan.androidapp.R;
import com.galrovan.androidapp.ui.main.fragments.MenuFragment;

public class BaseActivity extends SlidingFragmentActivity {

	protected MenuFragment mFrag;
	private TextView titleText;

	private ViewGroup btnPublishInfoLayout;

	/**
	 * titleRes is not used.
	 */
	public BaseActivity(int titleRes) {

	}

	public @Override void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setBehindContentView(R.layout.frame_menu);
		// On a fresh start the menu fragment is added. After a restore the fragment manager has
		// already brought it back, so it is looked up instead of being added a second time.
		if (savedInstanceState == null) {
			FragmentTransaction t = this.getSupportFragmentManager()
					.beginTransaction();
			mFrag = new MenuFragment();
			t.replace(R.id.menu, mFrag);
			t.commit();
		} else {
			mFrag = (MenuFragment) this.getSupportFragmentManager()
					.findFragmentById(R.id.menu);
		}

		// customize the SlidingMenu
		SlidingMenu sm = getSlidingMenu();
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setFadeDegree(0.35f);
		sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		sm.setBehindScrollScale(0f);

		ActionBar actionBar = this.getSupportActionBar();

		actionBar.setDisplayShowCustomEnabled(true);

		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);

		View actionBarView = LayoutInflater.from(this).inflate(
				R.layout.title_bar, null);

		actionBar.setCustomView(actionBarView);

		ImageButton btnAction = (ImageButton) actionBarView
				.findViewById(R.id.btnAction);
		btnAction.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				toggle();
			}
		});

		titleText = (TextView) actionBarView.findViewById(R.id.titleText);
		
		btnPublishInfoLayout = (ViewGroup) actionBarView
				.findViewById(R.id.btnPublishInfoLayout);
	}

	public void setTitleText(String ttileText) {
		this.titleText.setText(ttileText);
	}

	/**
	 * Keeps at most one view in the slot: any earlier button is removed first.
	 */
	public void setPublishBtn(View button) {
		btnPublishInfoLayout.removeAllViews();
		btnPublishInfoLayout.addView(button);
	}

	public void resetPublishBtn() {
		btnPublishInfoLayout.removeAllViews();
	}

	public void reCreateMenu() {
		FragmentTransaction t = this.getSupportFragmentManager()
				.beginTransaction();
		mFrag = new MenuFragment();
		t.replace(R.id.menu, mFrag);
		// commitAllowingStateLoss lets the swap go through even after the activity state has been
		// saved, at the cost that the change may be lost if the activity is later restored.
		t.commitAllowingStateLoss();
	}
}
