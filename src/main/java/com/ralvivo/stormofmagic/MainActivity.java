/*
 * The game's main activity. Its constructor registers the Facebook and Google Play billing
 * activity-result listeners and starts the ad and tracking services. Its lifecycle hooks start and
 * end the Flurry session and stop ADColony.
 */
package com.ralvivo.stormofmagic;

import android.os.Bundle;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.HashMap;
import java.util.Map;

import privedex.modules.Beton;
import privedex.services.ADColony;
import privedex.services.Chartboost;
import privedex.services.MAT;
import privedex.services.googleplay.InAppGooglePlayManager;

public final class MainActivity extends Beton.BetonActivity {
	public int getIcon() {return R.drawable.icon;}
	public int getNotificationIcon() {return R.drawable.icon;}
	
    public MainActivity() {
		addListener(FBFacade.Get().getActvListener());
		addListener(InAppGooglePlayManager.GetActvListener());
		ADColony.Init(this, "YOUR_ADCOLONY_APP_ID", "YOUR_ADCOLONY_ZONE_ID", "google");		
		MAT.Init(this);		
		Chartboost.Init(this);		
	}

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override protected void onDestroy() {
		ADColony.Stop();
		super.onDestroy();
	}
	@Override protected void onStop() {
		try {
			// The catch makes sure a failure while ending the analytics session does not skip
			// super.onStop.
			FlurryAgent.onEndSession(this);
		} catch(Exception e) {
			Log.w("MainActivity", "Unable to end flurry session");
		}
		
		super.onStop();
	}
	@Override protected void onStart() {	
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		FlurryAgent.setLogLevel(Log.ERROR);
	}
	@Override protected void onResume() {
		// The availability result is not used.
		GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
		super.onResume();
	}
	
	/**
	 * Wraps a single parameter in a map, e.g. ("win", "level", "3") logs event "win" with level=3.
	 */
	public static void FlurryLogEventParams(String id, String param, String value) {
		Map<String, String> parmap = new HashMap<String, String>();
		parmap.put(param, value);
		FlurryAgent.logEvent(id, parmap);
	}
	
	public static void FlurryLogEvent(String id) {
		FlurryAgent.logEvent(id);
	}
}
