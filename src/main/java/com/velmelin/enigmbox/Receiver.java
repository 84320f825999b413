/*
 * Reacts to two system broadcasts and forwards them to Plugin. On device shutdown it calls
 * Plugin.onShutdown and then Plugin.removeReceivers; on a phone state change it turns the
 * EXTRA_STATE string into a TelephonyManager.CALL_STATE_* int and passes it to
 * Plugin.onCallReceived.
 */
package com.velmelin.enigmbox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

public class Receiver extends BroadcastReceiver {
    private static final String TAG = "ShutdownReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, "onReceive " + context + " " + intent);

        if (Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
            Log.i(TAG, "ACTION_SHUTDOWN");
            Plugin.onShutdown();
            Plugin.removeReceivers();
        }

        // Checked independently of the shutdown branch, but only one of the two actions can match
        // a given intent.
        if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equalsIgnoreCase(
                intent.getAction().intern())) {
            Log.i(TAG, "PHONE_STATE");
            // Fetch the new phone state
            String newPhoneState = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
            // Starts as idle, so a state string matching none of the three constants is reported
            // as idle.
            int state = TelephonyManager.CALL_STATE_IDLE;

            // Map the phone state: 0 = idle, 1 = ringing, 2 = off hook
            if(newPhoneState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                state = TelephonyManager.CALL_STATE_IDLE;
            } else if (newPhoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                state = TelephonyManager.CALL_STATE_OFFHOOK;
            } else if (newPhoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                state = TelephonyManager.CALL_STATE_RINGING;
            }

            Plugin.onCallReceived(state);
            Log.i(TAG, "State: " + state);
        }
    }
}
