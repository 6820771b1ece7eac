// Stand-in for the AdColony video ads SDK, written for this project; configured zones become
// available and their rewarded video plays at once, with callbacks posted to the main looper.
package com.jirbo.adcolony;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AdColony {
	/** Reward every stand-in zone gives for a watched video. */
	public static final String REWARD_NAME = "credits";
	public static final int REWARD_AMOUNT = 5;

	private static final Set<String> sZones = new HashSet<String>();
	private static final List<AdColonyAdAvailabilityListener> sAvailabilityListeners = new ArrayList<AdColonyAdAvailabilityListener>();
	private static final List<AdColonyV4VCListener> sV4VCListeners = new ArrayList<AdColonyV4VCListener>();

	private AdColony() { }

	/** Makes the zones available; listeners present when the posted notice runs hear of each. */
	public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
		for (final String zoneId : zoneIds) {
			synchronized (AdColony.class) {
				sZones.add(zoneId);
			}
			post(new Runnable() {
				@Override
				public void run() {
					List<AdColonyAdAvailabilityListener> listeners;
					synchronized (AdColony.class) {
						listeners = new ArrayList<AdColonyAdAvailabilityListener>(sAvailabilityListeners);
					}
					for (AdColonyAdAvailabilityListener l : listeners) l.onAdColonyAdAvailabilityChange(true, zoneId);
				}
			});
		}
	}

	public static synchronized void addAdAvailabilityListener(AdColonyAdAvailabilityListener listener) {
		sAvailabilityListeners.add(listener);
	}

	public static synchronized void addV4VCListener(AdColonyV4VCListener listener) {
		sV4VCListeners.add(listener);
	}

	public static void resume(Activity activity) {
	}

	public static void pause() {
	}

	static synchronized boolean isConfigured(String zoneId) {
		return sZones.contains(zoneId);
	}

	static synchronized List<AdColonyV4VCListener> v4vcListeners() {
		return new ArrayList<AdColonyV4VCListener>(sV4VCListeners);
	}

	static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}
}
