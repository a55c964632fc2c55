/*
 * Runs the app as a scripted session driven by system properties. "level" and "scale" fill the
 * battery broadcast, "apps" lists packages to install, and "events" is a comma-separated list of
 * tap, plug, unplug and notification. After the launcher intent starts MainActivity, each event is
 * replayed and the main looper is drained. A line is then printed with the level, the images, the
 * status, the notification, the stopped package and any ad logs. Finally the screen is drawn to
 * target/screen.png.
 */
package com.ralnovio.fastbatterycharger;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/** The start: plays the device's part for the app, as README says, printing what the user sees. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	private final Application app = RuntimeEnvironment.getApplication();
	private MainActivity activity;

	@Test
	public void run() throws Exception {
		Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
		// Integer.getInteger gives null when the property is missing or not a number, so that
		// extra is left out.
		if (Integer.getInteger("level") != null)
			battery.putExtra(BatteryManager.EXTRA_LEVEL, Integer.getInteger("level"));
		if (Integer.getInteger("scale") != null)
			battery.putExtra(BatteryManager.EXTRA_SCALE, Integer.getInteger("scale"));
		app.sendStickyBroadcast(battery);
		// Splitting an empty string gives one empty name, which the isEmpty check skips. For
		// example, -Dapps=a,b installs a and b.
		for (String name : System.getProperty("apps", "").split(",")) {
			PackageInfo info = new PackageInfo();
			info.packageName = name;
			if (!name.isEmpty())
				shadowOf(app.getPackageManager()).installPackage(info);
		}
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
		print("launch");
		for (String event : System.getProperty("events", "").split(",")) {
			// Read before the event runs, so "notification" fires whatever was posted beforehand
			// and does nothing but print when none was.
			Notification notification = notification();
			if (event.equals("tap"))
				activity.findViewById(R.id.onoff).performClick();
			else if (event.equals("plug"))
				app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
			else if (event.equals("unplug"))
				app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
			else if (event.equals("notification") && notification != null) {
				notification.contentIntent.send();
				// Adds the started activity's class name to the printed label.
				event += " started " + shadowOf(app).getNextStartedActivity().getComponent().getClassName();
			}
			// Drains the main looper so click and broadcast handling finish before the state is
			// printed.
			shadowOf(Looper.getMainLooper()).idle();
			print(event);
		}
		View screen = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's size from setup. NATIVE graphics mode is what makes
		// the draw produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and FileOutputStream throws if target
		// does not exist.
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream("target/screen.png"));
	}

	private Notification notification() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
	}

	private String image(int id) {
		// Maps the drawable's source id back to its resource name, such as "bfull".
		return app.getResources().getResourceEntryName(shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId());
	}

	private void print(String event) {
		Notification notification = notification();
		String line = event + ": level " + ((TextView) activity.findViewById(R.id.txtlevel)).getText()
				+ ", battery " + image(R.id.imgbattery) + ", toggle " + image(R.id.onoff) + ", status "
				+ app.getSharedPreferences("fastCharger", Context.MODE_PRIVATE).getBoolean("status", false)
				+ ", notification " + (notification == null ? "none" : notification.extras.getCharSequence(Notification.EXTRA_TITLE))
				+ ", stopped " + shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).getBackgroundPackage();
		// Only the two ad tags are copied into the line.
		for (ShadowLog.LogItem item : ShadowLog.getLogs())
			if (item.tag.equals("Appnext") || item.tag.equals("StartAppAd"))
				line += ", " + item.tag + ": " + item.msg;
		System.out.println(line);
		// Clearing the log makes each line show only the ad logs since the previous print.
		ShadowLog.clear();
	}

}
