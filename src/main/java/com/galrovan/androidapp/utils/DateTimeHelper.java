/*
 * Parses server date strings in several layouts, including the "/Date(ms)/" JSON form, and formats
 * them for chat display relative to today. parseDateTime and getShowFormatDateTime both build on
 * parseOrNull.
 */
package com.galrovan.androidapp.utils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 日期时间的解析和显示。
 */
public class DateTimeHelper {

	/** 生日格式 yyyy-MM-dd */
	public static final DateFormat BIRTHDAY_FORMATTER = new SimpleDateFormat(
			"yyyy-MM-dd", Locale.US);

	/**
	 * Captures the signed millisecond count; anything between the digits and ")", such as a zone
	 * offset, is ignored.
	 */
	private static final Pattern JSON_DATE = Pattern.compile("/Date\\((-?\\d+)[^)]*\\)/");

	public static Date getNowTime_Date() {
		return new Date();
	}

	/**
	 * 解析 "yyyy-MM-dd HH:mm:ss" (也接受 "T" 分隔、毫秒、只有日期和 "/Date(ms)/");
	 * 解析失败时返回当前时间, 不返回 null。
	 */
	public static Date parseDateTime(String text) {
		Date date = parseOrNull(text);
		return date != null ? date : new Date();
	}

	/** 同 parseDateTime, 但解析失败时返回 null */
	public static Date parseOrNull(String text) {
		if (text == null)
			return null;
		String s = text.trim();
		if (s.length() == 0)
			return null;

		Matcher m = JSON_DATE.matcher(s);
		if (m.find())
			return new Date(Long.parseLong(m.group(1)));

		// A "T" between date and time becomes a space, and a fractional part such as ".123" is cut
		// below.
		s = s.replace('T', ' ');
		int dot = s.indexOf('.');
		if (dot > 0)
			s = s.substring(0, dot);	// 去掉毫秒

		// Tried longest first: parse reads only a prefix of the text, so a date-only pattern would
		// also match full strings and drop the time.
		String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd"};
		for (String p : patterns) {
			// A new formatter on each try, since SimpleDateFormat keeps mutable state.
			SimpleDateFormat f = new SimpleDateFormat(p, Locale.US);
			f.setLenient(true);
			try {
				return f.parse(s);
			} catch (ParseException e) {
				// 试下一个格式
			}
		}
		return null;
	}

	/** 聊天时间: 今天显示 "HH:mm", 今年显示 "MM-dd HH:mm", 否则 "yyyy-MM-dd HH:mm" */
	public static String getShowFormatDateTime(String text) {
		Date date = parseOrNull(text);
		if (date == null)
			return text != null ? text : "";

		// "Today" means the same year and day of year in the default time zone.
		Calendar now = Calendar.getInstance();
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		String pattern;
		if (cal.get(Calendar.YEAR) == now.get(Calendar.YEAR)
				&& cal.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR))
			pattern = "HH:mm";
		else if (cal.get(Calendar.YEAR) == now.get(Calendar.YEAR))
			pattern = "MM-dd HH:mm";
		else
			pattern = "yyyy-MM-dd HH:mm";
		return new SimpleDateFormat(pattern, Locale.US).format(date);
	}
}
