/*
 * STAND-IN for an unserved library (SlidingMenu). This is the project's own small implementation,
 * written for this app: it offers only the members the app calls, and is not the library's code.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A container with a menu ("behind") view under a content ("above") view. When the menu shows,
 * the content slides right and leaves the behind offset of it on screen; a tap on that strip or a
 * swipe to the left closes the menu again.
 */
public class SlidingMenu extends FrameLayout {

	/** Swiping starts only near the left edge of the content. */
	public static final int TOUCHMODE_MARGIN = 0;
	/** Swiping anywhere on the content opens the menu. */
	public static final int TOUCHMODE_FULLSCREEN = 1;
	/** The content never starts a swipe. */
	public static final int TOUCHMODE_NONE = 2;

	private static final int ANIMATION_MS = 200;

	private final FrameLayout behind;
	private final FrameLayout above;
	private boolean menuShowing = false;
	private int behindOffset = 0;
	private int shadowWidth = 0;
	private Drawable shadow;
	private float fadeDegree = 0f;
	private float behindScrollScale = 0f;
	private int touchModeAbove = TOUCHMODE_MARGIN;

	private final int touchSlop;
	private float downX, downY;
	private boolean dragging;

	public SlidingMenu(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		behind = new FrameLayout(context);
		above = new FrameLayout(context);
		above.setClickable(true);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		behind.setVisibility(View.INVISIBLE);
		setWillNotDraw(false);
	}

	/** The behind view's container; views in it can be found with findViewById. */
	public ViewGroup getBehindContainer() {
		return behind;
	}

	public void setMenu(View view) {
		behind.removeAllViews();
		behind.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setContent(View view) {
		above.removeAllViews();
		above.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setShadowWidthRes(int resId) {
		shadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		shadow = getResources().getDrawable(resId);
		invalidate();
	}

	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
		LayoutParams lp = (LayoutParams) behind.getLayoutParams();
		lp.rightMargin = behindOffset;
		behind.setLayoutParams(lp);
		if (menuShowing) {
			above.setTranslationX(openOffset());
		}
	}

	/** Kept for the caller; this stand-in does not darken the menu while it slides. */
	public void setFadeDegree(float degree) {
		fadeDegree = degree;
	}

	public void setTouchModeAbove(int mode) {
		touchModeAbove = mode;
	}

	/** Kept for the caller; the menu stays still here (a scale of 0). */
	public void setBehindScrollScale(float scale) {
		behindScrollScale = scale;
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	public void toggle() {
		if (menuShowing) {
			showContent();
		} else {
			showMenu();
		}
	}

	public void showMenu() {
		menuShowing = true;
		behind.setVisibility(View.VISIBLE);
		slideTo(openOffset());
	}

	public void showContent() {
		menuShowing = false;
		slideTo(0);
	}

	private int openOffset() {
		int width = getWidth();
		if (width <= 0) {
			width = getResources().getDisplayMetrics().widthPixels;
		}
		return Math.max(0, width - behindOffset);
	}

	private void slideTo(final float x) {
		above.animate().cancel();
		if (getWidth() <= 0 || getWindowToken() == null) {
			above.setTranslationX(x);
			afterSlide();
			return;
		}
		above.animate().translationX(x).setDuration(ANIMATION_MS).withEndAction(new Runnable() {
			@Override
			public void run() {
				afterSlide();
			}
		});
		invalidate();
	}

	private void afterSlide() {
		// The menu is hidden while closed, so touches on the content never fall through to it.
		behind.setVisibility(menuShowing ? View.VISIBLE : View.INVISIBLE);
		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (menuShowing) {
			above.animate().cancel();
			above.setTranslationX(openOffset());
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		float left = above.getTranslationX();
		if (shadow != null && shadowWidth > 0 && left > 0) {
			shadow.setBounds((int) left - shadowWidth, 0, (int) left, getHeight());
			shadow.draw(canvas);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			dragging = false;
			// A touch on the visible strip of the content closes the open menu.
			return menuShowing && downX >= above.getTranslationX();
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - downX;
			float dy = ev.getY() - downY;
			if (Math.abs(dx) > touchSlop && Math.abs(dx) > 2 * Math.abs(dy) && canSwipe(dx)) {
				dragging = true;
				return true;
			}
			return false;
		default:
			return false;
		}
	}

	private boolean canSwipe(float dx) {
		if (menuShowing) {
			return dx < 0;
		}
		if (dx <= 0 || touchModeAbove == TOUCHMODE_NONE) {
			return false;
		}
		if (touchModeAbove == TOUCHMODE_MARGIN) {
			return downX < 48 * getResources().getDisplayMetrics().density;
		}
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			return menuShowing;
		case MotionEvent.ACTION_UP:
			float dx = ev.getX() - downX;
			if (dragging) {
				if (dx > 0) {
					showMenu();
				} else {
					showContent();
				}
			} else if (menuShowing && Math.abs(dx) <= touchSlop) {
				showContent();
			}
			dragging = false;
			return true;
		case MotionEvent.ACTION_CANCEL:
			dragging = false;
			return true;
		default:
			return true;
		}
	}
}
