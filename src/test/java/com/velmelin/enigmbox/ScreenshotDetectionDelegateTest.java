/*
 * Robolectric tests of Plugin's screenshot detection. Each test registers an in-memory media store
 * table and starts detection, then either inserts an image row and notifies the resolver, or fakes
 * a running service, and checks what reached Unity under the "Unity" log tag.
 */
package com.velmelin.enigmbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScreenshotDetectionDelegateTest {
	private Plugin plugin;

	@Before
	public void launchAndDetect() {
		plugin = Robolectric.buildActivity(Plugin.class).setup().get();
		TableProvider.register(MediaStore.AUTHORITY, "CREATE TABLE external (_id INTEGER PRIMARY KEY, _data TEXT)");
		// The static flag is reset before each start, so a value left by an earlier test can't
		// change whether detection starts.
		Plugin.detectScreenShotServiceInit = false;
		Plugin.detectScreenShotService();
	}

	private void addImage(String path) {
		ContentResolver resolver = plugin.getContentResolver();
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DATA, path);
		Uri row = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		// notifyChange on the new row's URI reaches the observer registered on the images URI with
		// descendants; idling the main looper runs its callback.
		resolver.notifyChange(row, null);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void newScreenshotIsSentWithItsPath() {
		addImage("/sdcard/Pictures/Screenshots/Screenshot_20261217.png");
		assertEquals(Arrays.asList("EnigmBoxPlugin.ScreenShotDetected: /sdcard/Pictures/Screenshots/Screenshot_20261217.png"),
				PluginTest.logs("Unity"));
	}

	@Test
	public void otherPhotoSendsNothing() {
		addImage("/sdcard/DCIM/Camera/IMG_0001.jpg");
		// A path without "screenshot" in it must send nothing.
		assertTrue(PluginTest.logs("Unity").isEmpty());
	}

	@Test
	public void runningScreenshotServiceIsSentByThePoll() {
		ActivityManager.RunningServiceInfo service = new ActivityManager.RunningServiceInfo();
		service.process = "com.android.systemui:screenshot";
		shadowOf(plugin.getSystemService(ActivityManager.class)).setServices(Arrays.asList(service));
		// A service whose process name contains "screenshot" is expected to be reported by a timed
		// poll, with an empty path; advancing the main looper three seconds lets that poll run.
		ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
		assertEquals(Arrays.asList("EnigmBoxPlugin.ScreenShotDetected: "), PluginTest.logs("Unity"));
	}
}
