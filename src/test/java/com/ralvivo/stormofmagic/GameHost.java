package com.ralvivo.stormofmagic;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.android.vending.billing.StoreService;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import privedex.modules.Beton;

/**
 * Plays the host's part around MainActivity, as the start does: launches it in Robolectric with the
 * billing stand-in bound and the manifest's orientation applied, drives the GL thread's surface and
 * frames with a do-nothing GL10, and collects what the native engine stand-in prints.
 */
public final class GameHost {
	public static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[] { GL10.class }, (proxy, method, args) -> null);

	public final StoreService store = new StoreService(RuntimeEnvironment.getApplication());
	public final Beton.BetonRenderer renderer = new Beton.BetonRenderer();
	public final ActivityController<MainActivity> controller;
	public final MainActivity activity;
	private final ByteArrayOutputStream captured = new ByteArrayOutputStream();
	private final PrintStream stdout = System.out;

	/** Launches MainActivity and gives it a w x h surface. */
	public GameHost(int w, int h) {
		System.setOut(new PrintStream(new TeeStream(), true));
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", StoreService.class.getName()), store);
		// What Android does with the manifest's screenOrientation: a landscape configuration and
		// the requested orientation (Robolectric parses it but does not apply it).
		RuntimeEnvironment.setQualifiers("+land");
		controller = Robolectric.buildActivity(MainActivity.class);
		activity = controller.get();
		activity.setRequestedOrientation(requestedOrientation());
		controller.setup();
		renderer.onSurfaceChanged(GL, w, h);
		idle();
	}

	public GameHost() {
		this(800, 480);
	}

	private static int requestedOrientation() {
		try {
			return RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(
					new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class), 0).screenOrientation;
		} catch (PackageManager.NameNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Draws count frames on the "GL thread", running the main looper after each. */
	public void frames(int count) {
		for (int i = 0; i < count; i++) {
			renderer.onDrawFrame(GL);
			idle();
		}
	}

	/** All that the native engine stand-in (and anything else) printed since launch. */
	public String output() {
		return captured.toString();
	}

	/** Asserts that the native engine stand-in printed these lines ("native " + line), in this order. */
	public void assertLines(String... lines) {
		String out = output();
		int at = 0;
		for (String line : lines) {
			at = out.indexOf("native " + line + "\n", at);
			Assert.assertTrue(line + " missing or out of order in:\n" + out, at >= 0);
		}
	}

	/** Pauses, stops and destroys the activity (Beton's static state needs it), and restores System.out. */
	public void finish() {
		try {
			if (!activity.isDestroyed()) controller.pause().stop().destroy();
			idle();
		} finally {
			System.setOut(stdout);
		}
	}

	private final class TeeStream extends java.io.OutputStream {
		@Override public void write(int b) {
			captured.write(b);
			stdout.write(b);
		}

		@Override public void write(byte[] b, int off, int len) {
			captured.write(b, off, len);
			stdout.write(b, off, len);
		}
	}
}
