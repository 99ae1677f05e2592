/*
 * Month calendar screen that draws the shown month, then asks the server for that month's sign
 * records and redraws when they arrive. The month field holds the first day of the shown month;
 * moveMonth changes it, clears signs and starts a new query. Each query takes a new requestSerial
 * number, and the main-looper handler applies only the reply whose number is still current, so a
 * slow answer for an earlier month cannot overwrite a later one. The shown year and month survive
 * recreation through the saved instance state.
 */
package com.galrovan.androidapp.ui.calendar;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galrovan.androidapp.R;
import com.galrovan.androidapp.app.App;
import com.galrovan.androidapp.business.serveragent.RequestListener;
import com.galrovan.androidapp.business.serveragent.RequestServerThread;
import com.galrovan.androidapp.business.serveragent.datas.RequestBase;
import com.galrovan.androidapp.business.serveragent.datas.RequestQuerySignInfo;
import com.galrovan.androidapp.business.userdata.ClassInfo;
import com.galrovan.androidapp.business.userdata.SignInfo;
import com.galrovan.androidapp.business.userdata.UserInfo;
import com.galrovan.androidapp.database.DBModel;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 到园时刻表: a month calendar of the logged-in child's sign-in ("入") and sign-out ("离") times,
 * read with RequestQuerySignInfo for the child's class over the shown month. The SymbolButton
 * arrows move one month back or forward.
 * <p>
 * Subclasses may override {@link #setAppLayout(View)} (installs the inflated screen and finds its
 * views) and {@link #updateCalendarView()} (redraws the month), calling super.
 */
public class DateWidget extends Activity {

	/**
	 * Sunday-first order matches the lead computation in updateCalendarView, which counts from
	 * Calendar.SUNDAY.
	 */
	private static final String[] WEEK_DAYS = { "日", "一", "二", "三", "四", "五", "六" };
	/**
	 * Matches year-month-day with one- or two-digit month and day, anywhere in the text.
	 */
	private static final Pattern DATE = Pattern.compile("(\\d{4})-(\\d{1,2})-(\\d{1,2})");
	/**
	 * Matches hour and minute, taking the first such pair found.
	 */
	private static final Pattern TIME = Pattern.compile("(\\d{1,2}):(\\d{2})");

	/** First day of the month shown. */
	private final Calendar month = Calendar.getInstance();
	/** Sign records of the child in the shown month, by "yyyy-MM-dd". */
	private final Map<String, SignInfo> signs = new HashMap<String, SignInfo>();
	/**
	 * Bound to the main looper, so replies posted from the request thread touch views on the UI
	 * thread.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Raised by every query; a reply carrying an older value is ignored.
	 */
	private int requestSerial = 0;

	private TextView monthText;
	private TextView statusText;
	private LinearLayout grid;
	private SymbolButton prevButton;
	private SymbolButton nextButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Day 1 is set before the restored month, so a day like 31 cannot roll the month forward
		// when the new month is shorter.
		month.set(Calendar.DAY_OF_MONTH, 1);
		if (savedInstanceState != null) {
			month.set(Calendar.YEAR, savedInstanceState.getInt("year", month.get(Calendar.YEAR)));
			month.set(Calendar.MONTH, savedInstanceState.getInt("month", month.get(Calendar.MONTH)));
		}
		// The layout must be installed before updateCalendarView, which uses its views.
		setAppLayout(LayoutInflater.from(this).inflate(R.layout.date_widget, null));
		updateCalendarView();
		querySignInfo();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved under the same keys onCreate reads; MONTH is stored zero-based.
		outState.putInt("year", month.get(Calendar.YEAR));
		outState.putInt("month", month.get(Calendar.MONTH));
	}

	/** Shows the screen's layout and wires its arrows, week header and back button. */
	protected void setAppLayout(View layout) {
		setContentView(layout);
		monthText = (TextView) layout.findViewById(R.id.date_widget_month);
		statusText = (TextView) layout.findViewById(R.id.date_widget_status);
		grid = (LinearLayout) layout.findViewById(R.id.date_widget_grid);

		prevButton = new SymbolButton(this, SymbolButton.symbol.arrowLeft);
		prevButton.setContentDescription("上个月");
		prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moveMonth(-1);
			}
		});
		((FrameLayout) layout.findViewById(R.id.date_widget_prev)).addView(prevButton,
				new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		nextButton = new SymbolButton(this, SymbolButton.symbol.arrowRight);
		nextButton.setContentDescription("下个月");
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				moveMonth(1);
			}
		});
		((FrameLayout) layout.findViewById(R.id.date_widget_next)).addView(nextButton,
				new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		LinearLayout week = (LinearLayout) layout.findViewById(R.id.date_widget_week);
		for (String day : WEEK_DAYS) {
			TextView label = new TextView(this);
			label.setText(day);
			label.setGravity(Gravity.CENTER);
			label.setTextColor(Color.parseColor("#333333"));
			// Weight 1 with width 0 gives the seven labels equal columns, matching the day cells
			// below.
			week.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		}

		layout.findViewById(R.id.date_widget_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/** Redraws the shown month with the sign times known for it. */
	protected void updateCalendarView() {
		// Calendar.MONTH is zero-based, so 1 is added for display.
		monthText.setText(month.get(Calendar.YEAR) + "年" + (month.get(Calendar.MONTH) + 1) + "月");
		grid.removeAllViews();

		Calendar today = Calendar.getInstance();
		int year = month.get(Calendar.YEAR);
		int monthOfYear = month.get(Calendar.MONTH);
		int days = month.getActualMaximum(Calendar.DAY_OF_MONTH);
		// lead is the number of blank cells before day 1, since DAY_OF_WEEK runs from SUNDAY (1)
		// to SATURDAY (7).
		int lead = month.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
		// Rounds up to whole weeks; for example, a 31-day month starting on Wednesday has lead 3,
		// and (3 + 31 + 6) / 7 * 7 gives 35 cells in 5 rows.
		int cells = ((lead + days + 6) / 7) * 7;

		LayoutInflater inflater = LayoutInflater.from(this);
		LinearLayout row = null;
		for (int i = 0; i < cells; i++) {
			if (i % 7 == 0) {
				row = new LinearLayout(this);
				row.setOrientation(LinearLayout.HORIZONTAL);
				grid.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
			}
			View cell = inflater.inflate(R.layout.date_widget_day, row, false);
			// Cell i shows day i - lead + 1; values outside 1 to days are padding cells.
			int day = i - lead + 1;
			if (day >= 1 && day <= days) {
				TextView number = (TextView) cell.findViewById(R.id.date_widget_day_number);
				number.setText(String.valueOf(day));
				boolean isToday = today.get(Calendar.YEAR) == year && today.get(Calendar.MONTH) == monthOfYear
						&& today.get(Calendar.DAY_OF_MONTH) == day;
				if (isToday) {
					cell.setBackgroundColor(Color.parseColor("#FFE7A3"));
				}
				// The key uses a one-based month to match the keys dateKeyOf builds from server
				// dates.
				SignInfo sign = signs.get(dateKey(year, monthOfYear + 1, day));
				if (sign != null) {
					String in = timeOf(sign.signin);
					String out = timeOf(sign.signout);
					if (in != null) {
						((TextView) cell.findViewById(R.id.date_widget_day_signin)).setText("入 " + in);
					}
					if (out != null) {
						((TextView) cell.findViewById(R.id.date_widget_day_signout)).setText("离 " + out);
					}
				}
			} else {
				// Padding cells get no number and a transparent background.
				cell.setBackgroundColor(Color.TRANSPARENT);
			}
			// row is never null here, because cell 0 always starts the first row.
			row.addView(cell);
		}
	}

	private void moveMonth(int delta) {
		// Calendar.add carries into the year, so going back from January shows December of the
		// year before.
		month.add(Calendar.MONTH, delta);
		// The old month's records are cleared so they are not drawn against the new month's days.
		signs.clear();
		updateCalendarView();
		querySignInfo();
	}

	/** Asks for the shown month's sign records of the child's class. */
	private void querySignInfo() {
		// The serial is raised even when no user is logged in, so any pending reply is then
		// dropped.
		final int serial = ++requestSerial;
		UserInfo user = App.getUsersConfig();
		if (user == null) {
			statusText.setText("");
			return;
		}
		int classId = user.classId;
		// The first locally stored class is used when there is one; otherwise the user's own
		// classId.
		List<ClassInfo> classes = DBModel.fetchClasses();
		if (classes != null && !classes.isEmpty()) {
			classId = classes.get(0).classId;
		}
		int year = month.get(Calendar.YEAR);
		int monthOfYear = month.get(Calendar.MONTH) + 1;
		String startDate = dateKey(year, monthOfYear, 1);
		// The range runs from day 1 to the month's last day, for example day 28 or 29 in February.
		String endDate = dateKey(year, monthOfYear, month.getActualMaximum(Calendar.DAY_OF_MONTH));
		final String studentId = String.valueOf(user.userId);

		statusText.setText("到园时间载入中...");
		RequestQuerySignInfo request = new RequestQuerySignInfo(user.userToken,
				String.valueOf(System.currentTimeMillis()), String.valueOf(DBModel.fetchSchool().schoolId),
				String.valueOf(classId), startDate, endDate);
		new RequestServerThread(request, null, new RequestListener() {
			@Override
			public void onRequestResult(final RequestBase result) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Applies the reply only if no newer query started and the screen is still
						// open.
						if (serial == requestSerial && !isFinishing()) {
							showResult(result, studentId);
						}
					}
				});
			}
		}).start();
	}

	private void showResult(RequestBase result, String studentId) {
		if (result == null) {
			statusText.setText("到园时间载入失败");
			return;
		}
		// A non-zero code or an unexpected result type shows the server message, if any, after the
		// failure text.
		if (result.responseCode != 0 || !(result instanceof RequestQuerySignInfo)) {
			statusText.setText("到园时间载入失败！" + (result.responseMessage != null ? result.responseMessage : ""));
			return;
		}
		signs.clear();
		List<SignInfo> data = ((RequestQuerySignInfo) result).data;
		int daysIn = 0;
		if (data != null) {
			for (SignInfo sign : data) {
				// The query covers the whole class, so only the logged-in user's own records are
				// kept.
				if (sign == null || !studentId.equals(sign.studentId)) {
					continue;
				}
				// Dates are normalized to the map's key format; a record with no readable date is
				// dropped, and a later record for the same date replaces an earlier one.
				String key = dateKeyOf(sign.signDate);
				if (key != null) {
					signs.put(key, sign);
					// A record counts toward the month total only when it has a sign-in time.
					if (timeOf(sign.signin) != null) {
						daysIn++;
					}
				}
			}
		}
		updateCalendarView();
		statusText.setText(daysIn > 0 ? "本月到园 " + daysIn + " 天" : "本月没有到园记录");
	}

	private static String dateKey(int year, int monthOfYear, int day) {
		// Pads to four-digit year and two-digit month and day, so month 3 day 7 ends in "-03-07".
		return String.format(Locale.US, "%04d-%02d-%02d", year, monthOfYear, day);
	}

	/** "yyyy-M-d" at the start of a date or date-time text, as "yyyy-MM-dd". */
	private static String dateKeyOf(String text) {
		if (text == null) {
			return null;
		}
		Matcher m = DATE.matcher(text);
		if (!m.find()) {
			return null;
		}
		// For a text like "yyyy-3-7 08:05" the first match gives year, 3 and 7, which become
		// "yyyy-03-07".
		return dateKey(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)));
	}

	/** "HH:mm" out of a time or date-time text; null when there is none. */
	private static String timeOf(String text) {
		// Null or blank text means no time was recorded.
		if (text == null || text.trim().length() == 0) {
			return null;
		}
		Matcher m = TIME.matcher(text);
		if (!m.find()) {
			return null;
		}
		// The hour is padded to two digits, so "8:05" becomes "08:05"; minutes are kept as
		// matched.
		return String.format(Locale.US, "%02d:%s", Integer.parseInt(m.group(1)), m.group(2));
	}
}
