// Stand-in for the Flurry analytics SDK, written for this project; logs each call.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Unlike Flurry, this stub tracks no session and sends no event anywhere.
 */
public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	private FlurryAgent() { }

	public static void onStartSession(Context context, String apiKey) {
		Log.i(TAG, "onStartSession");
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "onEndSession");
	}

	public static void setLogLevel(int logLevel) {
		Log.i(TAG, "setLogLevel " + logLevel);
	}

	public static void logEvent(String eventId) {
		Log.i(TAG, "logEvent " + eventId);
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
		Log.i(TAG, "logEvent " + eventId + " " + parameters);
	}
}
