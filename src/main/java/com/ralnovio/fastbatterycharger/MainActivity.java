/*
 * Shows an on/off switch for the charging mode, the current battery level and ads. Tapping the
 * switch flips "status" in the shared "fastCharger" preferences, animates the switch and the
 * background, and sends the app's own connect or disconnect broadcast for ChargeReceiver to act
 * on. An ad is requested at startup and after each tap, with Appnext tried before StartApp.
 */
package com.ralnovio.fastbatterycharger;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.TransitionDrawable;
import android.os.BatteryManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.appnext.appnextsdk.Appnext;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import java.util.Random;

public class MainActivity extends Activity {

	private ImageView toggle;
	private LinearLayout topContainer;

	private SharedPreferences prefs;
	private TransitionDrawable transition;
	private ImageView batteryImg;
	private TextView batteryLevelTxt;
	/**
	 * Built when the field is initialized, with this activity as its context, before onCreate
	 * runs.
	 */
	private StartAppAd startAppAd = new StartAppAd(this);
	Appnext appnext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StartAppSDK.init(this, "YOUR_STARTAPP_DEVELOPER_ID", "YOUR_STARTAPP_APP_ID", true);
		setContentView(R.layout.activity_main);
		appnext = new Appnext(this);
		appnext.setAppID("YOUR_APPNEXT_APP_ID");
		toggle = (ImageView) findViewById(R.id.onoff);
		topContainer = (LinearLayout) findViewById(R.id.topcontainer);
		prefs = getSharedPreferences("fastCharger", Context.MODE_PRIVATE);
		// The background must be a TransitionDrawable or this cast fails; startTransition shows
		// the on state and reverseTransition returns to off.
		transition = (TransitionDrawable) topContainer.getBackground();
		batteryImg = (ImageView) findViewById(R.id.imgbattery);
		batteryLevelTxt = (TextView) findViewById(R.id.txtlevel);
		if (prefs.getBoolean("status", false)) {
			toggle.setImageResource(R.drawable.on);
			// A duration of 0 jumps straight to the on state when the screen opens already
			// enabled.
			transition.startTransition(0);
		} else {
			toggle.setImageResource(R.drawable.off);
		}

		FontUtils.setCustomFont(topContainer, getAssets());

		toggle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String sAction = "";
				boolean status;
				// The stored status sets the direction; the new value is committed synchronously
				// before the broadcast goes out.
				if (prefs.getBoolean("status", false)) {
					status = false;
					sAction = "com.ralnovio.fastbatterycharger.ACTION_POWER_DISCONNECTED";
					setOff();
				} else {
					status = true;
					sAction = "com.ralnovio.fastbatterycharger.ACTION_POWER_CONNECTED";
					setOn();
				}
				prefs.edit().putBoolean("status", status).commit();
				sendBroadcast(sAction);
				showAd();
			}
		});

		// For example, level 45 of scale 100 gives 45.0, which is shown as "45.0%" and falls in
		// the 30 to 60 band, so the mid image is used.
		float fBatteryLevel = getBatteryLevel();
		batteryLevelTxt.setText(fBatteryLevel + "%");
		if (fBatteryLevel < 30) {
			batteryImg.setImageResource(R.drawable.blow);
		} else if (fBatteryLevel >= 30 && fBatteryLevel < 60) {
			batteryImg.setImageResource(R.drawable.bmid);
		} else {
			batteryImg.setImageResource(R.drawable.bfull);
		}
		showAd();
	}

	/**
	 * Wraps the action in an intent with no target component and sends it as an implicit
	 * broadcast.
	 */
	private void sendBroadcast(String sAction) {
		Intent broad = new Intent();
		broad.setAction(sAction);
		sendBroadcast(broad);
	}

	private void setOn() {
		toggle.setImageResource(R.drawable.on);
		transition.startTransition(1000);
	}

	private void setOff() {
		toggle.setImageResource(R.drawable.off);
		transition.reverseTransition(1000);
	}

	public float getBatteryLevel() {
		// A null receiver returns the last sticky battery intent without registering anything.
		Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

		// Fall back to 50% when level or scale is missing.
		if (level == -1 || scale == -1) {
			return 50.0f;
		}

		// For example, level 150 of scale 200 gives 0.75 × 100 = 75.0.
		return ((float) level / (float) scale) * 100.0f;
	}

	private void showAd() {
		showAdsV2();
	}

	private void showAdsV2() {
		try {
			// nextInt(3) yields 0, 1 or 2, and each of these reaches showAppNext(true).
			int selectedAdNetwork = new Random().nextInt(3);
			switch (selectedAdNetwork) {
			case 0:
			case 1:
			case 2:
				showAppNext(true);
				break;
			default:
				showStartApp(true);
				break;
			}
		} catch (Exception e) {
			if (BuildConfig.DEBUG)
				e.printStackTrace();
		}
	}

	/**
	 * bRetry allows one fallback: StartApp is called with false, so its own fallback back to
	 * Appnext cannot loop.
	 */
	private synchronized void showAppNext(boolean bRetry) {
		if (appnext.isReady()) {
			appnext.showBubble();
		} else if (bRetry) {
			showStartApp(false);
		}
	}

	private synchronized void showStartApp(boolean bRetry) {
		// Shows the cached ad and at once loads the next one, so a later call finds it ready.
		if (startAppAd.isReady()) {
			startAppAd.showAd();
			startAppAd.loadAd();
		} else {
			// Loads an ad and shows it when it arrives; on failure it falls back to Appnext
			// without retry, which ends the chain.
			startAppAd.loadAd(new AdEventListener() {
				@Override
				public void onReceiveAd(Ad ad) {
					startAppAd.showAd();
				}

				@Override
				public void onFailedToReceiveAd(Ad ad) {
					showAppNext(false);
				}
			});
			// With bRetry, Appnext is also tried at once instead of waiting for the load to
			// finish.
			if (bRetry)
				showAppNext(false);
		}
	}

}
