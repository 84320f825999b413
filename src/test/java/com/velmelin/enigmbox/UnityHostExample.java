/*
 * Drives the plug-in as a Unity game would and prints each result instead of asserting anything.
 * It launches the Plugin activity with a deep link, calls its static methods and delivers a second
 * link. It then attaches an AlarmController fragment, schedules one alarm and loads alarms back,
 * reading the scheduled alarm from Robolectric's shadow AlarmManager.
 */
package com.velmelin.enigmbox;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.net.Uri;

import com.lorvimex.androidplugin.alarm.AlarmController;
import com.lorvimex.androidplugin.alarm.IAlarmCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.Calendar;
import java.util.Date;

/**
 * Plays the host's part: Android launches the game's activity with a deep link, then the game's
 * C# calls the plug-in and attaches the alarm fragment. Run it with mvn test -Dtest=UnityHostExample.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {
	@Test
	public void playTheGamesPart() {
		ActivityController<Plugin> launched = Robolectric.buildActivity(Plugin.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("enigmbox://level/7"))).setup();
		Plugin plugin = launched.get();

		System.out.println("getIntentDataString: " + Plugin.getIntentDataString());
		System.out.println("getDeviceName: " + Plugin.getDeviceName());
		Plugin.setClipboard("hello from Unity");
		System.out.println("getClipboard: " + Plugin.getClipboard());
		Plugin.addTextView("EnigmBox", 0, 0, 300, 80, 12, "#FFFFFF");
		System.out.println("addTextView: shown");
		// newIntent hands the second link to the activity that is already running rather than
		// building a new one.
		launched.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("enigmbox://level/8")));

		AlarmController alarms = new AlarmController();
		// commitNow adds the fragment synchronously, before the listener and alarm calls below.
		plugin.getFragmentManager().beginTransaction().add(alarms, "AlarmController").commitNow();
		alarms.setAlarmCallBackListener(new IAlarmCallback() {
			@Override
			public void AlarmLoadComplete(String requestCodes) {
				System.out.println("AlarmLoadComplete(\"" + requestCodes + "\")");
			}

			@Override
			public void AlarmLoadFail() {
				System.out.println("AlarmLoadFail()");
			}
		});
		// Only tomorrow's day of month is passed on, so on the 31st of a 31-day month the calendar
		// rolls over and 1 is passed.
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		alarms.setAlarm(3, tomorrow.get(Calendar.DAY_OF_MONTH), 8, 0, 0, "EnigmBox", "A new enigma is waiting", "EnigmBox", true, true);
		ScheduledAlarm scheduled = shadowOf(plugin.getApplication().getSystemService(AlarmManager.class)).peekNextScheduledAlarm();
		System.out.println("setAlarm: request code 3, RTC_WAKEUP at " + new Date(scheduled.getTriggerAtMs()));
		alarms.loadAlarms();

		System.out.println("UnitySendMessage lines:");
		// Prints what PluginTest.logs returns for the Unity tag, the tag
		// UnityPlayer.UnitySendMessage logs under.
		PluginTest.logs("Unity").forEach(line -> System.out.println("  " + line));
	}
}
