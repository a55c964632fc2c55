// Stand-in for the StartApp ad SDK, an ad service not served here: a load at once gives a placeholder
// ad, and showing it writes a log line.
package com.startapp.android.publish;

import android.content.Context;
import android.util.Log;

public class StartAppAd {

	private Ad ad;

	public StartAppAd(Context context) {
	}

	public boolean isReady() {
		return ad != null;
	}

	public void loadAd() {
		ad = new Ad();
	}

	public void loadAd(AdEventListener listener) {
		// Calls onReceiveAd at once and never the failure callback, whereas the real SDK answers
		// later after loading.
		loadAd();
		listener.onReceiveAd(ad);
	}

	public void showAd() {
		Log.i("StartAppAd", "placeholder ad shown");
		ad = null;
	}

}
