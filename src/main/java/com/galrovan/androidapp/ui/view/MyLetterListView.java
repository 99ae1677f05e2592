/*
 * Draws 27 index labels, "#" then A to Z, in equal vertical slices and turns touches into a
 * selected slice. dispatchTouchEvent maps the touch y to an index, and report passes it to the
 * listener only when it differs from choose, the highlighted index. Lifting or cancelling clears
 * choose and the grey background. onDraw reads choose and showBackground, so each change of either
 * is followed by invalidate.
 */
package com.galrovan.androidapp.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 字母索引条: "#" and "A" to "Z" drawn top to bottom. While a finger is down on it, each letter
 * it moves onto is reported once to the {@link OnTouchingLetterChangedListener}; the bar gets a
 * grey background meanwhile.
 */
public class MyLetterListView extends View {

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	private static final String[] LETTERS = { "#", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
			"L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	private OnTouchingLetterChangedListener listener;
	private final Paint paint = new Paint();
	/**
	 * -1 means no letter is highlighted.
	 */
	private int choose = -1;
	private boolean showBackground = false;

	public MyLetterListView(Context context) {
		super(context);
	}

	public MyLetterListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyLetterListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (showBackground) {
			canvas.drawColor(Color.parseColor("#40000000"));
		}
		int height = getHeight();
		int width = getWidth();
		if (height <= 0) {
			return;
		}
		// Example: a bar 540 px tall gives each letter a 20 px slice.
		float singleHeight = (float) height / LETTERS.length;
		float density = getResources().getDisplayMetrics().density;
		for (int i = 0; i < LETTERS.length; i++) {
			paint.reset();
			paint.setAntiAlias(true);
			// Text is 80% of a slice, capped at 14 dp, so a tall bar does not get oversized
			// letters.
			paint.setTextSize(Math.min(singleHeight * 0.8f, 14 * density));
			paint.setColor(i == choose ? Color.parseColor("#3399FF") : Color.parseColor("#666666"));
			if (i == choose) {
				paint.setTypeface(Typeface.DEFAULT_BOLD);
			}
			float x = width / 2f - paint.measureText(LETTERS[i]) / 2f;
			// Adding half a slice and subtracting the mean of ascent and descent puts the text's
			// middle at the slice's centre.
			float y = singleHeight * i + singleHeight / 2f - (paint.descent() + paint.ascent()) / 2f;
			canvas.drawText(LETTERS[i], x, y, paint);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		int action = event.getAction();
		int height = getHeight();
		// Example: height 540 and y 130 give 130 / 540 * 27 = 6.5, cut to 6, "F"; a y below the
		// bar gives 27 or more and a y far enough above gives a negative index, both of which
		// report drops.
		int index = height > 0 ? (int) (event.getY() / height * LETTERS.length) : -1;
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			showBackground = true;
			report(index);
			break;
		case MotionEvent.ACTION_MOVE:
			report(index);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			showBackground = false;
			choose = -1;
			invalidate();
			break;
		default:
			break;
		}
		// Every event is consumed, so the bar keeps the whole gesture once it is touched.
		return true;
	}

	private void report(int index) {
		// Repeated or out-of-range indices do not reach the listener, so each letter is reported
		// once per visit.
		if (index != choose && index >= 0 && index < LETTERS.length) {
			choose = index;
			if (listener != null) {
				listener.onTouchingLetterChanged(LETTERS[index]);
			}
		}
		// Redraws even without a change, so the background turned on at ACTION_DOWN shows up.
		invalidate();
	}
}
