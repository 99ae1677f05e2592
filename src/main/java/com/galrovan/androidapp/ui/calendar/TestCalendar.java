/*
 * Subclass of DateWidget whose onCreate, setAppLayout and updateCalendarView overrides only call
 * the superclass, so behaviour matches DateWidget.
 */
package com.galrovan.androidapp.ui.calendar;

import android.os.Bundle;
import android.view.View;

public class TestCalendar extends DateWidget{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	protected void setAppLayout(View layout) {
		super.setAppLayout(layout);
	}
	
	@Override
	protected void updateCalendarView() {
		super.updateCalendarView();
	}
	
}
