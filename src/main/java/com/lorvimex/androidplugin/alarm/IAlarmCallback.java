package com.lorvimex.androidplugin.alarm;

/**
 * Handed in by the game (Unity implements it with a proxy) to hear how loadAlarms went.
 */
public interface IAlarmCallback {
	void AlarmLoadComplete(String requestCodes);

	void AlarmLoadFail();
}
