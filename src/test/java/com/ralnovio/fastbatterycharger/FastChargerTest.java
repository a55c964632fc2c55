/*
 * Robolectric tests of the charger screen and its power handling. Before each test, a sticky
 * battery broadcast is sent, a second package is installed and a fresh MainActivity is set up.
 * Helpers tap the toggle or send power broadcasts, then drain the main looper before asserting.
 * Assertions read the drawables' source resource ids, the "status" preference, the notification
 * with id 1 and the package last handed to killBackgroundProcesses.
 */
package com.ralnovio.fastbatterycharger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FastChargerTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The tests read "status" from this file, and some tests preset "status" and "init" in it
	 * before sending power events.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences("fastCharger", Context.MODE_PRIVATE);
	private MainActivity activity;

	@Before
	public void setUp() {
		// isCharging is static, so it would carry over from the test before.
		ReflectionHelpers.setStaticField(ChargeReceiver.class, "isCharging", false);
		// Gives the app a package other than itself to stop. Removing it leaves nothing to stop.
		PackageInfo other = new PackageInfo();
		other.packageName = "com.example.other";
		shadowOf(app.getPackageManager()).installPackage(other);
		// 3 of 4 is the default, which the screen shows as "75.0%" with the full battery image.
		open(3, 4);
	}

	private void open(int level, int scale) {
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		// A negative level sends the broadcast with no extras at all, to test the fallback.
		if (level >= 0)
			battery.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale);
		// Sticky, so the intent is still there for the activity built next. A later call replaces
		// it and builds a new activity.
		app.sendStickyBroadcast(battery);
		activity = Robolectric.setupActivity(MainActivity.class);
	}

	private void tap() {
		activity.findViewById(R.id.onoff).performClick();
		// Lets the click handlers and any posted work run before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void send(String action) {
		app.sendBroadcast(new Intent(action));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void assertScreen(String level, int battery, int toggle) {
		assertEquals(level, text().getText().toString());
		assertEquals(battery, image(R.id.imgbattery));
		assertEquals(toggle, image(R.id.onoff));
		// The saved status must be true exactly when the toggle shows the on image.
		assertEquals(toggle == R.drawable.on, prefs.getBoolean("status", false));
	}

	private TextView text() {
		return (TextView) activity.findViewById(R.id.txtlevel);
	}

	private int image(int id) {
		// The shadow remembers which resource id a drawable was loaded from, so the result
		// compares directly with R.drawable ids.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private String stopped() {
		// The shadow returns the package last passed to killBackgroundProcesses, or null if none
		// was.
		return shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).getBackgroundPackage();
	}

	private Notification notification() {
		// Null when nothing with id 1 is posted, or after it is cancelled.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}

	@Test
	public void mainScreenShowsLevelToggleAndFont() {
		assertScreen("75.0%", R.drawable.bfull, R.drawable.off);
		// A typeface created from an asset records the asset path as its family name in the
		// shadow, which proves the font reached the level text.
		assertEquals("fonts/DejaVuSans.ttf", shadowOf(text().getTypeface()).getFontDescription().getFamilyName());
	}

	@Test
	public void batteryImageFollowsLevelAndFallsBackToHalf() {
		// Traced cases: 1/4 gives "25.0%" and blow, 2/4 gives "50.0%" and bmid, and a broadcast
		// with no extras also shows "50.0%" and bmid.
		open(1, 4);
		assertScreen("25.0%", R.drawable.blow, R.drawable.off);
		open(2, 4);
		assertScreen("50.0%", R.drawable.bmid, R.drawable.off);
		open(-1, -1);
		assertScreen("50.0%", R.drawable.bmid, R.drawable.off);
	}

	@Test
	public void switchOnStopsOtherAppsAndNotifies() {
		tap();
		assertScreen("75.0%", R.drawable.bfull, R.drawable.on);
		assertEquals("com.example.other", stopped());
		Notification notification = notification();
		assertEquals("Fast Charging Mode Activated!", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		// Masking checks that both flags are set while ignoring any other flags.
		int flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		assertEquals(flags, notification.flags & flags);
	}

	@Test
	public void switchOffCancelsNotificationAndLaterSwitchOnPostsNone() {
		tap();
		tap();
		assertScreen("75.0%", R.drawable.bfull, R.drawable.off);
		assertNull(notification());
		// Within the same activity, a second switch on is expected to post nothing.
		tap();
		assertNull(notification());
	}

	@Test
	public void ownPackageIsNeverStopped() {
		shadowOf(app.getPackageManager()).removePackage("com.example.other");
		tap();
		assertNull(stopped());
		assertNotNull(notification());
	}

	@Test
	public void plugAndUnplugWhileOn() {
		// Presets the app as already switched on, so a plug alone should stop the other app and
		// post the notification.
		prefs.edit().putBoolean("status", true).putBoolean("init", true).commit();
		send(Intent.ACTION_POWER_CONNECTED);
		assertEquals("com.example.other", stopped());
		assertNotNull(notification());
		send(Intent.ACTION_POWER_DISCONNECTED);
		assertNull(notification());
	}

	@Test
	public void powerEventsIgnoredWhileOff() {
		// Only "init" is preset, so the status stays off.
		prefs.edit().putBoolean("init", true).commit();
		send(Intent.ACTION_POWER_CONNECTED);
		assertNull(notification());
		tap();
		assertNull(stopped());
		assertNull(notification());
	}

	@Test
	public void notificationOpensMainScreen() throws Exception {
		tap();
		// Firing the notification's PendingIntent must start MainActivity.
		notification().contentIntent.send();
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void eachAskShowsAnAd() {
		// The StartApp stub logs one line per shown ad: one line at launch and one more after the
		// tap.
		assertEquals(1, ShadowLog.getLogsForTag("StartAppAd").size());
		tap();
		assertEquals(2, ShadowLog.getLogsForTag("StartAppAd").size());
	}

}
