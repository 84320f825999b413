/*
 * Schedules alarms through AlarmManager that, when they fire, broadcast to
 * AlarmManagerBroadcastReceiver with a prebuilt notification and sound and vibration flags, and
 * keeps each alarm's request code in a persisted list so it can be cancelled later.
 * onActivityCreated runs init, which sets the context, AlarmManager, SaveController and
 * AudioManager that the other methods rely on. Each set*Alarm method builds a notification, wraps
 * it in a broadcast PendingIntent keyed by the notification id, hands it to AlarmManager and
 * records the id. cancelAlarm and removeAllSaveAlarm undo both the alarm and the posted
 * notification, and loadAlarms restores the list and reports it through IAlarmCallback.
 */
package com.lorvimex.androidplugin.alarm;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;

import com.lorvimex.androidplugin.utils.CalendarUtil;
import com.lorvimex.androidplugin.utils.SaveController;

import java.util.ArrayList;
import java.util.Calendar;

public class AlarmController extends Fragment {
	private Activity activity;
	private Context context;
	private IAlarmCallback iAlarmCallback;
	private SaveController saveController;
	/**
	 * Copied into each alarm intent as alarmNotificationDebug, so SetDebug only affects alarms
	 * scheduled after it is called.
	 */
	private boolean isDebug = false;
	/**
	 * Preferences name and key under which SaveController stores the request-code list; both must
	 * stay unchanged for loadAlarms to find codes saved earlier.
	 */
	private static final String alarmSharedPref = "alarmSharedPref";
	private static final String alarmRequestCode = "alarmRequestCode";
	private AudioManager audioManager;
	private AlarmManager am;
	/**
	 * Shown as the notification number; it grows by one for each notification built by this
	 * instance, whether or not that notification is ever posted, and is not reset.
	 */
	private int numMessages = 0;

	// Fragment lifecycle
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The scheduling, cancel and load methods all use the fields init sets, so they only work
		// after this callback has run.
		init();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public void onPause() {
		super.onPause();
	}

	public void SetDebug(boolean isDebug) {
		this.isDebug = isDebug;
	}

	/**
	 * Fetches system services from the application context; the AudioManager is kept across
	 * repeated calls, while the other fields are replaced each time.
	 */
	public void init() {
		activity = this.getActivity();
		context = activity.getApplicationContext();
		am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		saveController = new SaveController(context);
		if (audioManager == null) {
			audioManager = (AudioManager) context
					.getSystemService(Context.AUDIO_SERVICE);
		}
	}

	public void setAlarmCallBackListener(IAlarmCallback iAlarmCallback) {
		this.iAlarmCallback = iAlarmCallback;
	}

	/**
	 * Builds, but does not post, an ongoing notification whose tap reopens the current activity
	 * class with extra isOpenByNotification=1. Every caller in this class passes false for isLoop
	 * and loopFlag, so the vibration pattern and the raw alert sound are not attached here; sound
	 * and vibration travel instead as extras to AlarmService.
	 */
	public Notification createSimpleNotification(int notificationId,
			String title, String text, String ticker, boolean isLoop,
			boolean loopFlag) {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				activity);
		mBuilder.setContentTitle(title);
		mBuilder.setContentText(text);
		mBuilder.setTicker(ticker);
		Resources res = context.getResources();
		// Resources are looked up by name in the app package; getIdentifier returns 0 when no
		// resource has that name.
		int iconId = res.getIdentifier("ic_launcher", "drawable",
				activity.getPackageName());
		int alarmId = res.getIdentifier("alert", "raw",
				activity.getPackageName());
		mBuilder.setSmallIcon(iconId);
		mBuilder.setNumber(++numMessages);
		// Ongoing and not auto-cancelled, so the notification stays until cancelAlarm or
		// removeAllSaveAlarm cancels it by its id.
		mBuilder.setAutoCancel(false);
		mBuilder.setOngoing(true);
		if (isLoop) {
			// Alternating off and on durations in milliseconds, starting with a 1000 ms delay
			// before the first vibration.
			long vibrate[] = { 1000, 1000, 1000, 1000, 1000 };
			mBuilder.setVibrate(vibrate);
		}
		mBuilder.setLights(Color.RED, 3000, 3000);

		if (loopFlag)
			mBuilder.setSound(Uri.parse("android.resource://"
					+ activity.getPackageName() + "/" + alarmId));

		Intent intent = new Intent(activity, activity.getClass());
		intent.putExtra("isOpenByNotification", 1);
		intent.setAction("com.lorvimex.androidplugin.MainActivity");
		intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
		// Using notificationId as the request code gives each alarm its own content PendingIntent,
		// and FLAG_UPDATE_CURRENT refreshes its extras when an id is reused.
		PendingIntent pIntent = PendingIntent.getActivity(activity,
				notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(pIntent);

		return mBuilder.build();
	}

	/**
	 * Schedules a one-shot RTC_WAKEUP alarm at the time CalendarUtil builds from day, hour, min
	 * and sec; AlarmManager.set lets the system defer delivery. Reusing a notificationId replaces
	 * the earlier alarm for that id, because the PendingIntent is the same one.
	 */
	public void setAlarm(int notificationId, int day, int hour, int min,
			int sec, String title, String text, String ticker,
			boolean hasVibrate, boolean hasSound) {
		Notification notification = createSimpleNotification(notificationId,
				title, text, ticker, false, false);

		Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
		intent.putExtra("onetime", true);
		intent.putExtra("alarmNotificationId", notificationId);
		intent.putExtra("alarmNotification", notification);
		intent.putExtra("alarmNotificationDebug", isDebug);
		// Flags travel as ints 1 or 0; the receiver reads them with default 0 and forwards them
		// unchanged to AlarmService.
		intent.putExtra("alarmHasVibrate", (hasVibrate ? 1 : 0));
		intent.putExtra("alarmHasSound", (hasSound ? 1 : 0));

		// FLAG_UPDATE_CURRENT gives an existing PendingIntent for this request code the new extras.
		PendingIntent sender = PendingIntent.getBroadcast(context,
				notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Calendar cal = CalendarUtil.getCalendarAlarm(day, hour, min, sec);
		am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
		// Recording the id lets cancelAlarm and removeAllSaveAlarm find it later, including in a
		// new instance after loadAlarms.
		SearchAndSaveRequestCode(notificationId);
	}

	/**
	 * Same intent and request code as setAlarm, but setExact asks AlarmManager to fire at exactly
	 * the computed time.
	 */
	public void setExactAlarm(int notificationId, int day, int hour, int min,
			int sec, String title, String text, String ticker,
			boolean hasVibrate, boolean hasSound) {
		Notification notification = createSimpleNotification(notificationId,
				title, text, ticker, false, false);

		Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
		intent.putExtra("onetime", true);
		intent.putExtra("alarmNotificationId", notificationId);
		intent.putExtra("alarmNotification", notification);
		intent.putExtra("alarmNotificationDebug", isDebug);
		intent.putExtra("alarmHasVibrate", (hasVibrate ? 1 : 0));
		intent.putExtra("alarmHasSound", (hasSound ? 1 : 0));

		PendingIntent sender = PendingIntent.getBroadcast(context,
				notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Calendar cal = CalendarUtil.getCalendarAlarm(day, hour, min, sec);
		am.setExact(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);
		SearchAndSaveRequestCode(notificationId);
	}

	/**
	 * Like setExactAlarm, but the trigger time comes straight as epoch milliseconds from
	 * CalendarUtil.getMilliSecondsAfterDay, which also takes afterDay.
	 */
	public void setlarmAfterDay(int notificationId, int day, int hour,
			int min, int sec, int afterDay, String title, String text,
			String ticker, boolean hasVibrate, boolean hasSound) {
		Notification notification = createSimpleNotification(notificationId,
				title, text, ticker, false, false);
		Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
		intent.putExtra("onetime", true);
		intent.putExtra("alarmNotificationId", notificationId);
		intent.putExtra("alarmNotification", notification);
		intent.putExtra("alarmNotificationDebug", isDebug);
		intent.putExtra("alarmHasVibrate", (hasVibrate ? 1 : 0));
		intent.putExtra("alarmHasSound", (hasSound ? 1 : 0));
		PendingIntent sender = PendingIntent.getBroadcast(context,
				notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		long triggerTime = CalendarUtil.getMilliSecondsAfterDay(day, hour,
				min, sec, afterDay);
		am.setExact(AlarmManager.RTC_WAKEUP, triggerTime, sender);
		SearchAndSaveRequestCode(notificationId);
	}

	/**
	 * Repeating alarm marked onetime=false; repeatTime is the interval in milliseconds, and
	 * AlarmManager may shift deliveries to batch them.
	 */
	public void setInExactRepeatingAlarm(int notificationId, int day, int hour,
			int min, int sec, long repeatTime, String title, String text,
			String ticker, boolean hasVibrate, boolean hasSound) {
		Notification notification = createSimpleNotification(notificationId,
				title, text, ticker, false, false);

		Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
		intent.putExtra("onetime", false);
		intent.putExtra("alarmNotificationId", notificationId);
		intent.putExtra("alarmNotification", notification);
		intent.putExtra("alarmNotificationDebug", isDebug);
		intent.putExtra("alarmHasVibrate", (hasVibrate ? 1 : 0));
		intent.putExtra("alarmHasSound", (hasSound ? 1 : 0));

		PendingIntent sender = PendingIntent.getBroadcast(context,
				notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Calendar cal = CalendarUtil.getCalendarAlarm(day, hour, min, sec);
		// Inexact interval repeating alarm (it's triggered whenever the setting
		// is convenient from AlarmManager instead of your desired time)
		am.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
				repeatTime, sender);
		SearchAndSaveRequestCode(notificationId);
	}

	/**
	 * Same as setInExactRepeatingAlarm with the interval fixed at AlarmManager.INTERVAL_DAY,
	 * 86,400,000 ms.
	 */
	public void setInExactPerDayRepeatingAlarm(int notificationId, int day,
			int hour, int min, int sec, String title, String text,
			String ticker, boolean hasVibrate, boolean hasSound) {
		Notification notification = createSimpleNotification(notificationId,
				title, text, ticker, false, false);

		Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
		intent.putExtra("onetime", false);
		intent.putExtra("alarmNotificationId", notificationId);
		intent.putExtra("alarmNotification", notification);
		intent.putExtra("alarmNotificationDebug", isDebug);
		intent.putExtra("alarmHasVibrate", (hasVibrate ? 1 : 0));
		intent.putExtra("alarmHasSound", (hasSound ? 1 : 0));

		PendingIntent sender = PendingIntent.getBroadcast(context,
				notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Calendar cal = CalendarUtil.getCalendarAlarm(day, hour, min, sec);
		// Inexact interval repeating alarm (it's triggered whenever the setting
		// is convenient from AlarmManager instead of your desired time)
		am.setInexactRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
				AlarmManager.INTERVAL_DAY, sender);
		SearchAndSaveRequestCode(notificationId);
	}

	/**
	 * Repeats every repeatTime milliseconds after the first trigger, e.g. 3600000 gives an hourly
	 * alarm; uses setRepeating instead of setInexactRepeating.
	 */
	public void setRepeatingAlarm(int notificationId, int day, int hour,
			int min, int sec, long repeatTime, String title, String text,
			String ticker, boolean hasVibrate, boolean hasSound) {
		Notification notification = createSimpleNotification(notificationId,
				title, text, ticker, false, false);

		Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
		intent.putExtra("onetime", false);
		intent.putExtra("alarmNotificationId", notificationId);
		intent.putExtra("alarmNotification", notification);
		intent.putExtra("alarmNotificationDebug", isDebug);
		intent.putExtra("alarmHasVibrate", (hasVibrate ? 1 : 0));
		intent.putExtra("alarmHasSound", (hasSound ? 1 : 0));

		PendingIntent sender = PendingIntent.getBroadcast(context,
				notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Calendar cal = CalendarUtil.getCalendarAlarm(day, hour, min, sec);
		am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), repeatTime,
				sender);
		SearchAndSaveRequestCode(notificationId);
	}

	/**
	 * Moves the wall-clock target onto the elapsed-realtime base: if the target is 300000 ms ahead
	 * of System.currentTimeMillis(), the first trigger is SystemClock.elapsedRealtime() + 300000,
	 * and a target in the past gives a first trigger that AlarmManager delivers at once.
	 */
	public void setInExactRepeatingAlarmElapseRealTimeWakeUp(int notificationId,
			int day, int hour, int min, int sec, long repeatTime, String title,
			String text, String ticker, boolean hasVibrate, boolean hasSound) {
		Notification notification = createSimpleNotification(notificationId,
				title, text, ticker, false, false);

		Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
		intent.putExtra("onetime", false);
		intent.putExtra("alarmNotificationId", notificationId);
		intent.putExtra("alarmNotification", notification);
		intent.putExtra("alarmNotificationDebug", isDebug);
		intent.putExtra("alarmHasVibrate", (hasVibrate ? 1 : 0));
		intent.putExtra("alarmHasSound", (hasSound ? 1 : 0));
		PendingIntent sender = PendingIntent.getBroadcast(context,
				notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		// With ELAPSED_REALTIME_WAKEUP, the first trigger time below is read as milliseconds since
		// boot, so the wall-clock time is turned into that.
		Calendar cal = CalendarUtil.getCalendarAlarm(day, hour, min, sec);
		// Inexact interval repeating alarm (it's triggered whenever the setting
		// is convenient from AlarmManager instead of your desired time)
		am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()
				+ cal.getTimeInMillis() - System.currentTimeMillis(), repeatTime, sender);
		SearchAndSaveRequestCode(notificationId);
	}

	/**
	 * Stops AlarmService, which the receiver starts when an alarm fires; any posted notification
	 * stays.
	 */
	public void stopAlarm() {
		Intent intent = new Intent(context, AlarmService.class);
		context.stopService(intent);
	}

	/**
	 * Starts AlarmService without the alarmHasSound and alarmHasVibrate extras that the receiver
	 * supplies.
	 */
	public void playAlarm() {
		Intent intent = new Intent(context, AlarmService.class);
		context.startService(intent);
	}

	/**
	 * Adds the code only if absent, then writes the whole list back, so codes stored earlier
	 * survive only when loadAlarms has filled the list first.
	 */
	private void SearchAndSaveRequestCode(int rc) {
		if (searchRequestCode(rc))
			return;
		else {
			requestCodeCollection.add(String.valueOf(rc));
			saveController.saveArrayString(alarmSharedPref, alarmRequestCode,
					requestCodeCollection);
		}
	}

	/**
	 * The new intent has no extras, yet it still finds the PendingIntent made when scheduling,
	 * because matching compares component and request code but ignores extras. It then also
	 * removes the posted notification with the same id and drops the code from the stored list.
	 */
	public void cancelAlarm(int requestCode) {
		Intent intent = new Intent(context, AlarmManagerBroadcastReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(context,
				requestCode, intent, 0);
		am.cancel(sender);
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(requestCode);
		searchAndRemoveRequestCode(requestCode);
	}

	/**
	 * Cancels every alarm and notification whose code is in the list, then saves an empty list;
	 * codes that loadAlarms has not restored are not reached.
	 */
	public void removeAllSaveAlarm() {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		if (requestCodeCollection != null) {
			for (String i : requestCodeCollection) {
				Intent intent = new Intent(context,
						AlarmManagerBroadcastReceiver.class);
				PendingIntent sender = PendingIntent.getBroadcast(context,
						Integer.parseInt(i), intent, 0);
				am.cancel(sender);
				notificationManager.cancel(Integer.parseInt(i));
			}
		}
		requestCodeCollection.clear();
		saveController.saveArrayString(alarmSharedPref, alarmRequestCode,
				requestCodeCollection);
	}

	/**
	 * Replaces the in-memory list with the stored one and reports it: with codes 3 and 7 saved the
	 * callback gets "[3, 7]", and an empty saved list gives "". A missing list, or a call before
	 * init, reports AlarmLoadFail and leaves the list empty.
	 */
	public void loadAlarms() {
		requestCodeCollection.clear();
		if (saveController != null) {
			ArrayList<String> rcList = saveController.loadArrayString(alarmSharedPref,
					alarmRequestCode);
			if (rcList != null) {
				this.requestCodeCollection = rcList;
				if (iAlarmCallback != null) {
					if (rcList.size() > 0)
						iAlarmCallback.AlarmLoadComplete(requestCodeCollection
								.toString());
					else
						iAlarmCallback.AlarmLoadComplete("");
				}
			} else if (iAlarmCallback != null)
				iAlarmCallback.AlarmLoadFail();
		} else if (iAlarmCallback != null)
			iAlarmCallback.AlarmLoadFail();
	}

	/**
	 * Request codes as decimal strings; each code is also the notification id and the
	 * PendingIntent request code for its alarm.
	 */
	private ArrayList<String> requestCodeCollection = new ArrayList<String>();

	/**
	 * Compares as strings, so code 7 matches the entry "7"; an empty list gives false.
	 */
	public boolean searchRequestCode(int rc) {
		String requestCodeS = String.valueOf(rc);
		if (requestCodeCollection != null) {
			for (String i : requestCodeCollection) {
				if (requestCodeS.equals(i))
					return true;
			}
		}
		return false;
	}

	/**
	 * Removes only the first matching entry, and saves the list even when nothing matched.
	 */
	public void searchAndRemoveRequestCode(int rc) {
		String requestCodeS = String.valueOf(rc);
		if (requestCodeCollection != null) {
			int count = requestCodeCollection.size();
			for (int i = 0; i < count; i++) {
				if (requestCodeS.equals(requestCodeCollection.get(i))) {
					requestCodeCollection.remove(i);
					break;
				}
			}
		}
		saveController.saveArrayString(alarmSharedPref, alarmRequestCode,
				requestCodeCollection);
	}
}
