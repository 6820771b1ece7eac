/*
 * Checks the analytics session around the activity's life: a GameHost launch and finish bracket
 * two event calls. The agent's log lines, read after finish, must show session start, log level,
 * both events and session end in that order.
 */
package com.ralvivo.stormofmagic;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FlurryTest {
	/** The session spans start to stop; events reach the agent, params as a one-entry map. */
	@Test
	public void sessionAndEvents() {
		GameHost host = new GameHost();
		try {
			MainActivity.FlurryLogEvent("id");
			MainActivity.FlurryLogEventParams("id", "p", "v");
		} finally {
			// Finish runs in finally, so the session end is logged and System.out is restored even
			// if an event call throws.
			host.finish();
		}
		List<String> msgs = new ArrayList<String>();
		for (ShadowLog.LogItem i : ShadowLog.getLogsForTag("FlurryAgent")) msgs.add(i.msg);
		assertEquals("[onStartSession, setLogLevel 6, logEvent id, logEvent id {p=v}, onEndSession]",
				msgs.toString());
	}
}
