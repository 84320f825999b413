/*
 * Registers a content observer on the external images URI; on each change it queries the changed
 * URI's file path and sends that path to Unity's EnigmBoxPlugin object as ScreenShotDetected when
 * the path contains "screenshot" in any letter case.
 */
package com.velmelin.enigmbox;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.unity3d.player.UnityPlayer;

/**
 * Watches the media store for new images and tells Unity when one's path names a screenshot.
 */
public class ScreenshotDetectionDelegate {
	public void startScreenshotDetection() {
		// The handler ties callbacks to the main thread's looper, so onChange runs there.
		ContentObserver observer = new ContentObserver(new Handler(Looper.getMainLooper())) {
			@Override
			public void onChange(boolean selfChange, Uri uri) {
				Cursor cursor = UnityPlayer.currentActivity.getContentResolver().query(uri,
						new String[] { MediaStore.Images.Media.DATA }, null, null, null);
				if (cursor == null)
					return;
				if (cursor.moveToFirst()) {
					String path = cursor.getString(0);
					// Lowercasing first lets Screenshots, SCREENSHOT and screenshot folders all
					// match; a null path or an empty cursor sends nothing.
					if (path != null && path.toLowerCase().contains("screenshot"))
						UnityPlayer.UnitySendMessage("EnigmBoxPlugin", "ScreenShotDetected", path);
				}
				cursor.close();
			}
		};
		// Passing true also reports changes to descendant URIs, such as one inserted image row,
		// which is the URI onChange then queries.
		UnityPlayer.currentActivity.getContentResolver().registerContentObserver(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, observer);
	}
}
