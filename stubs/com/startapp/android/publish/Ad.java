// Stand-in for the StartApp ad SDK, an ad service not served here.
package com.startapp.android.publish;

public class Ad {
}
