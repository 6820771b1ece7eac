/*
 * Checks Beton's event routing from Android into the engine: touches, back key, screen broadcasts
 * and orientation. Events are queued and delivered on the next frame, so each test dispatches,
 * draws frames, then compares what was printed since its last mark. A frame ticks only while the
 * screen is on and the orientation matches the manifest's landscape request.
 */
package privedex.modules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.ralvivo.stormofmagic.GameHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BetonTest {
	private GameHost host;
	/**
	 * Offset into the host output where the next since() starts reading.
	 */
	private int mark;

	@After
	public void tearDown() {
		// The host is null when a test fails before launch().
		if (host != null) host.finish();
	}

	private GameHost launch(int w, int h) {
		host = new GameHost(w, h);
		// One frame first, so startup output is already past before the test's first since().
		host.frames(1);
		return host;
	}

	/** What the program printed since the last call. */
	private String since() {
		String out = host.output().substring(mark);
		mark = host.output().length();
		return out;
	}

	private void broadcast(String action) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
		host.idle();
	}

	/**
	 * Two pointers with ids 0 and 3, at (100,200) and (300,400).
	 */
	private static MotionEvent twoPointers(int action) {
		MotionEvent.PointerProperties[] props = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		MotionEvent.PointerCoords[] coords = { new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords() };
		props[1].id = 3;
		props[0].id = 0;
		coords[0].x = 100;
		coords[0].y = 200;
		coords[1].x = 300;
		coords[1].y = 400;
		return MotionEvent.obtain(0, 0, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	/** Touches that Android dispatches reach the engine on the next frame, in surface coordinates; a second pointer's down/up become plain down/up, a move moves both; a pause drops queued touches. */
	@Test
	public void touchReachesEngine() {
		launch(800, 480);
		since();
		host.activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 20, 0));
		host.frames(1);
		String first = since();
		// A down at (100,20) arrives as action 0 for pointer 0 in surface coordinates, before that
		// frame's tick.
		assertTrue(first, first.startsWith("native Beton.NativeTouch(0, 0, 100.0, 20.0)\nnative Beton.NativeTick()"));
		// Pointer index 1 is shifted into the action bits, so POINTER_DOWN and POINTER_UP refer to
		// the pointer with id 3.
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		host.activity.dispatchTouchEvent(twoPointers(MotionEvent.ACTION_POINTER_DOWN | second));
		host.activity.dispatchTouchEvent(twoPointers(MotionEvent.ACTION_MOVE));
		host.activity.dispatchTouchEvent(twoPointers(MotionEvent.ACTION_POINTER_UP | second));
		host.frames(1);
		String got = since();
		// The engine gets action, pointer id, x and y. The second pointer's down and up arrive as
		// 0 and 1, and the move sends 2 for id 3 first, then for id 0.
		assertTrue(got, got.startsWith("native Beton.NativeTouch(0, 3, 300.0, 400.0)\nnative Beton.NativeTouch(2, 3, 300.0, 400.0)\n"
				+ "native Beton.NativeTouch(2, 0, 100.0, 200.0)\nnative Beton.NativeTouch(1, 3, 300.0, 400.0)\nnative Beton.NativeTick()"));

		host.activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 200, 0));
		// The pause between dispatch and frame drops the queued down, so the frames tick with no
		// touch.
		host.controller.pause().resume();
		host.frames(2);
		String out = since();
		assertTrue(out, out.contains("NativeTick") && !out.contains("NativeTouch"));
	}

	/** Back is handled on the next frame; the engine's answer finishes the activity. */
	@Test
	public void backExitsThroughEngine() {
		launch(800, 480);
		since();
		assertTrue(host.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		// onKeyDown consumes the key but only queues it, so the activity finishes only after the
		// next frame.
		assertFalse(host.activity.isFinishing());
		host.frames(1);
		// That frame prints only the exit callback, with no tick.
		assertEquals("native Beton.NativeExitByButtonBack()\n", since());
		assertTrue(host.activity.isFinishing());
		// Exit drops a resume not yet handled on the GL thread.
		host.controller.pause().resume();
		Beton.Exit();
		host.frames(2);
		assertEquals("native Beton.NativeFocusEvent(false)\n", since());
	}

	/** Screen broadcasts reach the engine; no tick while the screen is off. */
	@Test
	public void screenEventsStopTicking() {
		launch(800, 480);
		since();
		broadcast(Intent.ACTION_SCREEN_OFF);
		host.frames(2);
		// Screen off arrives as -1, and the two frames print no tick.
		assertEquals("native Beton.NativeScreenEvent(-1)\n", since());
		assertFalse(Platform.IsScreenOn());
		broadcast(Intent.ACTION_SCREEN_ON);
		broadcast(Intent.ACTION_USER_PRESENT);
		host.frames(1);
		// Screen on is 1 and user present is 0, delivered in order before ticking resumes.
		assertEquals("native Beton.NativeScreenEvent(1)\nnative Beton.NativeScreenEvent(0)\nnative Beton.NativeTick()\n", since());
		assertTrue(Platform.IsScreenOn());
	}

	/** The manifest requests landscape; no tick while the configuration or surface disagrees with it. */
	@Test
	public void badOrientationStopsTicking() {
		launch(800, 480);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, host.activity.getRequestedOrientation());
		RuntimeEnvironment.setQualifiers("+port");
		// A portrait configuration against the landscape request stops ticking, so two frames
		// print nothing.
		host.controller.configurationChange();
		since();
		host.frames(2);
		assertEquals("", since());
		host.renderer.onSurfaceChanged(GameHost.GL, 480, 800);
		host.frames(1);
		// A portrait surface is reported to the engine, but frames still do not tick.
		assertEquals("native Beton.NativeSurfaceSizeChanged(480, 800)\n", since());
		int land = Configuration.ORIENTATION_LANDSCAPE, port = Configuration.ORIENTATION_PORTRAIT;
		// With the portrait configuration and 480x800 surface in place, these answers follow the
		// requested orientation and configuration passed in.
		assertTrue(Beton.IsBadOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, land));
		assertFalse(Beton.IsBadOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, port));
		assertTrue(Beton.IsBadOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, land));
		assertFalse(Beton.IsBadOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR, land));

		RuntimeEnvironment.setQualifiers("+land");
		host.controller.configurationChange();
		host.renderer.onSurfaceChanged(GameHost.GL, 800, 480);
		host.frames(1);
		// Landscape configuration and an 800x480 surface together restore ticking.
		assertTrue(since().endsWith("native Beton.NativeTick()\n"));
		// These answers come with the landscape state back in place, and they differ from the
		// portrait-state checks above for the same portrait arguments.
		assertFalse(Beton.IsBadOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, land));
		assertTrue(Beton.IsBadOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, port));
		assertTrue(Beton.IsBadOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, port));
	}
}
