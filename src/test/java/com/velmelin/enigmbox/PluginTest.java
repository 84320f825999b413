/*
 * Robolectric tests for the Plugin activity, launched with a deep-link intent before each test and
 * reached mostly through its static bridge methods. They cover device facts, text overlays,
 * contacts and calendar backed by in-memory TableProvider tables, settings pages, audio,
 * brightness, torch, camera ISO, vibration, dialogs, ringtone, permissions, clipboard and
 * broadcast receivers. What reaches Unity is read from log lines under the tag "Unity", each
 * formatted as object.method: message; permission requests are read from the activity's shadow.
 */
package com.velmelin.enigmbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Process;
import android.os.Vibrator;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
	/**
	 * Launch URI for every test, also expected in the onCreate log and from getIntentDataString.
	 */
	private static final String LINK = "enigmbox://level/7";
	private ActivityController<Plugin> controller;
	private Plugin plugin;

	@Before
	public void launch() {
		controller = Robolectric.buildActivity(Plugin.class, new Intent(Intent.ACTION_VIEW, Uri.parse(LINK))).setup();
		plugin = controller.get();
	}

	/**
	 * Message text of every log line under the tag, in order; ScreenshotDetectionDelegateTest uses
	 * it too.
	 */
	static List<String> logs(String tag) {
		return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
	}

	private void grant(String... permissions) {
		shadowOf(plugin.getApplication()).grantPermissions(permissions);
	}

	private List<String> requested() {
		// Returns only the most recent permission request; earlier requests are not visible.
		return Arrays.asList(shadowOf(plugin).getLastRequestedPermission().requestedPermissions);
	}

	/**
	 * Takes alternating key, value arguments and stores each value as a string; an odd count
	 * throws ArrayIndexOutOfBoundsException on pairs[i + 1].
	 */
	private static ContentValues row(Object... pairs) {
		ContentValues values = new ContentValues();
		for (int i = 0; i < pairs.length; i += 2)
			values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
		return values;
	}

	/**
	 * The first column of every row from a raw query on the provider's database;
	 * try-with-resources closes the cursor even if a read throws.
	 */
	private List<String> column(TableProvider provider, String sql) {
		List<String> values = new ArrayList<>();
		try (Cursor c = provider.db.rawQuery(sql, null)) {
			while (c.moveToNext())
				values.add(c.getString(0));
		}
		return values;
	}

	@Test
	public void startMakesPluginUnitysActivityAndLogsTheLaunchUri() {
		// Plugin must install itself as UnityPlayer.currentActivity, which the static bridge
		// methods and ScreenshotDetectionDelegate depend on.
		assertSame(plugin, UnityPlayer.currentActivity);
		assertTrue(logs("[EnigmBoxPlugin]").contains("onCreate: getData: " + LINK));
	}

	@Test
	public void deepLinksReachUnityAndDeleteIntentClearsTheLaunchUri() {
		assertEquals(LINK, Plugin.getIntentDataString());
		controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("enigmbox://next")));
		// A later intent is not stored but forwarded to Unity as onNewIntent.
		assertEquals(Arrays.asList("EnigmBoxPlugin.onNewIntent: enigmbox://next"), logs("Unity"));
		Plugin.deleteIntent();
		// After deleteIntent the method returns the text "null", not a null reference.
		assertEquals("null", Plugin.getIntentDataString());
	}

	@Test
	public void deviceFacts() {
		ShadowBuild.setBrand("Brand");
		ShadowBuild.setManufacturer("Maker");
		ShadowBuild.setModel("Model");
		ShadowBuild.setProduct("Product");
		// The name joins brand, manufacturer, model and product with percent signs.
		assertEquals("Brand%Maker%Model%Product", Plugin.getDeviceName());
		assertEquals("normal", Plugin.getScreenSizeName());

		TelephonyManager telephony = plugin.getSystemService(TelephonyManager.class);
		shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
		// A phone type of none is enough for isTablet to report true here.
		assertTrue(Plugin.isTablet());
		shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_ABSENT);
		assertFalse(Plugin.hasSimCard());
		shadowOf(telephony).setSimState(TelephonyManager.SIM_STATE_READY);
		assertTrue(Plugin.hasSimCard());

		assertFalse(Plugin.hasMagneticSensor());
		shadowOf(plugin.getSystemService(SensorManager.class)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
		assertTrue(Plugin.hasMagneticSensor());

		assertFalse(Plugin.isWiredHeadsetOn());
		plugin.getSystemService(AudioManager.class).setWiredHeadsetOn(true);
		assertTrue(Plugin.isWiredHeadsetOn());

		plugin.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100));
		// With level 45 and scale 100 the expected result is 45.0.
		assertEquals(45.0f, Plugin.getBatteryLevel(), 0.001f);
	}

	private ViewGroup lastOverlay() {
		ViewGroup content = plugin.findViewById(android.R.id.content);
		// Each overlay is added last to the content view, as a layout whose first child is the
		// text or edit view.
		return (ViewGroup) content.getChildAt(content.getChildCount() - 1);
	}

	@Test
	public void textOverlaysAreAddedAndRemoved() {
		Plugin.addTextView("hello", 10, 20, 100, 50, 12, "#FF0000");
		ViewGroup textLayout = lastOverlay();
		TextView text = (TextView) textLayout.getChildAt(0);
		assertEquals("hello", text.getText().toString());
		assertEquals(Color.RED, text.getCurrentTextColor());
		// The second number argument, 20, comes back as the view's y.
		assertEquals(20f, text.getY(), 0f);

		Plugin.addEditText("name", 0, 0, 100, 50, 12, "#00FF00");
		ViewGroup editLayout = lastOverlay();
		EditText edit = (EditText) editLayout.getChildAt(0);
		assertEquals("name", edit.getText().toString());

		Plugin.removeTextView();
		Plugin.removeEditText();
		// Removal empties each layout; the layouts themselves are still held by the test.
		assertEquals(0, textLayout.getChildCount());
		assertEquals(0, editLayout.getChildCount());
	}

	private TableProvider contactsProvider() {
		// Registers an in-memory provider under the contacts authority with only the tables and
		// columns these tests use.
		return TableProvider.register(ContactsContract.AUTHORITY,
				"CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT)",
				"CREATE TABLE profile (_id INTEGER PRIMARY KEY, display_name TEXT)",
				"CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY, account_type TEXT, account_name TEXT)",
				"CREATE TABLE data (_id INTEGER PRIMARY KEY, raw_contact_id INTEGER, mimetype TEXT, data1 TEXT, data15 BLOB)");
	}

	private void addContactRow(String name) {
		plugin.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, row("display_name", name));
	}

	@Test
	public void contactsAreFoundListedAndAdded() {
		TableProvider contacts = contactsProvider();
		grant(permission.READ_CONTACTS);
		addContactRow("Ann Lee");
		addContactRow("Bob");
		plugin.getContentResolver().insert(ContactsContract.Profile.CONTENT_URI, row("display_name", "Me"));

		// Matching is by part of the name and ignores case: "ann" finds "Ann Lee".
		assertTrue(Plugin.isContactExists("ann"));
		assertFalse(Plugin.isContactExists("zed"));
		// Names come back joined by $; sorting makes the check independent of row order, and the
		// profile row "Me" must not appear.
		List<String> names = new ArrayList<>(Arrays.asList(Plugin.getContacts().split("\\$")));
		names.sort(null);
		assertEquals(Arrays.asList("Ann Lee", "Bob"), names);
		assertEquals("Me", Plugin.getCurrentProfile());

		Plugin.addContact("see you");
		// One raw contact is created; its data rows, in insert order, are expected to be the fixed
		// name, the given text three times, and a row with null data1.
		assertEquals(1, column(contacts, "SELECT _id FROM raw_contacts").size());
		assertEquals(Arrays.asList("EnigmBox (I love you)", "see you", "see you", "see you", null),
				column(contacts, "SELECT data1 FROM data WHERE raw_contact_id = 1 ORDER BY _id"));
	}

	@Test
	public void contactRulesPermissionCapEmojiAndOnce() {
		TableProvider contacts = contactsProvider();
		addContactRow("Zoe\uD83D\uDE00");
		// Without READ_CONTACTS the result is the text "null" and exactly that permission is
		// requested.
		assertEquals("null", Plugin.getContacts());
		assertEquals(Arrays.asList(permission.READ_CONTACTS), requested());

		grant(permission.READ_CONTACTS);
		// The surrogate pair after Zoe is stripped, and each name is followed by $.
		assertEquals("Zoe$", Plugin.getContacts());
		for (int i = 0; i < 60; i++)
			addContactRow("N" + i);
		// Of 61 contact rows only 51 names come back; split drops the trailing empty piece, so
		// each piece is one name.
		assertEquals(51, Plugin.getContacts().split("\\$").length);

		addContactRow("My EnigmBox");
		// With a contact named "My EnigmBox" present, addContact is expected to insert no raw
		// contact.
		Plugin.addContact("again");
		assertTrue(column(contacts, "SELECT _id FROM raw_contacts").isEmpty());
	}

	@Test
	public void settingsPagesAreOpened() {
		Plugin.openSettingsPage();
		// The details page is opened for a result, unlike the write-settings page below.
		Intent details = shadowOf(plugin).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
		assertEquals("package:com.velmelin.enigmbox", details.getDataString());

		Plugin.openWriteSettingsPage();
		Intent write = shadowOf(plugin).getNextStartedActivity();
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, write.getAction());
		assertEquals("package:com.velmelin.enigmbox", write.getDataString());

		Plugin.openNetworkPage();
		// The network page is addressed by the phone app's NetworkSetting class.
		assertEquals("com.android.phone.NetworkSetting", shadowOf(plugin).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void audioRouteSwitchesBetweenEarpieceAndSpeaker() {
		AudioManager audio = plugin.getSystemService(AudioManager.class);
		Plugin.useEarPiece();
		// Earpiece means in-communication mode with the speakerphone off; speaker means normal
		// mode with it on.
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, audio.getMode());
		assertFalse(audio.isSpeakerphoneOn());
		Plugin.useSpeaker();
		assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
		assertTrue(audio.isSpeakerphoneOn());
	}

	@Test
	public void volumeAndSilentMode() {
		AudioManager audio = plugin.getSystemService(AudioManager.class);
		shadowOf(audio).setStreamMaxVolume(20);
		assertEquals(20, Plugin.getMaxVolume());
		Plugin.setVolume(5);
		assertEquals(5, Plugin.getVolume());

		audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
		assertTrue(Plugin.isSilentMode());
		audio.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		assertFalse(Plugin.isSilentMode());
	}

	@Test
	public void brightnessIsWrittenAndRead() {
		// canWrite is true in the default setup, so setBrightness stores the value in system
		// settings and manual mode is reported.
		assertTrue(Plugin.canWrite());
		Plugin.setBrightness(120);
		assertEquals(120, Settings.System.getInt(plugin.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
		assertEquals(120, Plugin.getBrightness());
		assertEquals(Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL, Plugin.getBrightnessMode());
	}

	@Test
	public void brightnessIsNotWrittenWithoutTheWriteSettingsRight() {
		// Setting the write-settings app op to errored makes canWrite false; setBrightness then
		// leaves the setting unset, read back as the -1 default.
		shadowOf(plugin.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
				Process.myUid(), plugin.getPackageName(), AppOpsManager.MODE_ERRORED);
		assertFalse(Plugin.canWrite());
		Plugin.setBrightness(30);
		assertEquals(-1, Settings.System.getInt(plugin.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
	}

	@Test
	public void torchTurnsOnAndOffAndItsCallbackCanBeUnregistered() throws Exception {
		shadowOf(plugin.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
		CameraManager cameras = plugin.getSystemService(CameraManager.class);
		shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
		Plugin.destroyFlashlight();
		Plugin.initFlashlight();
		Plugin.registerTorchCallback();

		Plugin.flashlightOn();
		assertTrue(shadowOf(cameras).getTorchMode("0"));
		Plugin.flashlightOff();
		assertFalse(shadowOf(cameras).getTorchMode("0"));
		// Each torch change reaches Unity through the registered callback as TorchModeChanged with
		// the new state.
		assertEquals(Arrays.asList("EnigmBoxPlugin.TorchModeChanged: true", "EnigmBoxPlugin.TorchModeChanged: false"), logs("Unity"));

		Plugin.unregisterTorchCallback();
		Plugin.flashlightOn();
		Plugin.flashlightOff();
		// After unregistering, further toggles add no messages, so the count stays at 2.
		assertEquals(2, logs("Unity").size());
	}

	@Test
	public void cameraIsoIsSetAndRead() {
		Plugin.setCameraIso("400");
		assertEquals("400", Plugin.getCameraIso());

		Camera camera = Camera.open();
		Camera.Parameters params = camera.getParameters();
		// getCameraIsoValues is expected to return this iso-values parameter verbatim.
		params.set("iso-values", "auto,100,400");
		camera.setParameters(params);
		camera.release();
		assertEquals("auto,100,400", Plugin.getCameraIsoValues());
	}

	@Test
	public void vibrationRunsForATimeOrAPatternAndStops() {
		Plugin.initVibration();
		ShadowVibrator vibrator = shadowOf(plugin.getSystemService(Vibrator.class));
		Plugin.vibrate(300);
		assertTrue(vibrator.isVibrating());
		assertEquals(300, vibrator.getMilliseconds());
		long[] pattern = { 0, 100, 200 };
		// Repeat 1 restarts the pattern from its second entry after each pass.
		Plugin.vibrate(pattern, 1);
		assertArrayEquals(pattern, vibrator.getPattern());
		assertEquals(1, vibrator.getRepeat());
		Plugin.stopVibrate();
		assertFalse(vibrator.isVibrating());
	}

	@Test
	public void alertDialogShowsItsTextsAndCloses() {
		Plugin.alertDialog("Title", "Message", "OK");
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("Title", shadowOf(dialog).getTitle().toString());
		assertEquals("Message", shadowOf(dialog).getMessage().toString());
		assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		// Idling the main looper lets the dismissal posted by the button click run before checking
		// isShowing.
		ShadowLooper.idleMainLooper();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void ringtonePlaysAndStops() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		Plugin.playRingtone();
		// The player lives in Plugin's static field mp, read by reflection.
		MediaPlayer player = ReflectionHelpers.getStaticField(Plugin.class, "mp");
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
		assertTrue(player.isLooping());
		assertEquals(AudioManager.STREAM_RING, shadowOf(player).getTheAudioStreamType());
		Plugin.stopRingtone();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		// stopRingtone releases the player and clears the static field.
		assertNull(ReflectionHelpers.getStaticField(Plugin.class, "mp"));
	}

	@Test
	public void ringtoneWithoutAPlayerSendsLogError() {
		// No media info provider is set here, so the shadow player can't load the ringtone; Plugin
		// is expected to send LogError to Unity and leave mp null.
		Plugin.playRingtone();
		assertTrue(logs("Unity").get(0).startsWith("EnigmBoxPlugin.LogError: "));
		assertNull(ReflectionHelpers.getStaticField(Plugin.class, "mp"));
	}

	private TableProvider calendarProvider() {
		return TableProvider.register(CalendarContract.AUTHORITY,
				"CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, description TEXT,"
						+ " eventColor INTEGER, hasAlarm INTEGER, rrule TEXT, dtstart INTEGER, dtend INTEGER,"
						+ " allDay INTEGER, eventTimezone TEXT, eventStatus INTEGER)");
	}

	@Test
	public void calendarEventIsAddedOnce() {
		TableProvider calendar = calendarProvider();
		grant(permission.READ_CALENDAR, permission.WRITE_CALENDAR);
		assertFalse(Plugin.checkIfEventExists());
		// A second add with the same arguments must not create another row.
		Plugin.addCalendarEvent(2, "Anniversary", "2026-07-21");
		assertTrue(Plugin.checkIfEventExists());
		Plugin.addCalendarEvent(2, "Anniversary", "2026-07-21");
		// One row: calendar 2, the title, a fixed description, a yearly rule limited to three
		// occurrences, and status 1.
		assertEquals(Arrays.asList("2|Anniversary|EnigmBox\u2665|FREQ=YEARLY;COUNT=3|1"), column(calendar,
				"SELECT calendar_id || '|' || title || '|' || description || '|' || rrule || '|' || eventStatus FROM events"));
	}

	@Test
	public void calendarAsksForItsPermissionsAndWritesNothingWithout() {
		TableProvider calendar = calendarProvider();
		Plugin.addCalendarEvent(2, "Anniversary", "2026-07-21");
		// Each call without permission requests only the one it needs: write for adding, read for
		// checking.
		assertEquals(Arrays.asList(permission.WRITE_CALENDAR), requested());
		assertFalse(Plugin.checkIfEventExists());
		assertEquals(Arrays.asList(permission.READ_CALENDAR), requested());
		assertTrue(column(calendar, "SELECT _id FROM events").isEmpty());
	}

	@Test
	public void storagePermissionIsAskedForThenGranted() {
		// The first check returns false and requests WRITE_EXTERNAL_STORAGE.
		assertFalse(plugin.isStoragePermissionGranted());
		assertEquals(Arrays.asList(permission.WRITE_EXTERNAL_STORAGE), requested());
		grant(permission.WRITE_EXTERNAL_STORAGE);
		assertTrue(plugin.isStoragePermissionGranted());
	}

	@Test
	public void clipboardKeepsTheText() {
		// An empty clipboard reads as an empty string.
		assertEquals("", Plugin.getClipboard());
		Plugin.setClipboard("4321");
		assertEquals("4321", Plugin.getClipboard());
	}

	@Test
	public void callStateAndShutdownReachUnity() {
		Plugin.addReceivers();
		plugin.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
		ShadowLooper.idleMainLooper();
		// The RINGING phone state reaches Unity as onCallReceived with 1.
		assertEquals(Arrays.asList("EnigmBoxPlugin.onCallReceived: 1"), logs("Unity"));

		plugin.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		ShadowLooper.idleMainLooper();
		assertEquals("EnigmBoxPlugin.onShutdown: ", logs("Unity").get(1));
		// After shutdown no Receiver instance is left registered.
		assertTrue(shadowOf(plugin.getApplication()).getRegisteredReceivers().stream()
				.noneMatch(w -> w.broadcastReceiver instanceof Receiver));
	}

	@Test
	public void debugModeAndBridgeChecks() {
		Plugin.Test();
		Plugin.hasSimCard2();
		// These two calls only write fixed log lines under their own tags.
		assertEquals(Arrays.asList("test"), logs("Test"));
		assertEquals(Arrays.asList("???"), logs("hasSimCard"));

		Plugin.setDebug(true);
		Plugin.addTextView("debug", 0, 0, 100, 50, 12, "#FFFFFF");
		Plugin.setDebug(false);
		TextView text = (TextView) lastOverlay().getChildAt(0);
		// The view made while debug was on keeps its background color after setDebug(false).
		assertEquals(0x88000000, ((ColorDrawable) text.getBackground()).getColor());
	}
}
