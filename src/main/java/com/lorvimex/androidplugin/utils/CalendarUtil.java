package com.lorvimex.androidplugin.utils;

import java.util.Calendar;

public class CalendarUtil {
	/**
	 * Now, in the device's time zone, with the day of the month, time of day and seconds replaced.
	 */
	public static Calendar getCalendarAlarm(int day, int hour, int min, int sec) {
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.DAY_OF_MONTH, day);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, min);
		cal.set(Calendar.SECOND, sec);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

	/**
	 * The moment of getCalendarAlarm moved afterDay days later, in epoch milliseconds.
	 */
	public static long getMilliSecondsAfterDay(int day, int hour, int min, int sec, int afterDay) {
		Calendar cal = getCalendarAlarm(day, hour, min, sec);
		cal.add(Calendar.DAY_OF_MONTH, afterDay);
		return cal.getTimeInMillis();
	}
}
