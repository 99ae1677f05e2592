/*
 * STAND-IN for an unserved library (SlidingMenu). This is the project's own small implementation,
 * written for this app: it offers only the members the app calls, and is not the library's code.
 */
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * An ActionBarSherlock fragment activity whose window content is a {@link SlidingMenu}: the
 * behind (menu) view comes from setBehindContentView, the above (content) view from
 * setContentView. Both live in the window as soon as either is set, so fragments can be put
 * into containers of either view.
 */
public class SlidingFragmentActivity extends SherlockFragmentActivity {

	private SlidingMenu slidingMenu;
	private boolean menuInstalled = false;

	public SlidingFragmentActivity() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		slidingMenu = new SlidingMenu(this);
	}

	private void installMenu() {
		if (!menuInstalled) {
			menuInstalled = true;
			super.setContentView(slidingMenu);
		}
	}

	public void setBehindContentView(int layoutResID) {
		setBehindContentView(LayoutInflater.from(this).inflate(layoutResID,
				slidingMenu.getBehindContainer(), false));
	}

	public void setBehindContentView(View view) {
		slidingMenu.setMenu(view);
		installMenu();
	}

	public SlidingMenu getSlidingMenu() {
		return slidingMenu;
	}

	/** Shows the menu when the content shows, and the content when the menu shows. */
	public void toggle() {
		slidingMenu.toggle();
	}

	@Override
	public void setContentView(int layoutResID) {
		setContentView(LayoutInflater.from(this).inflate(layoutResID, slidingMenu, false));
	}

	@Override
	public void setContentView(View view) {
		slidingMenu.setContent(view);
		installMenu();
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		setContentView(view);
	}

	/** Also looks in the behind view, even before it is attached to the window. */
	@Override
	public View findViewById(int id) {
		View v = super.findViewById(id);
		if (v == null && slidingMenu != null) {
			v = slidingMenu.findViewById(id);
		}
		return v;
	}
}
