package privedex.services.googleplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static privedex.services.googleplay.InAppGooglePlayManager.*;

import android.app.Activity;
import android.content.Intent;

import com.ralvivo.stormofmagic.GameHost;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import privedex.modules.Beton;

@RunWith(RobolectricTestRunner.class)
public class InAppGooglePlayManagerTest {
	private GameHost host;

	/** Starts, stops, starts again: billing then binds this host's store even if an earlier test left a bind. */
	@Before
	public void start() {
		host = new GameHost();
		host.frames(1);
		host.controller.pause().stop().restart().resume();
		host.frames(1);
	}

	@After
	public void finish() {
		host.finish();
	}

	/** Sends the purchase request and checks the purchase screen's intent. */
	private ShadowActivity.IntentSenderRequest request(String sku) throws Exception {
		RequestPurchase(sku, true, 0);
		assertTrue(isWorking());
		ShadowActivity.IntentSenderRequest req = shadowOf(host.activity).getLastIntentSenderRequest();
		assertEquals(INTENT_RESULT_REQUEST_ID, req.requestCode);
		Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals("com.android.vending.billing.PURCHASE", screen.getAction());
		assertEquals(sku + " consume", screen.getStringExtra("sku") + " " + screen.getStringExtra("developerPayload"));
		return req;
	}

	private void answer(ShadowActivity.IntentSenderRequest req, int resultCode, String purchase) {
		shadowOf(host.activity).callOnActivityResult(req.requestCode, resultCode,
				purchase == null ? null : new Intent().putExtra("INAPP_PURCHASE_DATA", purchase));
		assertFalse(isWorking());
	}

	/** Bound on start; the store's purchase screen answered unpaid fails; ClearResult calms. */
	@Test
	public void unpaidPurchaseFails() throws Exception {
		assertTrue(IsConnected());
		answer(request("gems"), Activity.RESULT_CANCELED, null);
		assertEquals(PURCHASE_RESULT_FAILED, GetResult());
		ClearResult();
		assertEquals(PURCHASE_RESULT_CALM, GetResult());
	}

	/** A purchase owned through the test's own call is found and consumed; a paid result is consumed. */
	@Test
	public void ownedAndPaidPurchasesAreConsumed() throws Exception {
		host.store.addOwnedPurchase("gems", "consume");
		RequestPurchase("gems", true, 0);
		assertNull(shadowOf(host.activity).getLastIntentSenderRequest());
		assertEquals(PURCHASE_RESULT_OK, GetResult());
		assertTrue(host.store.getPurchases(3, "", "inapp", null).getStringArrayList("INAPP_PURCHASE_ITEM_LIST").isEmpty());

		answer(request("gems"), Activity.RESULT_OK, host.store.addOwnedPurchase("coins", "consume"));
		assertEquals("result for another sku", PURCHASE_RESULT_FAILED, GetResult());

		answer(request("gems"), Activity.RESULT_OK, host.store.addOwnedPurchase("gems", "consume"));
		assertEquals(PURCHASE_RESULT_OK, GetResult());
		assertEquals("[coins]", host.store.getPurchases(3, "", "inapp", null)
				.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").toString());
	}

	/** An empty sku and any request once stop has unbound the store are refused. */
	@Test
	public void refusedRequests() {
		RequestPurchase("", true, 0);
		assertNull(shadowOf(host.activity).getLastIntentSenderRequest());
		ClearResult();
		host.controller.pause().stop();
		assertFalse(IsConnected());
		RequestPurchase("gems", true, 0);
		assertFalse(isWorking());
		assertEquals(PURCHASE_RESULT_FAILED, GetResult());
	}

	/** A purchase screen that can't open fails the request, and the reason goes to the inapps log. */
	@Test
	public void unopenedScreenFailsAndLogs() throws Exception {
		shadowOf(host.activity).setThrowIntentSenderException(true);
		RequestPurchase("gems", true, 0);
		assertFalse(isWorking());
		assertEquals(PURCHASE_RESULT_FAILED, GetResult());
		String log = new String(Files.readAllBytes(Paths.get(Beton.GetSaveDirectory(), "inapps")));
		assertTrue(log, log.contains("\nUnable to complete purchase transaction.\n"));
	}
}
