/*
 * Checks the platform helpers against a launched activity: directories and version, view size,
 * orientation, lock state, language and device name, notifications, dialog callbacks to the
 * engine, and SMS sending. JUnit makes a new instance for each test, so each test launches its own
 * 800x480 host, and @After finishes it.
 */
package com.ralvivo.stormofmagic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.telephony.SmsManager;

import java.io.File;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import privedex.modules.Beton;
import privedex.modules.Platform;

/** Directories and version, platform info, notifications, dialogs, SMS. */
@RunWith(RobolectricTestRunner.class)
public class PlatformTest {
	private final GameHost host = new GameHost(800, 480);

	@After
	public void finish() {
		// info() also finishes the host itself, and a second finish is harmless because GameHost
		// skips the lifecycle for a destroyed activity.
		host.finish();
	}

	@Test
	public void directoriesAndVersion() {
		// Each directory must end with "/" and already exist as a directory on disk.
		for (String dir : new String[] { Beton.GetSaveDirectory(), Beton.GetLogDirectory(), Beton.GetTmpDirectory() })
			assertTrue(dir, dir.endsWith("/") && new File(dir).isDirectory());
		// The log directory is the "b_app_log/" folder inside the tmp directory.
		assertEquals(Beton.GetTmpDirectory() + "b_app_log/", Beton.GetLogDirectory());
		assertEquals("1.0", Beton.GetVersionName());
	}

	@Test
	public void info() {
		// The view size is the 800x480 surface that GameHost gave the renderer.
		assertEquals(new Point(800, 480), Platform.GetViewSize());
		assertEquals(Platform.ORIENTATION_LANDSCAPE, Platform.GetDisplayOrientation());
		// A qualifier change alone switches the reported orientation, with no relaunch.
		RuntimeEnvironment.setQualifiers("+port");
		assertEquals(Platform.ORIENTATION_PORTRAIT, Platform.GetDisplayOrientation());
		assertFalse(Platform.IsScreenLocked());
		// Restricted input mode on the keyguard is what makes the screen count as locked.
		shadowOf((KeyguardManager) host.activity.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
		assertTrue(Platform.IsScreenLocked());
		// The default locale is JVM-wide, so it is restored in finally for later tests.
		Locale was = Locale.getDefault();
		try {
			Locale.setDefault(Locale.US);
			assertEquals("en", Platform.GetSysLanguage());
			Locale.setDefault(new Locale("es", "ES", "Traditional"));
			// The country is dropped and the variant is appended after "_", while Locale.US gives
			// just "en".
			assertEquals("es_Traditional", Platform.GetSysLanguage());
		} finally {
			Locale.setDefault(was);
		}
		ShadowBuild.setManufacturer("Acme");
		ShadowBuild.setModel("Phone X");
		// Manufacturer and model are joined by a space and lower-cased.
		assertEquals("acme phone x", Platform.GetDeviceName());
		host.finish();
		// Once the host is finished, the screen reports as locked.
		assertTrue("locked when not initialized", Platform.IsScreenLocked());
	}

	@Test
	public void notifications() {
		NotificationManager nm = (NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE);
		Platform.SetLocalNotification(12345L, "text");
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		assertEquals("Storm of Magic", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("text", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// The timestamp passed in becomes the notification's when.
		assertEquals(12345L, n.when);
		assertEquals(MainActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		Platform.CancelAllLocalNotifications();
		assertEquals(0, shadowOf(nm).size());
	}

	private void click(int button) {
		// Idles first so the posted dialog is shown, then again after the click so the engine
		// callback runs.
		host.idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		host.idle();
	}

	@Test
	public void dialogsAndSms() {
		assertTrue(Platform.ShowErrorDialog(7, "Error", "msg", "OK"));
		click(DialogInterface.BUTTON_POSITIVE);
		Platform.ShowYesNoDialog(8, "Ask", "msg", "Yes", "No");
		click(DialogInterface.BUTTON_POSITIVE);
		Platform.ShowYesNoDialog(8, "Ask", "msg", "Yes", "No");
		click(DialogInterface.BUTTON_NEGATIVE);
		Platform.ShowYesNoDialog(9, "Ask", "msg", "Yes", "No");
		host.idle();
		ShadowDialog.getLatestDialog().cancel(); // back or a tap outside
		host.idle();
		// The callbacks must appear in this order: the error dialog reports only its id, while
		// Yes, No and a cancel report true, false and false.
		assertTrue(host.output(), host.output().contains("native Platform.NativeErrorDialogClosed(7)\n"
				+ "native Platform.NativeYesNoDialogClosed(8, true)\nnative Platform.NativeYesNoDialogClosed(8, false)\n"
				+ "native Platform.NativeYesNoDialogClosed(9, false)\n"));
		assertTrue(Platform.SendSimpleSMS("5554", "hi"));
		assertEquals("5554", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("hi", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
		// An empty number is refused with false.
		assertFalse("no number", Platform.SendSimpleSMS("", "hi"));
	}
}
