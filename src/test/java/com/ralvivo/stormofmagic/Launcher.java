package com.ralvivo.stormofmagic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Android (here Robolectric) creates MainActivity, and this plays only the host's part
 * around it: the billing binder, an 800x480 surface, a few frames, then pause, stop and destroy.
 * Run it with the README's start command; the surefire test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void start() {
		ShadowLog.stream = System.out;
		GameHost host = new GameHost(800, 480);
		host.frames(3);
		host.finish();
	}
}
