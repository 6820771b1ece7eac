// Stand-in for the Google Play services availability check, written for this project; logs each call.
package com.google.android.gms.common;

import android.content.Context;
import android.util.Log;

public final class GooglePlayServicesUtil {
	private static final String TAG = "GooglePlayServicesUtil";

	/** Result code meaning the services are available. */
	public static final int SUCCESS = 0;

	private GooglePlayServicesUtil() { }

	public static int isGooglePlayServicesAvailable(Context context) {
		Log.i(TAG, "isGooglePlayServicesAvailable");
		return SUCCESS;
	}
}
