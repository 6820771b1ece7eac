// Stand-in for the Chartboost interstitial SDK, written for this project; caches and shows one
// interstitial at location "Default", with delegate callbacks posted to the main looper.
package com.chartboost.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class Chartboost {
	public static final String LOCATION = "Default";

	/** Passed to shouldPauseClickForConfirmation; the stand-in never asks. */
	public interface CBAgeGateConfirmation { }

	private static Chartboost sInstance;

	private volatile ChartboostDelegate mDelegate;
	private volatile boolean mCached;
	private volatile boolean mShown;

	private Chartboost() { }

	public static synchronized Chartboost sharedChartboost() {
		if (sInstance == null) sInstance = new Chartboost();
		return sInstance;
	}

	public void onCreate(Activity activity, String appId, String appSignature, ChartboostDelegate delegate) {
		mDelegate = delegate;
	}

	public void onStart(Activity activity) {
	}

	public void startSession() {
	}

	public void onStop(Activity activity) {
	}

	/** Drops the delegate; callbacks still pending are skipped. */
	public void onDestroy(Activity activity) {
		mDelegate = null;
		mShown = false;
	}

	/** Later: asks shouldRequestInterstitial and, when true, caches and calls didCacheInterstitial. */
	public void cacheInterstitial() {
		post(new Runnable() {
			@Override
			public void run() {
				ChartboostDelegate d = mDelegate;
				if (d == null || !d.shouldRequestInterstitial(LOCATION)) return;
				mCached = true;
				d.didCacheInterstitial(LOCATION);
			}
		});
	}

	/** Later: asks shouldDisplayInterstitial and, when true and cached, shows (using up the cache). */
	public void showInterstitial() {
		post(new Runnable() {
			@Override
			public void run() {
				ChartboostDelegate d = mDelegate;
				if (d == null || !d.shouldDisplayInterstitial(LOCATION) || !mCached) return;
				mCached = false;
				mShown = true;
				d.didShowInterstitial(LOCATION);
			}
		});
	}

	public boolean hasCachedInterstitial() {
		return mCached;
	}

	public void clearCache() {
		mCached = false;
	}

	/** Closes a shown interstitial (didDismissInterstitial, then didCloseInterstitial, posted). */
	public boolean onBackPressed() {
		if (!mShown) return false;
		mShown = false;
		post(new Runnable() {
			@Override
			public void run() {
				ChartboostDelegate d = mDelegate;
				if (d == null) return;
				d.didDismissInterstitial(LOCATION);
				d.didCloseInterstitial(LOCATION);
			}
		});
		return true;
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
