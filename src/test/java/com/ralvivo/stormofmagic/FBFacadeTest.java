/*
 * Drives the facade through login, logout, relogin, friends, feed posts, invites, user-info
 * queries and app events, with every Graph answer read from a temporary JSON file whose path is
 * passed through a system property. Each test gets a fresh GameHost, and the facade's native
 * callbacks are found by counting their printed lines in the host's captured output. setUp must
 * write the file and set the property before the host launches. Posted UI work only runs when a
 * test calls idle() or step() on the main looper, which is how intermediate states can be
 * observed.
 */
package com.ralvivo.stormofmagic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.facebook.Request;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The Facebook facade from the start, answered by the stand-in Graph document. */
@RunWith(RobolectricTestRunner.class)
public class FBFacadeTest {
	/**
	 * Keys are Graph paths, and the '/fql' entry maps query strings to answers, so the query text
	 * picks the "ok", "no uid" or "err" rows. Single quotes become double quotes after
	 * concatenation, which works only while no value contains an apostrophe.
	 */
	private static final String GRAPH = ("{'me': {'id': '7', 'name': 'Ann Lee', 'first_name': 'Ann', 'last_name': 'Lee'},"
			+ "'me/friends': {'data': [{'id': '1', 'name': 'Bob'}, {'id': '2', 'name': 'Cid'}, {'id': '3', 'name': 'Dan'}]},"
			+ "'me/feed': {'data': []}, '/fql': {"
			+ "'ok': {'data': [{'uid': '1', 'first_name': 'Bob', 'last_name': 'B', 'pic_with_logo': 'http://p/1'},"
			+ "{'uid': '2', 'first_name': 'Cid', 'last_name': 'C'}]},"
			+ "'no uid': {'data': [{'first_name': 'Dan', 'last_name': 'D'}]},"
			+ "'err': {'error': {'code': 4, 'message': 'Too many calls'}}}}").replace('\'', '"');
	/**
	 * Exact callback lines that count() looks for, so that connects and disconnects can be tallied
	 * separately.
	 */
	private static final String ON = "native FBFacade.FBConnected(FBFacade, true)";
	private static final String OFF = "native FBFacade.FBConnected(FBFacade, false)";

	private final FBFacade fb = FBFacade.Get();
	private File graph;
	private GameHost host;

	@Before
	public void setUp() throws Exception {
		// Created anew for each test, so put() edits made by one test never reach another.
		graph = File.createTempFile("graph", ".json");
		Files.write(graph.toPath(), GRAPH.getBytes(StandardCharsets.UTF_8));
		// The property is set before the GameHost is built, so the launch and every later request
		// read this file.
		System.setProperty(Request.GRAPH_PROPERTY, graph.getPath());
		host = new GameHost();
	}

	@After
	public void tearDown() {
		try {
			// Logout comes before idle() so that the posted disconnect report still runs while
			// output is captured; finally restores the property and deletes the file even if
			// logout throws.
			fb.logout();
			host.idle();
		} finally {
			host.finish();
			System.clearProperty(Request.GRAPH_PROPERTY);
			graph.delete();
		}
	}

	/** login("") from the GL thread walks the states one posted step at a time; no second login meanwhile. */
	@Test
	public void loginWalksStatesAndLogoutReportsFalse() throws Exception {
		// Each posted step is run on its own. Step one opens the session and posts the OPENED
		// report, step two moves to FETCHING_DATA, and step three reaches CONNECTED and reports
		// true once.
		assertTrue(onGlThread(() -> fb.login("")));
		assertEquals("CONNECTING", fb.getStateName());
		assertFalse("login while connecting", onGlThread(() -> fb.login("")));
		assertFalse("relogin while connecting", fb.relogin());
		step();
		assertEquals("session opened, OPENED report posted", "CONNECTING", fb.getStateName());
		step();
		assertEquals("FETCHING_DATA", fb.getStateName());
		assertFalse("relogin while fetching", fb.relogin());
		step();
		assertEquals("CONNECTED", fb.getStateName());
		assertEquals(1, count(ON));
		assertEquals("7|Ann Lee|Ann|Lee",
				String.join("|", fb.getUserId(), fb.getUserNick(), fb.getUserFName(), fb.getUserSName()));
		assertTrue(fb.getAccessToken(), fb.getAccessToken().startsWith("token-"));
		// A login while connected is refused, and idle() proves that no second connect report was
		// posted.
		assertFalse("login while connected", fb.login(""));
		host.idle();
		assertEquals(1, count(ON));

		// Logout takes effect at once, with no idle: state, token and user id are cleared and the
		// false report is already printed.
		fb.logout();
		assertEquals("CALM", fb.getStateName());
		assertTrue(fb.isBadSession());
		assertEquals("", fb.getAccessToken());
		assertEquals(null, fb.getUserId());
		assertTrue(host.output().endsWith(OFF + "\n"));
	}

	/** A token opens its own session; relogin starts over; a closed session falls back to CALM. */
	@Test
	public void tokenLoginReloginAndClosedSession() throws Exception {
		// Logout runs before the posted session step, so when idle() runs it, no session opens and
		// nothing is reported.
		onGlThread(() -> fb.login(""));
		fb.logout();
		host.idle();
		assertTrue("logout before the UI thread ran: no session opened", fb.isBadSession());
		assertEquals(0, count(ON));

		// A non-empty token is used as the access token itself.
		assertTrue(fb.login("abc"));
		host.idle();
		assertTrue(fb.isConnected());
		assertEquals("abc", fb.getAccessToken());

		// Relogin from CONNECTED returns true and restarts at CONNECTING. It ends with a fresh
		// "token-" token, which makes the second connect report.
		assertTrue(fb.relogin());
		assertEquals("CONNECTING", fb.getStateName());
		host.idle();
		assertTrue(fb.getAccessToken().startsWith("token-"));
		assertEquals(2, count(ON));

		int offs = count(OFF);
		// The session is closed behind the facade's back; update() notices it, falls back to CALM
		// and prints exactly one more disconnect.
		fb.fbSession.closeAndClearTokenInformation();
		fb.update();
		assertEquals("CALM", fb.getStateName());
		assertEquals(offs + 1, count(OFF));
	}

	/** At most limit friends; nothing without a session or on an error. */
	@Test
	public void getFriendsGivesAtMostLimit() throws Exception {
		// The document lists three friends, so a limit of 2 keeps Bob and Cid and drops Dan.
		fb.getFriends(2);
		host.idle();
		assertEquals("no session", 0, count("FBUpdateFriends"));
		connect();
		fb.getFriends(2);
		host.idle();
		assertTrue(host.output(), host.output().contains("native FBFacade.FBUpdateFriends(FBFacade, [{1, Bob}, {2, Cid}])\n"));
		// After an error answer no callback comes, so the count stays at the one from the
		// successful call.
		put("me/friends", "{\"error\": {\"code\": 2, \"message\": \"down\"}}");
		fb.getFriends(2);
		host.idle();
		assertEquals(1, count("FBUpdateFriends"));
	}

	/** The post lands in me/feed and reports 0; an error answer reports its code and message. */
	@Test
	public void sendAchivementPostsToFeed() throws Exception {
		connect();
		Bundle post = new Bundle();
		post.putString("message", "Level 3");
		fb.sendAchivement(post);
		host.idle();
		assertEquals(1, count("native FBFacade.FBSendAchivementResponse(FBFacade, 0, null)\n"));
		// The post is checked by re-reading the file, since the facade appended it to me/feed
		// there.
		assertEquals("Level 3", document().getJSONObject("me/feed").getJSONArray("data").getJSONObject(0).getString("message"));

		put("me/feed", "{\"error\": {\"code\": 506, \"message\": \"Duplicate status message\"}}");
		fb.sendAchivement(post);
		host.idle();
		assertEquals(1, count("native FBFacade.FBSendAchivementResponse(FBFacade, 506, Duplicate status message)\n"));
	}

	/** The dialog's values reach native as flat pairs; no friends gives the error. */
	@Test
	public void inviteGivesFlatPairs() throws Exception {
		connect();
		fb.sendInviteOnFriendsPages("t", "m");
		host.idle();
		// The group captures the bracketed list that follows the null error.
		Matcher m = Pattern.compile("native FBFacade.FBInviteFriendsResponse\\(FBFacade, null, \\[(.*)\\]\\)\n")
				.matcher(host.output());
		assertTrue(host.output(), m.find());
		List<String> flat = Arrays.asList(m.group(1).split(", "));
		Map<String, String> pairs = new HashMap<>();
		// Entries alternate key, value, so even positions are keys and the next odd position is
		// the value.
		for (int i = 0; i + 1 < flat.size(); i += 2) pairs.put(flat.get(i), flat.get(i + 1));
		// Eight entries are four pairs: to[0] to to[2] for the three friends, plus "request".
		assertEquals(flat.toString(), 8, flat.size());
		assertEquals("1 2 3", pairs.get("to[0]") + " " + pairs.get("to[1]") + " " + pairs.get("to[2]"));
		assertTrue(pairs.containsKey("request"));

		// An empty friend list gives the error text with a null list.
		put("me/friends", "{\"data\": []}");
		fb.sendInviteOnFriendsPages("t", "m");
		host.idle();
		assertEquals(1, count("native FBFacade.FBInviteFriendsResponse(FBFacade, No friends to invite, null)\n"));
	}

	/** One FBUserData per row, avatar when present; a row without uid or an error gives nothing. */
	@Test
	public void userInfoGivesOneDataPerRow() {
		connect();
		fb.sendRequestForUserInfo("ok");
		host.idle();
		assertEquals(host.output(), 1,
				count("native FBFacade.FBUserInfoResponse([{1, Bob, B, http://p/1}, {2, Cid, C, }])\n"));
		fb.sendRequestForUserInfo("no uid");
		fb.sendRequestForUserInfo("err");
		host.idle();
		// Neither the row without uid nor the error answer adds a callback, so the count stays 1.
		assertEquals(1, count("FBUserInfoResponse"));
	}

	/** Events reach the logger; an unknown currency code throws. */
	@Test
	public void appEventsReachLogger() {
		fb.createBuyEvent(0.99f, "USD");
		fb.createCustomEvent("level", 3f);
		fb.createCustomEvent("start");
		// Log lines are gathered by tag in call order, so index 0 is the purchase and indexes 1
		// and 2 are the custom events.
		List<String> logged = ShadowLog.getLogsForTag("AppEventsLogger").stream().map(l -> l.msg)
				.collect(Collectors.toList());
		assertEquals(logged.toString(), 3, logged.size());
		assertTrue(logged.get(0), logged.get(0).startsWith("logPurchase 0.99") && logged.get(0).endsWith(" USD"));
		assertEquals(Arrays.asList("logEvent level 3.0", "logEvent start"), logged.subList(1, 3));
		try {
			// An unknown currency code is expected to throw IllegalArgumentException.
			fb.createBuyEvent(1f, "QQQ");
			fail("unknown currency accepted");
		} catch (IllegalArgumentException expected) {
		}
	}

	private void connect() {
		assertTrue(fb.login(""));
		host.idle();
		assertTrue(fb.isConnected());
	}

	private void step() {
		// Fails if the main looper is empty, then runs exactly one posted task, so a state between
		// steps can be asserted.
		assertFalse("a posted task", shadowOf(Looper.getMainLooper()).isIdle());
		shadowOf(Looper.getMainLooper()).runOneTask();
	}

	/** The native game calls in from the GL thread, so the facade's UI work is posted. */
	private boolean onGlThread(BooleanSupplier call) throws InterruptedException {
		// The one-element array carries the result out of the lambda, and join() makes the call
		// finish, and its write show, before the value is read.
		boolean[] result = new boolean[1];
		Thread gl = new Thread(() -> result[0] = call.getAsBoolean());
		gl.start();
		gl.join();
		return result[0];
	}

	private int count(String text) {
		// Limit -1 keeps trailing empty pieces, so pieces minus one is the number of hits: "aXbX"
		// split on "X" gives ["a","b",""], so 2. Pattern.quote makes brackets and parentheses
		// literal.
		return host.output().split(Pattern.quote(text), -1).length - 1;
	}

	private JSONObject document() throws Exception {
		return new JSONObject(new String(Files.readAllBytes(graph.toPath()), StandardCharsets.UTF_8));
	}

	private void put(String path, String json) throws Exception {
		// Replaces the whole entry at that path and rewrites the file, so only requests made after
		// this call see the new answer.
		JSONObject doc = document().put(path, new JSONObject(json));
		Files.write(graph.toPath(), doc.toString().getBytes(StandardCharsets.UTF_8));
	}
}
