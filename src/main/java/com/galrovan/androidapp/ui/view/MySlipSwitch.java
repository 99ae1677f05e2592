package com.galrovan.androidapp.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * 滑动开关: a background (one for on, one for off) with a slider at the right when on and at the
 * left when off. A tap toggles it; a slide puts it on the side where the slider is let go. Each
 * change made by the user is reported to the {@link OnSwitchListener}.
 */
public class MySlipSwitch extends View {

	public interface OnSwitchListener {
		void onSwitched(boolean isSwitchOn);
	}

	private Drawable onBackground;
	private Drawable offBackground;
	private Drawable slider;
	private boolean switchOn = false;
	private OnSwitchListener listener;

	private final int touchSlop;
	private float downX;
	private float currentX;
	private boolean sliding;

	public MySlipSwitch(Context context) {
		this(context, null);
	}

	public MySlipSwitch(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MySlipSwitch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setClickable(true);
	}

	/**
	 * @param switchOnBkg background while on
	 * @param switchOffBkg background while off (drawn greyed when it is the same as the on one)
	 * @param slipBtn the slider
	 */
	public void setImageResource(int switchOnBkg, int switchOffBkg, int slipBtn) {
		onBackground = getResources().getDrawable(switchOnBkg).mutate();
		offBackground = getResources().getDrawable(switchOffBkg).mutate();
		if (switchOnBkg == switchOffBkg) {
			ColorMatrix grey = new ColorMatrix();
			grey.setSaturation(0f);
			offBackground.setColorFilter(new ColorMatrixColorFilter(grey));
		}
		slider = getResources().getDrawable(slipBtn).mutate();
		requestLayout();
		invalidate();
	}

	/** Sets the state without telling the listener. */
	public void setSwitchState(boolean switchState) {
		switchOn = switchState;
		invalidate();
	}

	/** Sets the state and redraws. */
	public void updateSwitchState(boolean switchState) {
		switchOn = switchState;
		sliding = false;
		invalidate();
	}

	public void setOnSwitchListener(OnSwitchListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w = onBackground != null ? Math.max(onBackground.getIntrinsicWidth(), 0) : 0;
		int h = onBackground != null ? Math.max(onBackground.getIntrinsicHeight(), 0) : 0;
		setMeasuredDimension(resolveSize(w + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(h + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int left = getPaddingLeft();
		int top = getPaddingTop();
		int right = getWidth() - getPaddingRight();
		int bottom = getHeight() - getPaddingBottom();
		if (right <= left || bottom <= top) {
			return;
		}
		boolean showOn = sliding ? currentX > (left + right) / 2f : switchOn;
		Drawable bg = showOn ? onBackground : offBackground;
		if (bg != null) {
			bg.setBounds(left, top, right, bottom);
			bg.draw(canvas);
		}
		if (slider != null) {
			int size = bottom - top;
			int x;
			if (sliding) {
				x = (int) Math.max(left, Math.min(right - size, currentX - size / 2f));
			} else {
				x = switchOn ? right - size : left;
			}
			slider.setBounds(x, top, x + size, bottom);
			slider.draw(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			currentX = downX;
			sliding = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			currentX = event.getX();
			if (Math.abs(currentX - downX) > touchSlop) {
				sliding = true;
			}
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
			if (sliding) {
				sliding = false;
				changeTo(event.getX() > getWidth() / 2f);
			} else {
				performClick();
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			sliding = false;
			invalidate();
			return true;
		default:
			return true;
		}
	}

	/** A tap, or performClick, toggles the switch. */
	@Override
	public boolean performClick() {
		super.performClick();
		changeTo(!switchOn);
		return true;
	}

	private void changeTo(boolean newState) {
		boolean changed = newState != switchOn;
		switchOn = newState;
		invalidate();
		if (changed && listener != null) {
			listener.onSwitched(newState);
		}
	}
}
