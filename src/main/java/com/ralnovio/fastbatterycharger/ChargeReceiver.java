/*
 * Reacts to the system plug and unplug broadcasts and to the app's own connect and disconnect
 * actions sent by MainActivity's toggle. A connect asks the system to kill the background
 * processes of every other installed package and then posts an ongoing notification. A disconnect
 * cancels that notification. The "fastCharger" preferences hold the user's "status" switch and a
 * one-time "init" flag. The static isCharging keeps, within the process, whether power was plugged
 * in while the mode was on.
 */
package com.ralnovio.fastbatterycharger;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.List;

public class ChargeReceiver extends BroadcastReceiver {

	/**
	 * Static so the value outlives each receiver object. It is set only by a system connect while
	 * the mode is enabled and cleared by any system disconnect.
	 */
	private static boolean isCharging = false;
	private NotificationManager mNotificationManager;
	/**
	 * The same ID is used by notify and cancel, so a disconnect removes exactly the notification
	 * that killApps posted.
	 */
	private final int NOTIFICATION_ID = 1;
	private SharedPreferences prefs;

	@Override
	public void onReceive(Context context, Intent intent) {
		// Both fields are fetched again on every broadcast because showNotification and
		// cancelNotification read mNotificationManager.
		prefs = context.getSharedPreferences("fastCharger", Context.MODE_PRIVATE);
		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// System power events are ignored unless the user has switched the mode on, so isCharging
		// only tracks plugging while enabled; unplugging clears it in any case.
		if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED)) {
			if (!prefs.getBoolean("status", false))
				return;
			isCharging = true;
			killApps(context);
		} else if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED)) {
			isCharging = false;
			if (!prefs.getBoolean("status", false))
				return;
			cancelNotification();
		}
		// Switching on from the app runs killApps if power is connected or if this is the first
		// time ever. For example, the first switch-on while unplugged finds init false, so it
		// kills and notifies; a later switch-on while unplugged does nothing.
		if (intent.getAction().equals("com.ralnovio.fastbatterycharger.ACTION_POWER_CONNECTED")) {
			if (isCharging || !prefs.getBoolean("init", false)) {
				// commit writes synchronously, so "init" is stored before the apps are killed.
				prefs.edit().putBoolean("init", true).commit();
				killApps(context);
			}
		} else if (intent.getAction().equals("com.ralnovio.fastbatterycharger.ACTION_POWER_DISCONNECTED")) {
			try {

				cancelNotification();
			} catch (Exception e) {
			}
		}

	}

	private void killApps(Context context) {
		List<ApplicationInfo> packages;
		PackageManager pm;
		pm = context.getPackageManager();
		// get a list of installed apps.
		packages = pm.getInstalledApplications(0);
		ActivityManager mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ApplicationInfo packageInfo : packages) {
			// Skipped so that the app does not ask the system to kill its own processes.
			if (packageInfo.packageName.equals(context.getPackageName()))
				continue;
			mActivityManager.killBackgroundProcesses(packageInfo.packageName);
		}
		showNotification(context);
	}

	@SuppressWarnings("deprecation")
	private void showNotification(Context context) {
		// The PendingIntent to launch our activity if the user selects this
		// notification

		int icon = R.drawable.ic_launcher;
		CharSequence tickerText = "Fast Charging Mode Activated!";
		long when = System.currentTimeMillis();

		Notification notification = new Notification(icon, tickerText, when);
		CharSequence contentTitle = "Fast Charging Mode Activated!";
		CharSequence contentText = "";

		Intent notificationIntent = new Intent(context, MainActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);

		notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
		// Ongoing and no-clear keep the user from swiping the notification away, so it goes only
		// through cancelNotification.
		notification.flags = notification.flags | Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;
		
		mNotificationManager.notify(NOTIFICATION_ID, notification);
	}

	private void cancelNotification() {
		mNotificationManager.cancel(NOTIFICATION_ID);
	}

}
