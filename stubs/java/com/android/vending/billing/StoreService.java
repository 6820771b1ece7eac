// Stand-in for the Play Store billing service, written for this project; it answers unpaid: it
// never adds a purchase itself, only addOwnedPurchase (test code) makes an item owned.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class StoreService extends IInAppBillingService.Stub {
	public static final String ACTION_PURCHASE = "com.android.vending.billing.PURCHASE";
	public static final String EXTRA_SKU = "sku";
	public static final String EXTRA_PAYLOAD = "developerPayload";

	public static final int RESULT_OK = 0;
	public static final int RESULT_BILLING_UNAVAILABLE = 3;
	public static final int RESULT_ITEM_NOT_OWNED = 8;

	private final Context mContext;
	/** purchase token -> {sku, purchase JSON} of the owned items. */
	private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>();
	private int mNextToken;
	private int mNextRequestCode;

	public StoreService(Context context) {
		mContext = context;
	}

	/**
	 * Makes the sku owned and returns its purchase JSON. Meant to be called by a test's own code
	 * only; the store never calls it.
	 */
	public synchronized String addOwnedPurchase(String sku, String payload) {
		String token = "token-" + (++mNextToken);
		String json = "{\"productId\":" + JSONObject.quote(sku)
				+ ",\"purchaseToken\":" + JSONObject.quote(token)
				+ ",\"developerPayload\":" + JSONObject.quote(payload)
				+ ",\"purchaseState\":0}";
		mOwned.put(token, new String[] {sku, json});
		return json;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return "inapp".equals(type) ? RESULT_OK : RESULT_BILLING_UNAVAILABLE;
	}

	/** BUY_INTENT opens the purchase screen (ACTION_PURCHASE with the sku and payload extras). */
	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		Intent intent = new Intent(ACTION_PURCHASE)
				.putExtra(EXTRA_SKU, sku)
				.putExtra(EXTRA_PAYLOAD, developerPayload);
		// A new request code each time, so an earlier PendingIntent is not reused with its old extras.
		PendingIntent pending = PendingIntent.getActivity(mContext, ++mNextRequestCode, intent,
				PendingIntent.FLAG_IMMUTABLE);
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", RESULT_OK);
		b.putParcelable("BUY_INTENT", pending);
		return b;
	}

	/** All owned items in one page (no continuation token). */
	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type,
			String continuationToken) {
		ArrayList<String> skus = new ArrayList<String>();
		ArrayList<String> data = new ArrayList<String>();
		if ("inapp".equals(type)) {
			for (String[] p : mOwned.values()) {
				skus.add(p[0]);
				data.add(p[1]);
			}
		}
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", RESULT_OK);
		b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		return b;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return mOwned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
	}
}
