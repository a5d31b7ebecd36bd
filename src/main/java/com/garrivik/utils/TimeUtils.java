/*
 * Static helpers that turn epoch milliseconds into formatted strings in the device's default time
 * zone. They also parse yyyy-MM-dd HH:mm:ss text back to milliseconds, pick fields out of such
 * text and label chat timestamps relative to today. The rest find the start or end of the day,
 * week, month or year that holds an instant. Each method builds a fresh SimpleDateFormat or
 * calendar, so no state is shared between calls.
 */
package com.garrivik.utils;

import android.annotation.SuppressLint;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

@SuppressLint("SimpleDateFormat")
public class TimeUtils {

	/**
	 * 从时间字符串中取年份
	 * */
	public static String getYear(String time) {
		// Takes the first four characters whatever the format, so any string of length 4 or more
		// yields something; null or a shorter string gives an empty string.
		return time != null && time.length() >= 4 ? time.substring(0, 4) : "";
	}

	/**
	 * 从时间字符串中取月份
	 * */
	public static String getMonth(String time) {
		// 时间格式必须为yyyy-MM-dd HH:mm:ss
		return time != null && time.length() == 19 ? time.substring(5, 7) : "";
	}

	/**
	 * 从时间字符串中取天
	 * */
	public static String getDay(String time) {
		// 时间格式必须为yyyy-MM-dd HH:mm:ss
		return time != null && time.length() == 19 ? time.substring(8, 10) : "";
	}

	/**
	 * 判断是否为今天
	 * 
	 * @param dayString
	 * @return true是当天 false不是
	 */
	public static boolean isToday(final String dayString) {
		boolean result = false;
		// 时间格式必须为yyyy-MM-dd HH:mm:ss
		if (dayString != null && dayString.length() == 19) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
			// Compares the input's leading yyyy-MM-dd with today's date in the default time zone;
			// the time after it is ignored.
			result = dayString.startsWith(sdf.format(System.currentTimeMillis()));
		}
		return result;
	}

	public static String getDateyyyyMMdd(long time) {
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
		return formatter.format(new Date(time));
	}

	/**
	 * Two-digit year and no seconds, so the century is dropped from the result.
	 */
	public static String getTime(long time) {
		SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd HH:mm");
		return sdf.format(new Date(time));
	}

	public static long toMilliseconds(String str) {
		long longtime = 0;
		try {
			SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// Any failure, including null or unparseable text, is caught and leaves 0, so callers
			// cannot tell bad input from the epoch itself.
			longtime = sDateFormat.parse(str).getTime();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return longtime;
	}

	public static String fromMilliseconds(long time) {
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return sDateFormat.format(new Date(time));
	}

	public static String fromMilliseconds2(long time) {
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		return sDateFormat.format(new Date(time));
	}

	public static String getYYMMDDHHMMSS(long time) {
		SimpleDateFormat sDateFormat = new SimpleDateFormat("yyMMddHHmmss");
		return sDateFormat.format(new Date(time));
	}
	

	public static String getHourAndMin(long time) {
		SimpleDateFormat format = new SimpleDateFormat("HH:mm");
		return format.format(new Date(time));
	}

	public static String getChatTime(long timesamp) {
		String result = "";
		SimpleDateFormat sdf = new SimpleDateFormat("dd");
		Date today = new Date(System.currentTimeMillis());
		Date otherDay = new Date(timesamp);
		// Subtracts days of the month only, e.g. today the 15th and the stamp on the 14th gives 1;
		// across a month boundary this difference means nothing, hence the check below.
		int temp = Integer.parseInt(sdf.format(today)) - Integer.parseInt(sdf.format(otherDay));
		// 不同年月的日期直接显示完整时间
		SimpleDateFormat monthFormat = new SimpleDateFormat("yyyyMM");
		if (!monthFormat.format(today).equals(monthFormat.format(otherDay))) {
			// -1 falls to the default branch, so any stamp outside the current year and month
			// shows the full yy-MM-dd HH:mm form; a later day in the same month gives a negative
			// value and lands there too.
			temp = -1;
		}

		// 0, 1 and 2 days back get the today, yesterday and day-before-yesterday labels before
		// HH:mm.
		switch (temp) {
			case 0:
				result = "今天 " + getHourAndMin(timesamp);
				break;
			case 1:
				result = "昨天 " + getHourAndMin(timesamp);
				break;
			case 2:
				result = "前天 " + getHourAndMin(timesamp);
				break;
			default:
				result = getTime(timesamp);
				break;
		}
		return result;
	}

	// 获取系统时间
	public static String getStringDate() {
		Date currentTime = new Date();
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		String dateString = formatter.format(currentTime);
		return dateString;
	}

	// 获取当前日期与本周一相差的天数
	private static int getMondayPlus(long milliseconds) {
		Calendar cd = Calendar.getInstance();
		cd.setTimeInMillis(milliseconds);
		// DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7 and weeks here start on Monday, so
		// Sunday steps back six days and any other day steps back dayOfWeek - 2, e.g. Wednesday
		// (4) gives -2.
		int dayOfWeek = cd.get(Calendar.DAY_OF_WEEK);// 获得当前日期是一个星期的第几天
		if (dayOfWeek == 1) {
			return -6;
		} else {
			return 2 - dayOfWeek;
		}
	}

	/**
	 * 获取本周第一天
	 */
	public static long getCurrentMonday(long milliseconds) {
		int mondayPlus = getMondayPlus(milliseconds);
		GregorianCalendar gCalender = new GregorianCalendar();
		gCalender.setTimeInMillis(milliseconds);
		// Only the date moves; the input's time of day is kept.
		gCalender.add(Calendar.DATE, mondayPlus);
		return gCalender.getTimeInMillis();
	}

	/**
	 * 获取本周最后一天
	 */
	public static long getCurrentSunday(long milliseconds) {
		int mondayPlus = getMondayPlus(milliseconds);
		GregorianCalendar gCalender = new GregorianCalendar();
		gCalender.setTimeInMillis(milliseconds);
		// The Monday offset plus six lands on Sunday, e.g. Wednesday: -2 + 6 = 4 days ahead.
		gCalender.add(Calendar.DATE, mondayPlus + 6);
		return gCalender.getTimeInMillis();
	}

	/**
	 * 获取当月第一天
	 */
	public static long getCurrentMonthFristDay(long milliseconds) {
		GregorianCalendar gCalender = new GregorianCalendar();
		gCalender.setTimeInMillis(milliseconds);
		// Keeps the input's time of day; only the day of the month becomes 1.
		gCalender.set(Calendar.DATE, 1);
		return gCalender.getTimeInMillis();
	}

	/**
	 * 获取当月的最后一天
	 */
	public static long getCurrentMonthLastDay(long milliseconds) {
		GregorianCalendar gCalender = new GregorianCalendar();
		gCalender.setTimeInMillis(milliseconds);
		// Going to day 1 before adding a month avoids clamping: adding a month from the 31st could
		// land on an earlier day, and the minus-one step would then miss the month's last day.
		gCalender.set(Calendar.DATE, 1);
		gCalender.add(Calendar.MONTH, 1);
		gCalender.add(Calendar.DATE, -1);

		return gCalender.getTimeInMillis();
	}

	/**
	 * 获取当年的第一天
	 */
	public static long getCurrentYearFristDay(long milliseconds) {
		GregorianCalendar gCalender = new GregorianCalendar();
		gCalender.setTimeInMillis(milliseconds);
		gCalender.set(Calendar.DAY_OF_YEAR, 1);
		return gCalender.getTimeInMillis();
	}

	/**
	 * 获取当年的最后一天
	 */
	public static long getCurrentYearLastDay(long milliseconds) {
		GregorianCalendar gCalender = new GregorianCalendar();
		gCalender.setTimeInMillis(milliseconds);
		// January 1, plus one year, minus one day lands on December 31 of the input's year.
		gCalender.set(Calendar.DAY_OF_YEAR, 1);
		gCalender.add(Calendar.YEAR, 1);
		gCalender.add(Calendar.DATE, -1);

		return gCalender.getTimeInMillis();
	}

	/**
	 * 获取当日的最初时间
	 */
	public static long getCurrentDayFristTime(long milliseconds) {
		GregorianCalendar gCalender = new GregorianCalendar();
		gCalender.setTimeInMillis(milliseconds);
		gCalender.set(Calendar.HOUR_OF_DAY, 0);
		gCalender.set(Calendar.MINUTE, 0);
		gCalender.set(Calendar.SECOND, 0);
		gCalender.set(Calendar.MILLISECOND, 0);
		return gCalender.getTimeInMillis();
	}

	/**
	 * 获取当日的最后时间
	 */
	public static long getCurrentDayLastTime(long milliseconds) {
		GregorianCalendar gCalender = new GregorianCalendar();
		gCalender.setTimeInMillis(milliseconds);
		// The result is the last millisecond of the same calendar day in the default time zone.
		gCalender.set(Calendar.HOUR_OF_DAY, 23);
		gCalender.set(Calendar.MINUTE, 59);
		gCalender.set(Calendar.SECOND, 59);
		gCalender.set(Calendar.MILLISECOND, 999);
		return gCalender.getTimeInMillis();
	}
}
