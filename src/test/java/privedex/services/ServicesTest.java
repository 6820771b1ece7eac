/*
 * Drives the game's service wrappers GoogleGamesServices, ADColony, Chartboost and MAT inside a
 * GameHost that is created with each test instance and finished after each test. Steps that
 * complete later are followed by host.idle() or host.frames() before their effects are checked.
 * host.assertLines compares the native callbacks the wrappers reported, in order. Screens started
 * for a result are read newest first through Robolectric's ShadowActivity, activity results are
 * fed back with callOnActivityResult, and MAT's calls are read back from ShadowLog under the
 * "MobileAppTracker" tag.
 */
package privedex.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import com.ralvivo.stormofmagic.GameHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
	/**
	 * JUnit makes a new instance for each test method, so this initializer gives every test its
	 * own host.
	 */
	private final GameHost host = new GameHost();

	@After
	public void finish() {
		host.finish();
	}

	/** Sign-in, achievements and scores, and their screens started for result. */
	@Test
	public void googleGames() {
		GoogleGamesServices.Init();
		// The sign-in result arrives later, so the host is idled before the connection callback is
		// checked.
		host.idle();
		host.assertLines("GoogleGamesServices.NativeGooglePlusConnection(true, false)");
		GoogleGamesServices.Achivement("a", 0);
		GoogleGamesServices.Achivement("b", 5);
		GoogleGamesServices.AddScore("lb", 120);
		GoogleGamesServices.ShowAchievements();
		GoogleGamesServices.ShowLeaderbords("lb");
		GoogleGamesServices.ShowLeaderbords("");
		ShadowActivity sa = shadowOf(host.activity);
		ShadowActivity.IntentForResult r = sa.getNextStartedActivityForResult(); // newest first
		// Starts with the last screen opened: the empty leaderboard id opened the all-leaderboards
		// screen, the "lb" call before it the single board, and ShowAchievements the achievements
		// screen.
		assertEquals(GoogleGamesServices.ACTV_LEADERBOARDS_REQUEST_CODE, r.requestCode);
		assertEquals("com.google.android.gms.games.SHOW_ALL_LEADERBOARDS", r.intent.getAction());
		r = sa.getNextStartedActivityForResult();
		assertEquals(GoogleGamesServices.ACTV_LEADERBOARDS_REQUEST_CODE, r.requestCode);
		assertEquals("lb", r.intent.getStringExtra("leaderboardId"));
		assertEquals(120, r.intent.getBundleExtra("scores").getLong("lb"));
		r = sa.getNextStartedActivityForResult();
		assertEquals(GoogleGamesServices.ACTV_ACHIEMENTS_REQUEST_CODE, r.requestCode);
		Bundle ach = r.intent.getBundleExtra("achievements");
		// As reported, "a" (sent with 0) reads back as -1 and "b" as 5.
		assertEquals("-1 5", ach.getInt("a") + " " + ach.getInt("b"));
		// a screen closed by the user is no sign-in result
		sa.callOnActivityResult(r.requestCode, Activity.RESULT_CANCELED, null);
		sa.callOnActivityResult(1001, Activity.RESULT_CANCELED, null); // nor is a cancelled purchase
		// Neither cancelled result may end the sign-in.
		assertTrue(GoogleGamesServices.IsConnected());
	}

	/** A cancelled sign-in disconnects as fatal; Switch signs in and out; calls while out do nothing. */
	@Test
	public void googleGamesSignInLost() {
		GoogleGamesServices.Switch(true);
		host.idle();
		shadowOf(host.activity).callOnActivityResult(9001, Activity.RESULT_CANCELED, null);
		// Cancelling the sign-in result adds a second callback, disconnected and fatal, after the
		// initial connected one.
		host.assertLines("GoogleGamesServices.NativeGooglePlusConnection(true, false)",
				"GoogleGamesServices.NativeGooglePlusConnection(false, true)");
		assertFalse(GoogleGamesServices.IsConnected());
		GoogleGamesServices.Switch(true);
		host.idle();
		assertTrue(GoogleGamesServices.IsConnected());
		GoogleGamesServices.Switch(false);
		assertFalse(GoogleGamesServices.IsConnected());
		GoogleGamesServices.Achivement("a", 0);
		GoogleGamesServices.AddScore("lb", 1);
		GoogleGamesServices.ShowAchievements();
		GoogleGamesServices.ShowLeaderbords("lb");
		// None of the four calls made while signed out starts a screen.
		assertNull(shadowOf(host.activity).getNextStartedActivityForResult());
	}

	/** The zone becomes available; a shown video rewards once, also after Stop and a new start. */
	@Test
	public void adColony() {
		assertTrue(ADColony.CanShowVideo());
		assertTrue(ADColony.ShowVideo());
		host.idle();
		// The availability, start, reward and stop callbacks arrive in this order for a single
		// ShowVideo.
		host.assertLines("ADColony.NativeAvailability(true, 5)", "ADColony.NativeVideoStarted()",
				"ADColony.NativeReward(true, credits)", "ADColony.NativeVideoStopped()");
		ADColony.Stop();
		assertFalse(ADColony.CanShowVideo());
		assertFalse(ADColony.ShowVideo());
		// A second host is started after Stop to check that a new start can show a video again.
		host.finish();
		GameHost again = new GameHost();
		try {
			assertTrue(ADColony.ShowVideo());
			again.idle();
			String out = again.output();
			// Splitting on a word gives one more piece than it has occurrences, so 1 here means
			// exactly one availability and, below, exactly one reward.
			assertEquals(out, 1, out.split("NativeAvailability").length - 1);
			assertEquals(out, 1, out.split("NativeReward").length - 1);
		} finally {
			again.finish();
		}
	}

	/** Cache, show, close on back (re-cached), click; Show(false) declines, Load(false) clears. */
	@Test
	public void chartboost() {
		host.frames(1);
		Chartboost.Load(true);
		host.idle();
		assertTrue(Chartboost.IsBannerLoaded());
		Chartboost.Show(true);
		host.idle();
		assertTrue(Chartboost.IsBannerShown());
		// Showing uses up the cached interstitial.
		assertFalse(Chartboost.IsBannerLoaded());
		Chartboost.__Listener.didClickInterstitial("Default");
		// The back key closes the shown interstitial; the following frame lets the posted dismiss
		// and close callbacks run, after which it is cached again.
		host.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		host.frames(1);
		host.assertLines("Chartboost.NativeClick()", "Chartboost.NativeClose()");
		assertFalse(Chartboost.IsBannerShown());
		assertTrue(Chartboost.IsBannerLoaded());
		Chartboost.Show(false);
		// After Show(false) the listener declines to display, and after Load(false) it declines
		// new requests.
		assertFalse(Chartboost.__Listener.shouldDisplayInterstitial("Default"));
		Chartboost.Load(false);
		assertFalse(Chartboost.IsBannerLoaded());
		assertFalse(Chartboost.__Listener.shouldRequestInterstitial("Default"));
	}

	/** Nothing before InstallCheck; the session is measured once; a buy reports 0.7 of the cost. */
	@Test
	public void mat() {
		// Logged nothing, since InstallCheck has not been called yet; the repeated InstallCheck
		// adds no second measureSession.
		MAT.CreateBuyEvent(10f);
		MAT.InstallCheck(false);
		MAT.InstallCheck(false);
		MAT.CreateBuyEvent(10f);
		List<String> msgs = new ArrayList<String>();
		for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("MobileAppTracker")) msgs.add(i.msg);
		// The 10.0 cost is reported as 0.7 × 10 = 7.0 USD, both in the purchase and in the
		// PurchaseEvent action.
		assertEquals("[init YOUR_MAT_ADVERTISER_ID YOUR_MAT_CONVERSION_KEY, getInstance, setReferralSources, "
				+ "setAllowDuplicates true, setExistingUser false, measureSession, measureAction login, "
				+ "measurePurchase PurePurchase 0 7.0 USD CrystalsRef Crystals CrystalsSign, "
				+ "measureAction PurchaseEvent 7.0 USD]", msgs.toString());
	}
}
