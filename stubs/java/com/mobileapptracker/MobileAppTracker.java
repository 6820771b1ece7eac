// Stand-in for the MobileAppTracker attribution SDK, written for this project; logs each call.
package com.mobileapptracker;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Unlike the real tracker, this stub reports no session, action or purchase, and init only
 * replaces the held instance after logging its arguments.
 */
public class MobileAppTracker {
	private static final String TAG = "MobileAppTracker";
	private static MobileAppTracker sInstance;

	private MobileAppTracker() { }

	public static synchronized void init(Context context, String advertiserId, String conversionKey) {
		Log.i(TAG, "init " + advertiserId + " " + conversionKey);
		sInstance = new MobileAppTracker();
	}

	/** The instance made by the last init, or null before it. */
	public static synchronized MobileAppTracker getInstance() {
		Log.i(TAG, "getInstance");
		return sInstance;
	}

	public void setReferralSources(Activity activity) {
		Log.i(TAG, "setReferralSources");
	}

	public void setAllowDuplicates(boolean allow) {
		Log.i(TAG, "setAllowDuplicates " + allow);
	}

	public void setExistingUser(boolean existing) {
		Log.i(TAG, "setExistingUser " + existing);
	}

	public void measureSession() {
		Log.i(TAG, "measureSession");
	}

	public void measureAction(String event) {
		Log.i(TAG, "measureAction " + event);
	}

	public void measureAction(String event, double revenue, String currency) {
		Log.i(TAG, "measureAction " + event + " " + revenue + " " + currency);
	}

	public void measurePurchase(String event, int quantity, double revenue, String currency,
			String reference, String receiptData, String receiptSignature) {
		Log.i(TAG, "measurePurchase " + event + " " + quantity + " " + revenue + " " + currency
				+ " " + reference + " " + receiptData + " " + receiptSignature);
	}
}
