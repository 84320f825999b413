// Plain stand-in for Unity's player, which hosts this plug-in and is not rebuilt here. It holds only
// the members the plug-in calls; a message to the game is written as one log line.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
	public static Activity currentActivity;

	public static void UnitySendMessage(String gameObject, String method, String message) {
		Log.i("Unity", gameObject + "." + method + ": " + message);
	}
}
