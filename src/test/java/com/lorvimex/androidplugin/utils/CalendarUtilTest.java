/*
 * JVM tests for CalendarUtil: one checks that getCalendarAlarm keeps the current year and month
 * while setting day, time and zero milliseconds; the other checks that adding days rolls past the
 * month's end.
 */
package com.lorvimex.androidplugin.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Calendar;

public class CalendarUtilTest {
	@Test
	public void alarmCalendarKeepsTodaysMonthAndSetsTheRest() {
		Calendar now = Calendar.getInstance();
		Calendar alarm = CalendarUtil.getCalendarAlarm(5, 6, 7, 8);
		assertEquals(now.get(Calendar.YEAR), alarm.get(Calendar.YEAR));
		assertEquals(now.get(Calendar.MONTH), alarm.get(Calendar.MONTH));
		assertEquals(5, alarm.get(Calendar.DAY_OF_MONTH));
		assertEquals(6, alarm.get(Calendar.HOUR_OF_DAY));
		assertEquals(7, alarm.get(Calendar.MINUTE));
		assertEquals(8, alarm.get(Calendar.SECOND));
		assertEquals(0, alarm.get(Calendar.MILLISECOND));
	}

	@Test
	public void afterDayMovesAcrossTheMonthsEnd() {
		Calendar alarm = CalendarUtil.getCalendarAlarm(28, 9, 30, 0);
		Calendar later = Calendar.getInstance();
		later.setTimeInMillis(CalendarUtil.getMilliSecondsAfterDay(28, 9, 30, 0, 5));
		assertEquals((alarm.get(Calendar.MONTH) + 1) % 12, later.get(Calendar.MONTH));
		// Day 28 plus 5 lands on 33 minus the month's length: in a 30-day month that is day 3 of
		// the next, and (month + 1) % 12 wraps December to January.
		assertEquals(33 - alarm.getActualMaximum(Calendar.DAY_OF_MONTH), later.get(Calendar.DAY_OF_MONTH));
		assertEquals(9, later.get(Calendar.HOUR_OF_DAY));
		assertEquals(30, later.get(Calendar.MINUTE));
	}
}
