/*
 * Launches MainActivity through GameHost, draws two frames and finishes it. It checks that the
 * billing listener is connected only between start and stop, and that the engine's lifecycle calls
 * appear in the listed order in captured output.
 */
package com.ralvivo.stormofmagic;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import privedex.services.googleplay.InAppGooglePlayManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/** The lifecycle reaches the native engine in order, from the surface to the destroy. */
	@Test
	public void lifecycleReachesNativeEngine() {
		GameHost host = new GameHost(800, 480);
		host.frames(2);
		assertTrue("billing listener bound on start", InAppGooglePlayManager.IsConnected());
		host.finish();
		assertFalse("billing listener unbound on stop", InAppGooglePlayManager.IsConnected());
		// assertLines searches forward from the previous hit, so order is enforced while other
		// lines may sit between.
		host.assertLines("Beton.NativeSurfaceSizeChanged(800, 480)", "Beton.NativeCreate()",
				"Beton.NativeStart()", "Beton.NativeFocusEvent(true)", "Beton.NativeTick()",
				"Beton.NativeFocusEvent(false)", "Beton.NativeStop()", "Beton.NativeDestroy()");
	}
}
