/*
 * Exposes device features to a Unity game as static methods on the activity that hosts the Unity
 * player: deep-link intents, overlay text views, contacts, calendar events, brightness, audio
 * routing and volume, flashlight, vibration, ringtone playback, clipboard, battery and hardware
 * probes. Results either come back as return values or go to the Unity object "EnigmBoxPlugin"
 * through UnitySendMessage, which also receives every caught exception under "LogError". Most
 * methods reach the activity through UnityPlayer.currentActivity, so they need a running activity.
 * Static fields cache services and state between calls: the audio manager, vibrator, camera
 * manager and torch state, the media player, the overlay layouts and the broadcast receiver.
 * Paired calls such as addReceivers/removeReceivers, registerTorchCallback/unregisterTorchCallback
 * and initRingtone/destroyRingtone share these fields and guard against running twice.
 */
package com.velmelin.enigmbox;

import android.Manifest;
import android.Manifest.permission;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;
import com.vdurmont.emoji.EmojiParser;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Random;

public class Plugin extends UnityPlayerActivity {
	/**
	 * Set in the constructor to the most recently created activity; the static methods use
	 * UnityPlayer.currentActivity instead.
	 */
	private static Plugin instance;

	/**
	 * Wrapper layouts for the single overlay EditText and TextView; each add method clears the
	 * previous one first, so at most one of each is held here.
	 */
	private static RelativeLayout layoutEditText;
	private static RelativeLayout layoutTextView;
	/**
	 * When true, overlays get a translucent dark background, getContactNames logs a name and
	 * checkIfEventExists shows a toast.
	 */
	private static boolean isDebug = false;

    private static final int REQUEST_APP_SETTINGS = 168;
    private static final int PERMISSIONS_REQUEST_READ_CONTACTS = 100;

	private static ScreenshotDetectionDelegate screenshotDetectionDelegate;
	/**
	 * Guards detectScreenShotService so the delegate and the polling loop are started only once
	 * per process.
	 */
	public static Boolean detectScreenShotServiceInit = false;

    private static final String TAG = "[EnigmBoxPlugin]";

	// AudioManager
	private static AudioManager mAudioMgr = null;

	// Flash
	public static String mCameraId;
	/**
	 * Torch state as last set by flashlightOn/flashlightOff; it is not read back from the device,
	 * so flashlightOn is skipped while it is true even if the torch was turned off elsewhere.
	 */
	public static Boolean isFlash = false;
	/**
	 * Set once a torch callback is registered, so registerTorchCallback does not register a second
	 * one; cleared by unregisterTorchCallback.
	 */
	public static boolean torchCallbackInitialized = false;
	public static CameraManager mCameraManager;
	private static CameraManager.TorchCallback torchCallback;


	public Plugin() {
		instance = this;
		Log.d(TAG, "Constructor");
	}

	@Override protected	void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		Log.d(TAG, "onCreate");

		// Logs the URI the activity was launched with, if any; nothing is forwarded to Unity here,
		// since Unity reads it later through getIntentDataString.
		Intent intent = getIntent();
		Uri uri = intent.getData();
		if (uri != null) {
			Log.d(TAG, "onCreate: getData: " + uri.toString());
		}

	}
	@Override public void onResume() {
		super.onResume();
		// getIntent still returns the launch intent here unless onNewIntent or deleteIntent
		// changed it, so the same URI can be logged on every resume.
		Intent intent = getIntent();
		Uri uri = intent.getData();
		if (uri != null) {
			Log.d(TAG, "onResume: getData: " + uri.toString());
		}
	}
	@Override public	void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}

	public static void setDebug(boolean debug){
		isDebug = debug;
	}

	/**
	 * Called for deep links that arrive while the activity already exists; the URI is sent to the
	 * Unity method onNewIntent as a string, while intents without data are only logged.
	 */
	@Override protected	void onNewIntent(Intent intent) {
		Log.d(TAG, "onNewIntent " + intent);
		super.onNewIntent(intent);
		Uri uri = intent.getData();
		Log.d(TAG, "uri "+  uri);
		if (uri != null) {
			Log.d(TAG, "URI : " + uri.toString());
			UnityPlayer.UnitySendMessage("EnigmBoxPlugin", "onNewIntent", uri.toString());
		}
	}

	/**
	 * Returns the literal string "null" rather than a Java null when there is no intent or no
	 * data, so the Unity side compares against that text.
	 */
	public static String getIntentDataString(){
		Intent intent = UnityPlayer.currentActivity.getIntent();

		if(intent != null && intent.getDataString() != null){
			return intent.getDataString();
		}
		else{
			return "null";
		}
	}

	/**
	 * Strips the action, extras, data and flags from the current launch intent so a consumed deep
	 * link is not handled again; afterwards getIntentDataString returns "null" and onResume logs
	 * nothing.
	 */
	public static void deleteIntent(){
		Log.d(TAG, "deleteIntent ");
		Intent intent = UnityPlayer.currentActivity.getIntent();
		intent.removeExtra("key");
		intent.setAction("");
		intent.putExtra("used", true);
		intent.replaceExtras(new Bundle());
		intent.setData(null);
		intent.setFlags(0);
	}


    /**
     * Joins brand, manufacturer, model and product with '%' separators, for example
     * "brand%maker%model%product"; the Unity side splits on '%'. On an exception it reports the
     * error and returns an empty string.
     */
    public static String getDeviceName() {
        String manufacturer = null;
        String model = null;
        String productNumber = null;
        String brand = null;
        try
        {
            // manufacturer
            manufacturer = Build.MANUFACTURER;

            // model
            model = Build.MODEL;

            // productNumber
            productNumber = Build.PRODUCT;

            // brand
            brand = Build.BRAND;

            Log.d(TAG, brand+"%"+manufacturer+"%"+model+"%"+productNumber);

            return (brand+"%"+manufacturer+"%"+model+"%"+productNumber);
        }
        catch(Exception e)
        {
            e.printStackTrace();
            UnityPlayer.UnitySendMessage("EnigmBoxPlugin", "LogError", e.toString());
            return("");
        }
    }

	public static String getScreenSizeName(){
		// screenLayout packs several flags; masking with SCREENLAYOUT_SIZE_MASK keeps only the
		// size bucket, which the switch maps to a name, with "undefined" for any other value.
		int size = UnityPlayer.currentActivity.getApplicationContext().getResources().getConfiguration().screenLayout &
				Configuration.SCREENLAYOUT_SIZE_MASK;

		switch (size) {
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
				return "small";
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
				return "normal";
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				return "large";
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
				return "xlarge";
			default:
				return "undefined";
		}
	}

	/**
	 * Creates an editable, selectable, centred text overlay at pixel position (x, y) with the
	 * given size in points and a color string accepted by Color.parseColor, such as "#FF0000";
	 * work is posted to the UI thread because views may only be touched there.
	 */
	public static void addEditText(final String text, final int x, final int y, final int width, final int height, final int size, final String color){
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, "addEditText");
				// This runnable already runs on the UI thread, so the runOnUiThread call inside
				// removeEditText executes immediately and the old overlay is cleared before the
				// new one is built.
				removeEditText();
				EditText editText = new EditText(UnityPlayer.currentActivity.getApplicationContext());
				editText.setText(text);
				editText.setTextSize(TypedValue.COMPLEX_UNIT_PT, size);
				editText.setBackground(null);
				editText.setEnabled(true);
				editText.setTextIsSelectable(true);
				editText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
				editText.setGravity(Gravity.CENTER);
				editText.setWidth(width);
				editText.setHeight(height);
				editText.setX(x);
				editText.setY(y);
				// Color.parseColor throws IllegalArgumentException for an unrecognised string; it
				// is not caught here, so the bad color surfaces as a UI-thread exception.
				editText.setTextColor(Color.parseColor(color));
				editText.bringToFront();
				if(isDebug)
					editText.setBackgroundColor(Color.parseColor("#88000000"));

				// Parent RelativeLayout
				RelativeLayout parentLayout = new RelativeLayout(UnityPlayer.currentActivity.getApplicationContext());
				RelativeLayout.LayoutParams parParam = new RelativeLayout.LayoutParams(320, 480);
				parentLayout.setLayoutParams(parParam);
				parentLayout.addView(editText);
				parentLayout.setGravity(Gravity.CENTER);
				parentLayout.bringToFront();

				// Kept so the next removeEditText or addEditText can find and clear this overlay.
				layoutEditText = parentLayout;

				// Adds the wrapper over the Unity view; the layout params passed here apply to the
				// wrapper in place of the ones set above.
				UnityPlayer.currentActivity.addContentView(parentLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			}
		});
	}

	/**
	 * Empties the wrapper and forgets it; the emptied wrapper itself stays attached to the content
	 * view.
	 */
	public static void removeEditText(){
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(layoutEditText != null){
					layoutEditText.removeAllViews();
					layoutEditText = null;
				}
			}
		});
	}

	/**
	 * Same layout steps as addEditText but with a TextView, which has no default background to
	 * clear; the text stays selectable so it can be copied.
	 */
	public static void addTextView(final String text, final int x, final int y, final int width, final int height, final int size, final String color){
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.i(TAG, "addTextView");
				removeTextView();
				TextView textView = new TextView(UnityPlayer.currentActivity.getApplicationContext());
				textView.setText(text);
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PT, size);
				textView.setEnabled(true);
				textView.setWidth(width);
				textView.setHeight(height);
				textView.setTextIsSelectable(true);
				textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
				textView.setTextColor(Color.parseColor(color));
				textView.setGravity(Gravity.CENTER);
				textView.setX(x);
				textView.setY(y);
				textView.bringToFront();

				if(isDebug)
					textView.setBackgroundColor(Color.parseColor("#88000000"));

				// Parent RelativeLayout
				RelativeLayout parentLayout = new RelativeLayout(UnityPlayer.currentActivity.getApplicationContext());
				RelativeLayout.LayoutParams parParam = new RelativeLayout.LayoutParams(320, 480);
				parentLayout.setLayoutParams(parParam);
				parentLayout.addView(textView);
				parentLayout.setGravity(Gravity.CENTER);
				parentLayout.bringToFront();

				UnityPlayer.currentActivity.addContentView(parentLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
				// Assigned after addContentView, unlike addEditText; both orders leave the field
				// pointing at the wrapper once the runnable finishes.
				layoutTextView = parentLayout;
			}
		});
	}

    /**
     * Mirrors removeEditText: clears the TextView from its wrapper on the UI thread and drops the
     * reference.
     */
    public static void removeTextView(){
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
			public void run() {
				Log.i(TAG, "removeTextView");
                if(layoutTextView != null){
					layoutTextView.removeAllViews();
                    layoutTextView = null;
                }
            }
        });
	}

	public static Boolean isContactExists(String contactName) {
	    Cursor cursor = UnityPlayer.currentActivity.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
	    while (cursor.moveToNext()) {
	        String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
	        if(name != null && contactName != null && name.toLowerCase().contains(contactName.toLowerCase())){
	            cursor.close();
	            return (true);
	        }
	    }
	    cursor.close();
	    return(false);
	}

	/**
	 * Returns up to 51 randomly ordered contact names, each followed by '$', or the string "null"
	 * after asking for READ_CONTACTS on Android 6.0 and later; the caller must call again once the
	 * user has answered the prompt.
	 */
	public static String getContacts() {
		Log.i(TAG, "getContacts");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
		    String[] PERMISSIONS = {permission.READ_CONTACTS};

			if(UnityPlayer.currentActivity.checkSelfPermission(permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED){
				UnityPlayer.currentActivity.requestPermissions(PERMISSIONS, PERMISSIONS_REQUEST_READ_CONTACTS);
				return("null");
			}
		}

		List<String> list = getContactNames();

		long seed = System.nanoTime();
		// Seeding with nanoTime gives a different order on each call, so the Unity side sees a
		// different subset when there are more than 51 contacts.
		Collections.shuffle(list, new Random(seed));

		String concat = "";
		int counter = 0;
		for( String n : list){
			concat += n + "$";
			counter+=1;
			// counter is checked after the name is appended, so the loop stops once 51 names are
			// in the string; with three contacts "Ann", "Bob", "Cy" the result is something like
			// "Bob$Cy$Ann$".
			if(counter > 50)
				break;
		}

		try{
			// Emoji are stripped from the joined string; if the parser throws, the string is kept
			// with its emoji.
			concat = EmojiParser.removeAllEmojis(concat);
		}catch(Exception e){
			e.printStackTrace();
		}

		try {
			// Encoding to UTF-8 and decoding again yields the same text for well-formed strings.
			byte[] bytes = concat.getBytes("UTF-8");
			concat = new String(bytes, "UTF-8");
		}catch(Exception e){
			e.printStackTrace();
		}

		Log.i("getContacts", concat );

		return(concat);
	}

	/**
	 * Reads the display name of every contact in provider order; a contact without a display name
	 * adds a null entry, which the concatenation in getContacts turns into "null$".
	 */
	private static List<String> getContactNames() {
		List<String> contacts = new ArrayList<>();
		// Get the ContentResolver
		ContentResolver cr = UnityPlayer.currentActivity.getContentResolver();
		// Get the Cursor of all the contacts
		Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null,
				null);
		String name = "";
		// Move the cursor to first. Also check whether the cursor is empty or not.
		if (cursor.moveToFirst()) {
			// Iterate through the cursor
			do {
				// Get the contacts name
				name = cursor.getString(cursor
						.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				contacts.add(name);
			} while (cursor.moveToNext());

		}
		// name holds only the last contact read, or an empty string when there were none.
		if(isDebug)
			Log.i( "getContactNames", name );
		// Close the cursor
		cursor.close();
		return contacts;
	}

	/**
	 * Reads the device owner's profile contact and returns its display name, or the string "null"
	 * when no profile row exists.
	 */
	public static String getCurrentProfile()
	{
		Log.i(TAG, "getCurrentProfile");

		Cursor c = UnityPlayer.currentActivity.getApplication().getContentResolver().query(ContactsContract.Profile.CONTENT_URI, null, null, null, null);
		int count = c.getCount();
		String profileName="null";

		if (count == 0) {
			Log.i( "getCurrentProfile", "No default profile selected" );
			c.close();
			return (profileName);
		}

		Log.i("getCurrentProfile", Integer.toString( count ) );
		// Only the first profile row is used when the provider returns more than one.
		c.moveToFirst();
		profileName = c.getString( c.getColumnIndex( ContactsContract.Contacts.DISPLAY_NAME ) );
		c.close();
		Log.i( "getCurrentProfile", profileName );
		return (profileName);
	} // End getCurrentProfile()


	/**
	 * Inserts one local contact whose nickname, company, note and website all carry the given
	 * message and whose photo is the app icon, unless a contact matching "EnigmBox" already
	 * exists, which makes repeated calls a no-op.
	 */
	public static void addContact(String message){
		Log.i(TAG, "addContact " + message);
		String contactName = "EnigmBox";

		if(isContactExists(contactName ))
			return;

		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			// Empty account type and name create a raw contact that belongs to no sync account;
			// this insert must stay at index 0 because every later operation back-references its
			// result.
			ops.add(ContentProviderOperation.newInsert(
					RawContacts.CONTENT_URI)
					.withValue(RawContacts.ACCOUNT_TYPE, "")
					.withValue(RawContacts.ACCOUNT_NAME, "").build());

		try{
			// withValueBackReference(RAW_CONTACT_ID, 0) fills the raw contact id from the result
			// of operation 0 when the batch runs, so all data rows attach to the contact created
			// above.
			ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI)
					.withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValue(Data.MIMETYPE, ContactsContract.CommonDataKinds.Nickname.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Nickname.NAME, "EnigmBox (I love you)").build());


			ops.add(ContentProviderOperation.newInsert(
					ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID,0)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Organization.COMPANY, message).build());

			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
					.withValue(CommonDataKinds.Note.NOTE, message).build());

			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(ContactsContract.Data.RAW_CONTACT_ID, 0)
					.withValue(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Website.URL, message).build());
		}catch (Exception e){
			e.printStackTrace();
			UnityPlayer.UnitySendMessage("EnigmBoxPlugin", "LogError", e.toString());
		}

		try {
			// The app icon is rendered to a bitmap and stored as a full-quality JPEG; if this step
			// fails the contact is still added without a photo.
			Bitmap photo = getBitmapFromDrawable(UnityPlayer.currentActivity.getPackageManager().getApplicationIcon(UnityPlayer.currentActivity.getApplicationInfo()));
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			photo.compress(Bitmap.CompressFormat.JPEG, 100, stream);
			byte[] byteArray = stream.toByteArray();
			ops.add(ContentProviderOperation.newInsert(ContactsContract.Data.CONTENT_URI)
					.withValueBackReference(Data.RAW_CONTACT_ID, 0)
					.withValue(Data.MIMETYPE, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE)
					.withValue(ContactsContract.CommonDataKinds.Photo.PHOTO, byteArray).build());
		}catch (Exception e){
			e.printStackTrace();
			UnityPlayer.UnitySendMessage("EnigmBoxPlugin", "LogError", e.toString());
		}

		try{
			// applyBatch runs all collected operations in one call under the contacts authority;
			// its failures are reported to Unity and do not propagate.
			UnityPlayer.currentActivity.getContentResolver().applyBatch(
					ContactsContract.AUTHORITY, ops);
			Log.i( "Add Contact", "Contact added!" );
		}catch(Exception e){
			e.printStackTrace();
			UnityPlayer.UnitySendMessage("EnigmBoxPlugin", "LogError", e.toString());
		}

	}

	private static Bitmap getBitmapFromDrawable(Drawable drawable) {
		// The bitmap takes the drawable's intrinsic size; a drawable without one reports -1,
		// createBitmap then throws, and the photo step in addContact catches it.
		Bitmap bitmap = Bitmap.createBitmap (drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		// Bounds must match the canvas before draw, otherwise the drawable paints at its previous
		// bounds.
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}

	/**
	 * Starts the screenshot detection delegate and a polling loop that sends "ScreenShotDetected"
	 * to Unity whenever a running service process named "com.android.systemui:screenshot" is
	 * found.
	 */
	public static void detectScreenShotService(){
		if(detectScreenShotServiceInit)
			return;

		if( screenshotDetectionDelegate == null)
			screenshotDetectionDelegate = new ScreenshotDetectionDelegate();
        screenshotDetectionDelegate.startScreenshotDetection();
		detectScreenShotServiceInit = true;

		Log.i("detectScreenShotService", "start");

		// look for screen shot
		final Handler handler = new Handler();
		final ActivityManager am = (ActivityManager)UnityPlayer.currentActivity.getSystemService(ACTIVITY_SERVICE);
		handler.postDelayed(new Runnable() {
			public void run() {
				// Asks for at most 200 running services; the message is sent once per matching
				// entry on each pass, so one screenshot can be reported on several consecutive
				// passes.
				List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(200);
				int i = 0;
				while (i < services.size())
				{
					ActivityManager.RunningServiceInfo serviceInfo = services.get(i);
					String process = serviceInfo.process;
					if (process.equals("com.android.systemui:screenshot")) {
						UnityPlayer.UnitySendMessage("EnigmBoxPlugin", "ScreenShotDetected", "");
					}
					i++;
				}
				// The runnable re-posts itself, so polling repeats every 3000 ms for the life of
				// the process with no stop method.
				handler.postDelayed(this, 3000);
			}
		}, 3000);

	}

	/**
	 * Opens this app's system details page, where the user can grant permissions that were denied.
	 */
	public static void openSettingsPage() {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + UnityPlayer.currentActivity.getPackageName()));
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		UnityPlayer.currentActivity.startActivityForResult(intent, REQUEST_APP_SETTINGS);
	}

	/**
	 * Opens the screen where the user can allow this app to modify system settings, which
	 * setBrightness needs on Android 6.0 and later.
	 */
	public static void openWriteSettingsPage() {
		Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
		intent.setData(Uri.parse("package:" + UnityPlayer.currentActivity.getApplicationContext().getPackageName()));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		UnityPlayer.currentActivity.startActivity(intent);
	}

	public static void openNetworkPage() {
		Intent intent = new Intent(Intent.ACTION_MAIN);
		// Targets a specific activity by package and class name, so startActivity throws if the
		// device has no such activity.
		intent.setClassName("com.android.phone", "com.android.phone.NetworkSetting");
		UnityPlayer.currentActivity.startActivity(intent);
	}

	/**
	 * Routes audio to the earpiece by entering communication mode and turning the speakerphone
	 * off; the AudioManager is fetched once and cached for both routing methods.
	 */
	public static void useEarPiece() {
		Log.i("Audio", "EarPiece");
		try {
			if (mAudioMgr == null) {
				mAudioMgr = (AudioManager) UnityPlayer.currentActivity.getSystemService(UnityPlayerActivity.AUDIO_SERVICE);
			}
			mAudioMgr.setMode(AudioManager.MODE_IN_COMMUNICATION);
			mAudioMgr.setSpeakerphoneOn(false);
		} catch (Exception e) {
			UnityPlayer.UnitySendMessage("EnigmBoxPlugin", "LogError", e.toString());
		}
	}

	/**
	 * Reverses useEarPiece, turning the speakerphone on before returning to normal mode.
	 */
	public static void useSpeaker() {
		Log.i("Audio", "Speaker");
		try {
			if (mAudioMgr == null) {
				mAudioMgr = (AudioManager) UnityPlayer.currentActivity.getSystemService(UnityPlayerActivity.AUDIO_SERVICE);
			}
			mAudioMgr.setSpeakerphoneOn(true);
			mAudioMgr.setMode(AudioManager.MODE_NORMAL);
		} catch (Exception e) {
			UnityPlayer.UnitySendMessage("EnigmBoxPlugin", "LogError", e.toString());
		}
	}

	public static boolean isTablet() {
		// Treats a device with no telephony radio (phone type NONE) as a tablet.
		return ((TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE)).getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;
	}

	public static void hasSimCard2() {
		Log.i("hasSimCard", "???");
	}

	public static boolean hasSimCard() {
		TelephonyManager telephonyManager = ((TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE));
		int simState = telephonyManager.getSimState();
		// States such as NOT_READY, PIN_REQUIRED or UNKNOWN also return true here.
		if (simState != TelephonyManager.SIM_STATE_ABSENT) { // any state other than "absent" counts as a SIM card
			Log.i("hasSimCard", "YES");
			return true;
		}
		Log.i("hasSimCard", "NO");
		return false;
	}

	/**
	 * Returns whether any magnetometer is present, since getDefaultSensor returns null when the
	 * device has none.
	 */
	public static boolean hasMagneticSensor() {
		Log.i(TAG, "Version 201901161829");

		SensorManager sensorManager = (SensorManager) UnityPlayer.currentActivity.getSystemService(SENSOR_SERVICE);
		Sensor magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		if (magnetometer != null) {
			return true;
		}

		return false;
	}

	public static int getBrightness() {
		// Returns the system brightness setting, normally in 0 to 255, or -1 when the setting is
		// missing.
		int curBrightnessValue = Settings.System.getInt(
				UnityPlayer.currentActivity.getContentResolver(),
				Settings.System.SCREEN_BRIGHTNESS, -1);
		Log.i("getBrightness", "val: " + curBrightnessValue);
		return curBrightnessValue;
	}

	/**
	 * On Android 6.0 and later nothing is written unless the app may modify system settings;
	 * canWrite reports this and openWriteSettingsPage lets the user grant it.
	 */
	public static void setBrightness(int brightness) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(UnityPlayer.currentActivity.getApplicationContext())) {
                // Brightness mode is switched to manual first, because in automatic mode the
                // system keeps adjusting the level and the written value would not hold.
                Settings.System.putInt(
                        UnityPlayer.currentActivity.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS_MODE,
                        Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
                Settings.System.putInt(UnityPlayer.currentActivity.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS, brightness);
            }
		} else {
			Settings.System.putInt(UnityPlayer.currentActivity.getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS_MODE,
					Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
			Settings.System.putInt(UnityPlayer.currentActivity.getContentResolver(),
					Settings.System.SCREEN_BRIGHTNESS, brightness);
		}

	}

	/**
	 * Caches the CameraManager and the id of the first listed camera for the torch methods; a
	 * second call returns at once while the manager is cached.
	 */
	public static void initFlashlight() {
		try {
			if ( mCameraManager != null)
				return;

			boolean isCameraFlash = UnityPlayer.currentActivity.getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

			if (mCameraManager == null) {
				mCameraManager = (CameraManager) UnityPlayer.currentActivity.getSystemService(Context.CAMERA_SERVICE);
				try {
					// Torch calls use the first id in the list; a CameraAccessException here
					// leaves mCameraId unset.
					mCameraId = mCameraManager.getCameraIdList()[0];
				} catch (CameraAccessException e) {
					e.printStackTrace();
				}
				isFlash = false;
			}
			if (!isCameraFlash) {
				Log.i("Camera", "flash not available");
				return;
			}
			isFlash = false;

			if (mCameraManager == null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					int permissionCheck = UnityPlayer.currentActivity.checkSelfPermission(Manifest.permission.CAMERA);
					if (permissionCheck != PackageManager.PERMISSION_DENIED) {
						UnityPlayer.UnitySendMessage("EnigmBoxPlugin", "LogError", "Camera permission problem");
						return;
					}
				}
				UnityPlayer.UnitySendMessage("EnigmBoxPlugin", "LogError", "Camera doesn't exist?");
				return;
			}
		} catch (Exception e) {
			UnityPlayer.UnitySendMessage("EnigmBoxPlugin", "LogError", e.toString());
		}
	}

	/**
	 * Drops the cached CameraManager so the next torch call or initFlashlight fetches it again;
	 * the torch itself is left as it is.
	 */
	public static void destroyFlashlight() {
		try {
			if (mCameraManager == null) {
				return;
			}
			mCameraManager = null;
		} catch (Exception e) {
			UnityPlayer.UnitySendMessage("EnigmBoxPlugin", "LogError", e.toString());
		}
	}

	/**
	 * Turns the torch on and records it in isFlash, initialising the camera manager on first use;
	 * errors such as a missing camera id are sent to Unity.
	 */
	public static void flashlightOn() {
		Log.i("flashlightOn", "on");
		try {
			if (isFlash) {
				return;
			}
			if (mCameraManager == null) {
				initFlashlight();
			}
			mCameraManager.setTorchMode(mCameraId, true);
			isFlash = true;
		} catch (Exception e) {
			UnityPlayer.UnitySendMessage("EnigmBoxPlugin", "LogError", e.toString());
		}

	}

	/**
	 * Counterpart of flashlightOn; it does nothing unless isFlash says this class turned the torch
	 * on.
	 */
	public static void flashlightOff() {
		Log.i("flashlightOff", "off");
		try {
			if (!isFlash) {
				return;
			}
			if (mCameraManager == null) {
				initFlashlight();
			}
			mCameraManager.setTorchMode(mCameraId, false);
			isFlash = false;

		} catch (Exception e) {
			UnityPlayer.UnitySendMessage("EnigmBoxPlugin", "LogError", e.toString());
		}
	}

	/**
	 * Registers a single torch callback on Android 6.0 and later that sends "true" or "false" to
	 * the Unity method TorchModeChanged whenever any camera's torch changes, including changes
	 * made outside the app.
	 */
	public static void registerTorchCallback() {
		Log.i("registerTorchCallback", "");

		try {
			if (torchCallbackInitialized) {
				Log.i("registerTorchCallback already initialized", "");
				return;
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				CameraManager manager = (CameraManager) UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.CAMERA_SERVICE);
				torchCallback = new CameraManager.TorchCallback() {
					@Override
					public void onTorchModeUnavailable(String cameraId) {
						super.onTorchModeUnavailable(cameraId);
					}

					@Override
					public void onTorchModeChanged(String cameraId, boolean enabled) {
						super.onTorchModeChanged(cameraId, enabled);
						Log.i("flashlightActivated", enabled + "");
						UnityPlayer.UnitySendMessage("EnigmBoxPlugin", "TorchModeChanged", (enabled ? "true" : "false"));
					}
				};
				// A null handler delivers callbacks on the current thread's looper.
				manager.registerTorchCallback(torchCallback, null);
				torchCallbackInitialized = true;
			}
		} catch (Exception e) {
			UnityPlayer.UnitySendMessage("EnigmBoxPlugin", "LogError", e.toString());
		}

	}

	/**
	 * Unregisters the callback if one exists and always clears the initialised flag so
	 * registerTorchCallback can run again.
	 */
	public static void unregisterTorchCallback() {
		Log.i("unregisterTorchCallback", "");
		if (torchCallback != null) {
			((CameraManager) UnityPlayer.currentActivity.getApplicationContext().getSystemService(Context.CAMERA_SERVICE)).unregisterTorchCallback(torchCallback);
			torchCallback = null;
		}
		torchCallbackInitialized = false;
	}

	/**
	 * Opens the default camera through the legacy Camera API, writes the "iso" parameter as a raw
	 * string and releases the camera; Camera.open throws if the camera is in use elsewhere.
	 */
	public static void setCameraIso(String strIso) {
		Log.i("Camera", "setCameraIso " + strIso);
		Camera camera = Camera.open();
		Camera.Parameters params = camera.getParameters();
		params.set("iso", strIso);
		camera.setParameters(params);
		camera.release();
	}

	public static String getCameraIso() {
		Camera camera = Camera.open();
		Camera.Parameters params = camera.getParameters();
		// The parameters object is a copy held after release, so reading from it afterwards does
		// not touch the camera.
		camera.release();
		return params.get("iso");
	}

	/**
	 * Returns the raw "iso-values" parameter string, or null when the driver does not report it.
	 */
	public static String getCameraIsoValues() {
		Camera camera = Camera.open();
		Camera.Parameters params = camera.getParameters();
		camera.release();
		return params.get("iso-values");
	}

	/**
	 * Returns true for a wired headset or Bluetooth audio, first through the legacy AudioManager
	 * checks and then, on Android 6.0 and later, by scanning output devices for wired headphones,
	 * Bluetooth A2DP or Bluetooth SCO.
	 */
	public static boolean isWiredHeadsetOn() {
		AudioManager manager = (AudioManager) UnityPlayer.currentActivity.getSystemService(Context.AUDIO_SERVICE);
		if (manager.isWiredHeadsetOn() || manager.isBluetoothA2dpOn()) {
			return true;
		}
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			if (manager.isWiredHeadsetOn() || manager.isBluetoothA2dpOn()) {
				return true;
			}
			return false;
		}

		AudioDeviceInfo[] devices = manager.getDevices(AudioManager.GET_DEVICES_OUTPUTS);
		for (int i = 0; i < devices.length; i++) {
			AudioDeviceInfo device = devices[i];
			if (device.getType() == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
					|| device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP
					|| device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Cached vibrator service, fetched lazily by each vibration method.
	 */
	private static Vibrator vibrator = null;

	public static void initVibration() {
		try {
			vibrator = (Vibrator) UnityPlayer.currentActivity.getSystemService(VIBRATOR_SERVICE);
		} catch (Exception e){
			UnityPlayer.UnitySendMessage("EnigmBoxPlugin", "LogError", e.toString());
		}
	}

	public static void vibrate(long millisecond) {
		try {
			if (vibrator == null) {
				initVibration();
			}
			vibrator.vibrate(millisecond);
		} catch (Exception e){
			UnityPlayer.UnitySendMessage("EnigmBoxPlugin", "LogError", e.toString());
		}
	}

	/**
	 * In the Vibrator API the pattern alternates off and on durations in milliseconds, and repeat
	 * is the index to loop back to, or -1 to play once.
	 */
	public static void vibrate(long[] pattern, int repeat) {
		try {
			if (vibrator == null) {
				initVibration();
			}
			vibrator.vibrate(pattern, repeat);
		} catch (Exception e){
			UnityPlayer.UnitySendMessage("EnigmBoxPlugin", "LogError", e.toString());
		}
	}

	/**
	 * Cancels any running vibration, including a repeating pattern.
	 */
	public static void stopVibrate() {
		try {
			if (vibrator == null) {
				initVibration();
			}
			vibrator.cancel();
		} catch (Exception e){
			UnityPlayer.UnitySendMessage("EnigmBoxPlugin", "LogError", e.toString());
		}
	}


	public static int getBrightnessMode() {
		// Automatic mode is returned when the setting cannot be read.
		int brightnessMode = Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC;
		try {
			brightnessMode = Settings.System.getInt(UnityPlayer.currentActivity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE);
		} catch (Exception e) {
			e.printStackTrace();
			UnityPlayer.UnitySendMessage("EnigmBoxPlugin", "LogError", e.toString());
		}

		return brightnessMode;
	}

	/**
	 * Before Android 6.0 the write-settings permission is granted at install, so true is returned
	 * without a check.
	 */
	public static boolean canWrite() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(UnityPlayer.currentActivity.getApplicationContext());
		}
		return true;
	}

	/**
	 * Shows a dialog with one neutral button that only dismisses it; it is built on the current
	 * activity, so it belongs to that activity's window.
	 */
	public static void alertDialog(String title, String message, String buttonTxt) {
		AlertDialog alertDialog = new AlertDialog.Builder(UnityPlayer.currentActivity).create();
		alertDialog.setTitle(title);
		alertDialog.setMessage(message);
		alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, buttonTxt, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialog.show();
	}

	/**
	 * Volume methods use the music stream, where the levels range from 0 to getMaxVolume.
	 */
	public static int getVolume(){
		AudioManager audioManager = (AudioManager) UnityPlayer.currentActivity.getSystemService(Context.AUDIO_SERVICE);
		int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		return(currentVolume);
	}

	public static void setVolume(int val){
		AudioManager audioManager = (AudioManager) UnityPlayer.currentActivity.getSystemService(Context.AUDIO_SERVICE);
		// Flags 0 changes the volume without showing the system volume UI or playing a sound.
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, val, 0);
	}

	public static int getMaxVolume(){
		AudioManager audioManager = (AudioManager) UnityPlayer.currentActivity.getSystemService(Context.AUDIO_SERVICE);
		return(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
	}

	/**
	 * Only silent ringer mode returns true; vibrate and normal modes both return false.
	 */
	public static boolean isSilentMode(){
		AudioManager am = (AudioManager)UnityPlayer.currentActivity.getSystemService(
				Context.AUDIO_SERVICE);
		switch( am.getRingerMode() ){
			case AudioManager.RINGER_MODE_SILENT:
				Log.i("MyApp","Silent mode");
				return(true);
			case AudioManager.RINGER_MODE_VIBRATE:
				Log.i("MyApp","Vibrate mode");
				break;
			case AudioManager.RINGER_MODE_NORMAL:
				Log.i("MyApp","Normal mode");
				break;
		}
		return(false);
	}

	/**
	 * Player for the looping ringtone; null whenever no ringtone is loaded, which playRingtone and
	 * stopRingtone check.
	 */
	private static MediaPlayer mp = null;
	public static void initRingtone() {
		Log.i("Ringtone", "init");
		try {
			// Uses the user's default ringtone and plays it on the ring stream in a loop; prepare
			// loads it synchronously on the calling thread.
			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
			if (notification != null) {
				mp = new MediaPlayer();
				mp.setDataSource(UnityPlayer.currentActivity.getApplicationContext(), notification);

				if (mp != null) {
					mp.setAudioStreamType(AudioManager.STREAM_RING);
					mp.setLooping(true);
					mp.prepare();
				}else{
					UnityPlayer.UnitySendMessage("EnigmBoxPlugin", "LogError", "Can't load media player for ringtone." + notification + " " + mp);
				}
			}else{
				UnityPlayer.UnitySendMessage("EnigmBoxPlugin", "LogError", "Can't load ringtone.");
			}

		} catch (Exception e) {
			// A player that could not be set up is released, so play and stop skip it.
			destroyRingtone();
			UnityPlayer.UnitySendMessage("EnigmBoxPlugin", "LogError", e.toString());
		}
	}

	/**
	 * Always tears down and rebuilds the player, so each call restarts the ringtone from the
	 * beginning.
	 */
	public static void playRingtone() {
		try {
			Log.i("Ringtone", "play " + mp );
			destroyRingtone();
			initRingtone();

			if( mp != null ){
				mp.start();
				int curVolume = getVolume();
				int maxVolume = getMaxVolume();
				// Player volume is scaled by the music stream's level, for example 7 of 15 gives
				// about 0.47 for both channels.
				float volume = (float) curVolume / maxVolume;
				mp.setVolume(volume, volume);
			}
		} catch (Exception e) {
			UnityPlayer.UnitySendMessage("EnigmBoxPlugin", "LogError", e.toString());
		}
	}

	/**
	 * Stops playback and then releases the player so a later playRingtone starts from a fresh one.
	 */
	public static void stopRingtone() {

		Log.i("Ringtone", "stop  " + mp );
		if (mp != null) {
			mp.stop();
		}
		destroyRingtone();
	}

	public static void destroyRingtone(){
		Log.i("Ringtone", "destroy" );
		if (mp != null) {
			mp.release();
			mp = null;
		}
	}

	public static void Test(){

		Log.i("Test", "test" );

	}

	/**
	 * Inserts a yearly all-day event titled eventName into the given calendar, unless an event
	 * with the marker description already exists; on Android 6.0 and later without WRITE_CALENDAR
	 * it only requests the permission and returns, so the caller must call again.
	 */
	public static void addCalendarEvent(int calendarId, String eventName, String startDate){
		Log.i("Calendar", startDate + " " + calendarId);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			String[] PERMISSIONS = {permission.WRITE_CALENDAR};

			if(UnityPlayer.currentActivity.checkSelfPermission(permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED){
				UnityPlayer.currentActivity.requestPermissions(PERMISSIONS, PERMISSIONS_REQUEST_READ_CONTACTS);
				return;
			}
		}

		// startDate is only logged; the event date is always built from the current year.
		int currentYear = Calendar.getInstance().get(Calendar.YEAR );

		if (checkIfEventExists()) {
			return;
		}

		Calendar dateStart = Calendar.getInstance();
		// The 21st of July at 3:56, in the device's default time zone. Seconds and milliseconds
		// keep their values from getInstance().
		dateStart.set(currentYear, Calendar.JULY, 21, 3 , 56);

		Calendar dateEnd = Calendar.getInstance();
		// Ends two hours after the start, at 5:56 on the same day.
		dateEnd.set(currentYear, Calendar.JULY, 21, 5 , 56);

		ContentValues values = new ContentValues();
		values.put(Events.CALENDAR_ID, calendarId);
		values.put(Events.TITLE, eventName);
		// checkIfEventExists matches on this exact description, so changing it here requires
		// changing the filter there.
		values.put(Events.DESCRIPTION, "EnigmBox♥");
		values.put(Events.EVENT_COLOR, Color.RED);
		values.put(Events.HAS_ALARM, 0);
		// COUNT=3 limits the series to three yearly occurrences starting from this year's date.
		values.put(Events.RRULE, "FREQ=YEARLY;COUNT=3");
		values.put(Events.DTSTART, dateStart.getTimeInMillis());
 		values.put(Events.DTEND, dateEnd.getTimeInMillis());
		values.put(Events.ALL_DAY, 1);
		values.put(Events.EVENT_TIMEZONE, "UTC");

		values.put(Events.STATUS, Events.STATUS_CONFIRMED);

		try{
			UnityPlayer.currentActivity.getContentResolver().insert(Events.CONTENT_URI, values);
		}catch (Exception e) {
			e.printStackTrace();
			UnityPlayer.UnitySendMessage("EnigmBoxPlugin", "LogError", e.toString());
		}

	}

	/**
	 * Returns true when at least one event has the exact description "EnigmBox♥"; it also returns
	 * false when it had to request READ_CALENDAR, so addCalendarEvent goes on to insert in that
	 * case.
	 */
	public static boolean checkIfEventExists(){
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			String[] PERMISSIONS = {permission.READ_CALENDAR};

			if(UnityPlayer.currentActivity.checkSelfPermission(permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED){
				UnityPlayer.currentActivity.requestPermissions(PERMISSIONS, PERMISSIONS_REQUEST_READ_CONTACTS);
				return false;
			}
		}

		boolean eventAlreadyExist = false;
		String[] projection = new String[] { "_id" };
		String DESC_FILTER            = "description == 'EnigmBox♥'" ;
		Cursor cursor = UnityPlayer.currentActivity.getContentResolver().query(
				CalendarContract.Events.CONTENT_URI,
				projection,
				DESC_FILTER,
				null,
				null);
		if (cursor.getCount() >= 1) {
			Log.i(TAG, "count: " + cursor.getCount());
			if(isDebug)
				Toast.makeText(UnityPlayer.currentActivity, "Event already added " + cursor.getCount(), Toast.LENGTH_SHORT).show();
			eventAlreadyExist = true;
		}
		cursor.close();
		return(eventAlreadyExist);
	}

	/**
	 * Instance method, unlike the other helpers; it requests WRITE_EXTERNAL_STORAGE with request
	 * code 1 when missing and returns false until the user grants it.
	 */
	public  boolean isStoragePermissionGranted() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
					== PackageManager.PERMISSION_GRANTED) {
				Log.v(TAG,"Permission is granted");
				return true;
			} else {

				Log.v(TAG,"Permission is revoked");
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
				return false;
			}
		}
		else { //permission is automatically granted on sdk<23 upon installation
			Log.v(TAG,"Permission is granted");
			return true;
		}
	}


	/**
	 * Before Honeycomb the text-only clipboard API is used; later versions store a plain-text clip
	 * whose label is not shown to the user.
	 */
	public static void setClipboard(String text) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			ClipboardManager clipboard = (ClipboardManager) UnityPlayer.currentActivity.getSystemService(CLIPBOARD_SERVICE);
			clipboard.setText(text);
		} else {
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) UnityPlayer.currentActivity.getSystemService(CLIPBOARD_SERVICE);
			android.content.ClipData clip = android.content.ClipData.newPlainText("Your OTP", text);
			clipboard.setPrimaryClip(clip);
		}
	}

	@SuppressWarnings("deprecation")
	public static String getClipboard(){
		String text = "";
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			ClipboardManager clipboard = (ClipboardManager) UnityPlayer.currentActivity.getSystemService(CLIPBOARD_SERVICE);
			text = clipboard.getText().toString();
		} else {

			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) UnityPlayer.currentActivity.getSystemService(CLIPBOARD_SERVICE);

			if (clipboard.hasPrimaryClip() && clipboard.getPrimaryClip().getItemCount() > 0) {
				android.content.ClipData.Item item = clipboard.getPrimaryClip().getItemAt(0);
				if ( item.getText() != null )
				text = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
			}else{
				return("");
			}

		}

		return text;
	}

	/**
	 * Registers one receiver for both the shutdown and phone-state broadcasts; the null check
	 * keeps a second call from registering it twice.
	 */
	public static void addReceivers(){
		Log.i(TAG, "BroadcastReceiver");
		if( mReceiver != null ) return;

		mReceiver = new Receiver();
		UnityPlayer.currentActivity.registerReceiver(mReceiver, new IntentFilter( "android.intent.action.ACTION_SHUTDOWN" ) );
		UnityPlayer.currentActivity.registerReceiver(mReceiver, new IntentFilter( TelephonyManager.ACTION_PHONE_STATE_CHANGED ) );
	}
	public static void removeReceivers(){
		Log.i(TAG, "removeReceivers");
		// A single unregister removes the receiver from both filters it was registered for.
		if( mReceiver != null )
			UnityPlayer.currentActivity.unregisterReceiver( mReceiver );
        mReceiver = null;
	}

	private static BroadcastReceiver mReceiver = null;
	public static void 		onShutdown(){
		Log.i(TAG, "onShutdown" );
		UnityPlayer.UnitySendMessage("EnigmBoxPlugin", "onShutdown", "");
	}
	/**
	 * The call state is sent to Unity as its decimal string, for example "1".
	 */
	public static void 		onCallReceived( int callState ){
		Log.i(TAG, "onCallReceived" );
		UnityPlayer.UnitySendMessage("EnigmBoxPlugin", "onCallReceived", "" + callState);
	}

	public static float 	getBatteryLevel() {
		// Registering a null receiver returns the sticky battery intent without subscribing to
		// updates.
		Intent batteryIntent = UnityPlayer.currentActivity.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int level = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
		int scale = batteryIntent != null ? batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1) : -1;
		// Level over scale gives a fraction that is scaled to a percentage, for example 45 of 100
		// gives 45.0.
		float batteryLevel = level / (float)scale;
		return batteryLevel * 100;
	}
}
