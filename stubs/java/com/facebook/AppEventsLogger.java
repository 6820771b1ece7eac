// Stand-in for the Facebook Android SDK, written for this project; not the real SDK.
package com.facebook;

import android.content.Context;
import android.util.Log;

import java.math.BigDecimal;
import java.util.Currency;

/** Writes each event as one log line under the tag "AppEventsLogger"; nothing is sent. */
public class AppEventsLogger {
	private static final String TAG = "AppEventsLogger";

	private AppEventsLogger() {
	}

	public static AppEventsLogger newLogger(Context context) {
		return new AppEventsLogger();
	}

	public void logPurchase(BigDecimal amount, Currency currency) {
		Log.i(TAG, "logPurchase " + amount + " " + currency.getCurrencyCode());
	}

	public void logEvent(String name, double value) {
		Log.i(TAG, "logEvent " + name + " " + value);
	}

	public void logEvent(String name) {
		Log.i(TAG, "logEvent " + name);
	}
}
