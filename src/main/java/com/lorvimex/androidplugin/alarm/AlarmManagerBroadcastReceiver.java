/*
 * Handles the alarm broadcast by posting the notification carried in the intent and starting
 * AlarmService with the sound and vibration flags. A partial wake lock is held around this work so
 * the CPU stays on until it is done.
 */
package com.lorvimex.androidplugin.alarm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

public class AlarmManagerBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "YOUR TAG");
		//Acquire the lock
		wl.acquire();

		Bundle extras = intent.getExtras();

		if(extras != null)
		{
			extras.getBoolean("onetime", false);
		}       

		Notification notif = intent.getParcelableExtra("alarmNotification");
		int notificationId = intent.getIntExtra("alarmNotificationId", 0);
		int alarmHasSound = intent.getIntExtra("alarmHasSound", 0);
		int alarmHasVibrate = intent.getIntExtra("alarmHasVibrate", 0);
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// A missing id reads as 0, so an alarm without an id, or without a notification, only
		// starts the service.
		if( notificationManager != null && notif != null && notificationId != 0){
			notificationManager.notify(notificationId, notif);
		}
		Intent service = new Intent(context, AlarmService.class);
		service.putExtra("alarmHasSound", alarmHasSound);
		service.putExtra("alarmHasVibrate", alarmHasVibrate);
		context.startService(service);

		// Released once the notification is posted and the service start has been requested.
		wl.release();
	}

}
