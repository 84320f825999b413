package com.lorvimex.androidplugin.alarm;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.Vibrator;

/**
 * Rings a fired alarm: loops the app's raw "alert" sound and vibrates until stopped. The int
 * extras alarmHasSound and alarmHasVibrate choose each; an absent extra counts as 1.
 */
public class AlarmService extends Service {
	private MediaPlayer player;
	private Vibrator vibrator;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent.getIntExtra("alarmHasSound", 1) == 1 && player == null) {
			int alarmId = getResources().getIdentifier("alert", "raw", getPackageName());
			player = MediaPlayer.create(this, alarmId);
			if (player != null) {
				player.setLooping(true);
				player.start();
			}
		}
		if (intent.getIntExtra("alarmHasVibrate", 1) == 1) {
			vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			long pattern[] = { 0, 1000, 1000 };
			vibrator.vibrate(pattern, 0);
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
		if (vibrator != null)
			vibrator.cancel();
		super.onDestroy();
	}
}
