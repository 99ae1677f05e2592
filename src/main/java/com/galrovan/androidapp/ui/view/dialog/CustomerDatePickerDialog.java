package com.galrovan.androidapp.ui.view.dialog;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

/**
 * 年月选择对话框: a DatePickerDialog in spinner mode whose title shows only "yyyy年M月".
 * Callers hide the day column themselves after show(), as the third spinner of the picker's first
 * row; so show() puts the spinners in year, month, day order whatever the locale.
 */
public class CustomerDatePickerDialog extends DatePickerDialog {

	public CustomerDatePickerDialog(Context context, OnDateSetListener callBack, int year,
			int monthOfYear, int dayOfMonth) {
		// A Holo dialog theme gives the spinner picker (Material themes give a calendar).
		super(context, android.R.style.Theme_Holo_Light_Dialog, callBack, year, monthOfYear, dayOfMonth);
		DatePicker picker = getDatePicker();
		picker.setCalendarViewShown(false);
		picker.setSpinnersShown(true);
		setYearMonthTitle(year, monthOfYear);
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int month, int day) {
		super.onDateChanged(view, year, month, day);
		setYearMonthTitle(year, month);
	}

	@Override
	public void show() {
		super.show();
		orderSpinners();
	}

	private void setYearMonthTitle(int year, int monthOfYear) {
		setTitle(year + "年" + (monthOfYear + 1) + "月");
	}

	/** Puts the year, month and day spinners in that order inside their row. */
	private void orderSpinners() {
		DatePicker picker = getDatePicker();
		Resources system = Resources.getSystem();
		int pickersId = system.getIdentifier("pickers", "id", "android");
		View row = pickersId != 0 ? picker.findViewById(pickersId) : null;
		if (!(row instanceof ViewGroup)) {
			return;
		}
		ViewGroup spinners = (ViewGroup) row;
		String[] order = { "year", "month", "day" };
		View[] views = new View[order.length];
		for (int i = 0; i < order.length; i++) {
			int id = system.getIdentifier(order[i], "id", "android");
			views[i] = id != 0 ? spinners.findViewById(id) : null;
			if (views[i] == null || views[i].getParent() != spinners) {
				return;
			}
		}
		for (int i = 0; i < views.length; i++) {
			if (spinners.getChildAt(i) != views[i]) {
				spinners.removeView(views[i]);
				spinners.addView(views[i], i);
			}
		}
	}
}
