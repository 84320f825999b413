/*
 * Robolectric tests that attach an AlarmController fragment to a Plugin activity, schedule alarms
 * through it, then inspect the shadow AlarmManager, the posted notifications, the started and
 * stopped services and the saved request codes. One shared callback records every load outcome in
 * order, so a test can compare the whole sequence at the end. Alarms are fired by sending their
 * PendingIntent by hand and then idling the main looper.
 */
package com.lorvimex.androidplugin.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.os.Vibrator;

import com.lorvimex.androidplugin.utils.CalendarUtil;
import com.velmelin.enigmbox.Plugin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class AlarmControllerTest {
	private Plugin activity;
	private AlarmController alarms;
	/**
	 * Load outcomes in call order: the codes string on success, "fail" on failure; every
	 * controller made by attachController in a test writes here.
	 */
	private final List<String> loads = new ArrayList<>();
	private final IAlarmCallback callback = new IAlarmCallback() {
		@Override
		public void AlarmLoadComplete(String requestCodes) {
			loads.add(requestCodes);
		}

		@Override
		public void AlarmLoadFail() {
			loads.add("fail");
		}
	};

	@Before
	public void attach() {
		// setup() drives the activity through create, start and resume before the fragment is
		// added.
		activity = Robolectric.buildActivity(Plugin.class).setup().get();
		alarms = attachController();
	}

	private AlarmController attachController() {
		AlarmController controller = new AlarmController();
		// commitNow adds the fragment before returning instead of on a later looper pass, so the
		// controller is attached when the test calls it.
		activity.getFragmentManager().beginTransaction().add(controller, null).commitNow();
		controller.setAlarmCallBackListener(callback);
		return controller;
	}

	/**
	 * Keys each scheduled alarm by the request code of its PendingIntent; two alarms sharing a
	 * code would leave only the last one seen.
	 */
	private Map<Integer, ScheduledAlarm> scheduled() {
		Map<Integer, ScheduledAlarm> byCode = new HashMap<>();
		for (ScheduledAlarm alarm : shadowOf(activity.getApplication().getSystemService(AlarmManager.class)).getScheduledAlarms())
			byCode.put(shadowOf(alarm.operation).getRequestCode(), alarm);
		return byCode;
	}

	private void setAlarm(int code, boolean vibrate, boolean sound) {
		// Day 20 at 8:30:00 with the title "Wake up <code>", which the fired-alarm test reads back
		// from the notification.
		alarms.setAlarm(code, 20, 8, 30, 0, "Wake up " + code, "Text", "Ticker", vibrate, sound);
	}

	private void fire(int code) throws PendingIntent.CanceledException {
		// Throws NullPointerException if no alarm has this code, since get returns null; idling
		// the main looper lets the receiver's work finish before assertions.
		scheduled().get(code).operation.send();
		ShadowLooper.idleMainLooper();
	}

	private NotificationManager notifications() {
		return activity.getSystemService(NotificationManager.class);
	}

	private ShadowVibrator vibrator() {
		return shadowOf(activity.getSystemService(Vibrator.class));
	}

	@Test
	public void attachedControllerSchedulesWithItsDebugFlagAndCallback() {
		alarms.SetDebug(true);
		setAlarm(5, false, false);
		// The debug flag is expected to travel inside the scheduled intent as the
		// alarmNotificationDebug extra.
		Intent sent = shadowOf(scheduled().get(5).operation).getSavedIntent();
		assertTrue(sent.getBooleanExtra("alarmNotificationDebug", false));
		alarms.loadAlarms();
		// A successful load reports the saved codes in list form, here "[5]".
		assertEquals(Arrays.asList("[5]"), loads);
	}

	private static void assertAlarm(ScheduledAlarm alarm, int type, long at, long interval) {
		assertEquals(type, alarm.getType());
		assertEquals(at, alarm.getTriggerAtMs());
		assertEquals(interval, alarm.getIntervalMs());
	}

	@Test
	public void eachWayOfSchedulingReachesAlarmManagerAndSavesItsCode() {
		alarms.setAlarm(1, 20, 8, 30, 0, "t", "x", "k", false, false);
		alarms.setExactAlarm(2, 20, 8, 30, 0, "t", "x", "k", false, false);
		// Code 3 is scheduled two days after the given date; the method name is used as it stands.
		alarms.setlarmAfterDay(3, 20, 8, 30, 0, 2, "t", "x", "k", false, false);
		alarms.setInExactRepeatingAlarm(4, 20, 8, 30, 0, 60000L, "t", "x", "k", false, false);
		alarms.setInExactPerDayRepeatingAlarm(5, 20, 8, 30, 0, "t", "x", "k", false, false);
		alarms.setRepeatingAlarm(6, 20, 8, 30, 0, 120000L, "t", "x", "k", false, false);
		alarms.setInExactRepeatingAlarmElapseRealTimeWakeUp(7, 20, 8, 30, 0, 180000L, "t", "x", "k", false, false);

		// Expected trigger for the calendar-based alarms: the 20th of this month at 8:30:00 local
		// time, which may already be in the past.
		long at = CalendarUtil.getCalendarAlarm(20, 8, 30, 0).getTimeInMillis();
		Map<Integer, ScheduledAlarm> byCode = scheduled();
		assertAlarm(byCode.get(1), AlarmManager.RTC_WAKEUP, at, 0);
		assertAlarm(byCode.get(2), AlarmManager.RTC_WAKEUP, at, 0);
		// Code 3 expects the same moment moved two days later.
		assertAlarm(byCode.get(3), AlarmManager.RTC_WAKEUP, CalendarUtil.getMilliSecondsAfterDay(20, 8, 30, 0, 2), 0);
		assertAlarm(byCode.get(4), AlarmManager.RTC_WAKEUP, at, 60000L);
		// The per-day variant takes no interval argument and is expected to repeat every
		// AlarmManager.INTERVAL_DAY.
		assertAlarm(byCode.get(5), AlarmManager.RTC_WAKEUP, at, AlarmManager.INTERVAL_DAY);
		assertAlarm(byCode.get(6), AlarmManager.RTC_WAKEUP, at, 120000L);
		ScheduledAlarm sinceBoot = byCode.get(7);
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, sinceBoot.getType());
		// Code 7 runs on the since-boot clock, so offsets are compared within 1000 ms: if the
		// target is 3,600,000 ms away on the wall clock, the trigger must be about elapsedRealtime
		// plus 3,600,000.
		assertEquals(at - System.currentTimeMillis(), sinceBoot.getTriggerAtMs() - SystemClock.elapsedRealtime(), 1000);
		assertEquals(180000L, sinceBoot.getIntervalMs());
		// All seven codes must be saved, whichever scheduling method was used.
		for (int code = 1; code <= 7; code++)
			assertTrue(alarms.searchRequestCode(code));
	}

	@Test
	public void firedAlarmPostsItsNotificationAndStartsTheServiceWithItsFlags() throws Exception {
		// Code 3 is scheduled twice; the assertions expect the second call's title and flags
		// (vibrate on, sound off) to be the ones used.
		alarms.setAlarm(3, 20, 8, 30, 0, "Old title", "Old text", "Old ticker", false, true);
		setAlarm(3, true, false);
		fire(3);
		Notification posted = shadowOf(notifications()).getNotification(3);
		assertEquals("Wake up 3", posted.extras.getString(Notification.EXTRA_TITLE));
		Intent service = shadowOf(activity.getApplication()).getNextStartedService();
		assertEquals(AlarmService.class.getName(), service.getComponent().getClassName());
		// The -1 default means a missing extra fails the check; flags arrive as int 1 or 0.
		assertEquals(1, service.getIntExtra("alarmHasVibrate", -1));
		assertEquals(0, service.getIntExtra("alarmHasSound", -1));
	}

	private ServiceController<AlarmService> startService(Intent intent) {
		// create then startCommand(0, 1) runs onStartCommand with flags 0 and start id 1.
		return Robolectric.buildService(AlarmService.class, intent).create().startCommand(0, 1);
	}

	@Test
	public void serviceRingsAndVibratesOnlyAsItsFlagsSay() {
		// Gives every media source default info so MediaPlayer.create inside the service succeeds
		// under Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		ServiceController<AlarmService> sound = startService(new Intent().putExtra("alarmHasSound", 1).putExtra("alarmHasVibrate", 0));
		MediaPlayer player = ReflectionHelpers.getField(sound.get(), "player");
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
		assertTrue(player.isLooping());
		assertFalse(vibrator().isVibrating());
		sound.destroy();
		// Destroy stops and releases the player, leaving its shadow in the END state.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

		ServiceController<AlarmService> vibrate = startService(new Intent().putExtra("alarmHasSound", 0).putExtra("alarmHasVibrate", 1));
		// With sound off, the player field is never created.
		assertNull(ReflectionHelpers.getField(vibrate.get(), "player"));
		assertTrue(vibrator().isVibrating());
		// Repeat index 0 makes the vibration pattern loop from its start until cancelled.
		assertEquals(0, vibrator().getRepeat());
		vibrate.destroy();
		assertFalse(vibrator().isVibrating());
	}

	@Test
	public void playAlarmRingsAndVibratesAndStopAlarmStopsIt() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		alarms.playAlarm();
		// playAlarm only starts the service; the test runs that started intent through a real
		// service instance to check it rings and vibrates.
		ServiceController<AlarmService> played = startService(shadowOf(activity.getApplication()).getNextStartedService());
		MediaPlayer player = ReflectionHelpers.getField(played.get(), "player");
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
		assertTrue(vibrator().isVibrating());

		alarms.stopAlarm();
		assertEquals(AlarmService.class.getName(),
				shadowOf(activity.getApplication()).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void cancelAlarmRemovesTheAlarmItsNotificationAndItsCode() throws Exception {
		setAlarm(3, false, false);
		setAlarm(7, false, false);
		// Firing first posts notification 3, so the test can show cancelAlarm removes it too.
		fire(3);
		alarms.cancelAlarm(3);
		assertEquals(Arrays.asList(7), new ArrayList<>(scheduled().keySet()));
		assertNull(shadowOf(notifications()).getNotification(3));
		assertFalse(alarms.searchRequestCode(3));
		assertTrue(alarms.searchRequestCode(7));
	}

	@Test
	public void savedCodesAreLoadedByANewControllerAndRemovedAll() {
		// Nothing has been saved yet, so this load calls AlarmLoadFail.
		alarms.loadAlarms();
		setAlarm(3, false, false);
		setAlarm(7, false, false);
		// A fresh controller sees codes saved by the first, so the list lives in storage, not in
		// the instance.
		attachController().loadAlarms();
		alarms.removeAllSaveAlarm();
		assertTrue(scheduled().isEmpty());
		alarms.loadAlarms();
		// After removeAllSaveAlarm a load still succeeds, but with an empty string.
		assertEquals(Arrays.asList("fail", "[3, 7]", ""), loads);
	}
}
