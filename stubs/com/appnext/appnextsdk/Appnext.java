// Stand-in for the AppNext ad SDK, an ad service not served here: it never has a bubble ready.
package com.appnext.appnextsdk;

import android.content.Context;
import android.util.Log;

public class Appnext {

	private String appID;

	public Appnext(Context context) {
	}

	public void setAppID(String appID) {
		this.appID = appID;
	}

	public boolean isReady() {
		// Fixed false in this stub, whatever appID was set.
		return false;
	}

	public void showBubble() {
		Log.i("Appnext", "bubble shown for " + appID);
	}

}
