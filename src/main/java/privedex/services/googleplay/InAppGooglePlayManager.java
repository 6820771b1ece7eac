/*
 * Drives in-app purchases through the Play Store billing service, which is bound over AIDL and
 * exposed here as static methods and polled state. The activity listener binds the service when
 * the activity starts and unbinds it on stop, and onServiceConnected checks billing support before
 * marking the manager ready. RequestPurchase first looks for an existing purchase; otherwise it
 * launches the store's buy intent, and onActivityResult validates the returned purchase and writes
 * ResultCode. The Request flag marks any bind or purchase in flight and blocks new work, while
 * callers read GetResult and reset it with ClearResult.
 */
package privedex.services.googleplay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

import privedex.modules.Beton;
import privedex.tools.ABetonActivityListener;
import privedex.tools.StringTools;

import org.json.JSONObject;

public final class InAppGooglePlayManager {

	private static final String TAG = "Beton-java/InAppGooglePlayManager";

	/**
	 * Values stored in ResultCode: 1 means success, 0 means no outcome yet or cleared, and -1
	 * means failure.
	 */
	public static int PURCHASE_RESULT_OK 		= 1;
	public static int PURCHASE_RESULT_CALM   	= 0;
	public static int PURCHASE_RESULT_FAILED 	= -1;
	
	/**
	 * Billing API level passed to every service call, including the isBillingSupported check on
	 * connect.
	 */
	public static int API_VERSION = 3;
	/**
	 * Request code passed to startIntentSenderForResult; onActivityResult ignores results carrying
	 * any other code.
	 */
	public static int INTENT_RESULT_REQUEST_ID = 1001;

	/**
	 * Binder proxy to the billing service, set on connection and set back to null by Unbind or by
	 * a handled disconnect.
	 */
	private static IInAppBillingService Service = null;
	/**
	 * True while either a bind or a purchase is in progress; both flows share it, so neither can
	 * start while the other runs.
	 */
	private static boolean Request;
	/**
	 * True only after the bound service has reported billing support with response 0.
	 */
	private static boolean Initialized = false;
	/**
	 * SKU of the current purchase, compared against the productId the store returns.
	 */
	private static String SKURequested = "";
	private static int ResultCode = PURCHASE_RESULT_CALM;

	private static final ServiceConnection ServiceConn = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			synchronized (InAppGooglePlayManager.class) {
				// A disconnect only clears state when a request is in flight on an initialized
				// service; otherwise Service is left as it is.
				if (!Request || !Initialized)
					return;

				Service = null;
				Log.i(InAppGooglePlayManager.TAG, "Service disconnected.");
				Initialized = false;
				Request = false;
				StringTools.BasicFileDirectoryLog("inapps", "onServiceDisconnected");
			}
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			synchronized (InAppGooglePlayManager.class) {
				// Connections that arrive when no bind was requested, or after initialization, are
				// ignored.
				if (!Request || Initialized)
					return;

				if (Service != null)
					Log.w(InAppGooglePlayManager.TAG, "Service already exists!");

				Service = IInAppBillingService.Stub.asInterface(service);
				// Starts at -1 so that a RemoteException falls into the not-supported branch.
				int responseCode = -1;

				try {
					responseCode = Service.isBillingSupported(API_VERSION, Beton.GetActivity().getPackageName(), "inapp");
				} catch (RemoteException e) {
					// treated as billing not supported
				}

				if (responseCode == 0) {
					Log.i(InAppGooglePlayManager.TAG, "GooglePlay billing enabled.");
					StringTools.BasicFileDirectoryLog("inapps", "GooglePlay billing enabled");
					Initialized = true;
					Request = false;
				}
				else {
					Log.w(InAppGooglePlayManager.TAG, "GooglePlay billing not enabled.");
					StringTools.BasicFileDirectoryLog("inapps", "GooglePlay billing not enabled");
					// Unbind clears Service and posts the actual unbindService call to the UI
					// thread.
					Unbind();
					Request = false;
				}
			}
		}
	};

	private static final Beton.BetonActivityListener ActvListener = new ABetonActivityListener() {
		@Override
		public void onStop (Beton.BetonActivity ba) {
			Unbind();
		}

		@Override
		public void onActivityStart(Beton.BetonActivity ba) {
			// Binding follows the activity lifecycle; a wait of -1 makes Init return without
			// blocking.
			Init(-1);
		}

		@Override
		public void onActivityResult (Beton.BetonActivity ba, int requestCode, int resultCode, Intent data) {

			// Results with another request code, or results arriving when no purchase is pending,
			// are skipped.
			if (requestCode != INTENT_RESULT_REQUEST_ID || !Request) {
				return;
			}

			if (!Request) {
				Log.w(InAppGooglePlayManager.TAG, "Good request id on response, but with no request sent.");
				return;
			}

			// Starts as failed, so a cancelled flow, missing purchase data or a parse error all
			// report -1.
			int result = PURCHASE_RESULT_FAILED;
			String purchaseData = data != null ? data.getStringExtra("INAPP_PURCHASE_DATA") : null;

			if (resultCode == Activity.RESULT_OK && purchaseData != null) {
				try {
					JSONObject jo = new JSONObject(purchaseData);
					String sku = jo.getString("productId");
					String token = jo.getString("purchaseToken");
					String payload = jo.getString("developerPayload");

					// Rejects a result for a different product than the one requested.
					if (!SKURequested.equals(sku))
						throw new Exception("Bad sku. Requested \""+SKURequested+"\", got good result for \""+sku+"\"");

					// Purchases started with consume=true carry the payload "consume" (set in
					// getBuyIntent), so they are consumed at once and can be bought again; a
					// non-zero consume response fails the purchase.
					if (payload.contains("consume")) {
						if (Service.consumePurchase(API_VERSION, Beton.GetActivity().getPackageName(), token) != 0) {
							throw new Exception("Unable to consume item.");
						}
					}

					result = PURCHASE_RESULT_OK;
					Log.i(InAppGooglePlayManager.TAG, "SKU's been bought: "+sku);
				}
				catch (Exception ex) {
					Log.e(InAppGooglePlayManager.TAG, "Failed to parse purchase data.", ex);
                    StringTools.BasicFileDirectoryLog("inapps", "Unable to purchase");
                    StringTools.BasicFileDirectoryLog("inapps", ex.getMessage());
                    for(int i=0; i<ex.getStackTrace().length; i++)
                        StringTools.BasicFileDirectoryLog("inapps", ex.getStackTrace()[i].toString());

					result = PURCHASE_RESULT_FAILED;
				}
			}

			// ResultCode is written only if the request is still pending, because a
			// RequestPurchase timeout may already have set failure and cleared Request.
			synchronized (InAppGooglePlayManager.class) {
				if (Request) {
					ResultCode = result;
					Request = false;
				}
			}
            StringTools.BasicFileDirectoryLog("inapps", "Purchase reault: "+result);
		}
	};

	public static boolean isWorking() {
		return Request;
	}

	public static synchronized boolean IsConnected() {
		return Initialized;
	}

	/**
	 * Starts a purchase of sku, and consume selects whether the item is consumed after buying.
	 * With waitForResultMills > 0 the calling thread polls every 100 ms until the result arrives
	 * or the time runs out. Otherwise it returns after launching the store UI, and the outcome is
	 * read later through GetResult.
	 */
	public static void RequestPurchase(String sku, boolean consume, int waitForResultMills) {
        StringTools.BasicFileDirectoryLog("inapps", "RequestPurchase1");
		if (StringTools.isNullOrEmpty(sku)) {
			Log.e(InAppGooglePlayManager.TAG, "Empty purchase sku.");
			return;
		}
        StringTools.BasicFileDirectoryLog("inapps", "RequestPurchase2");

		if (Request) {
			Log.w(InAppGooglePlayManager.TAG, "Unable to send purchase request - still working...");
			return;
		}

        StringTools.BasicFileDirectoryLog("inapps", "RequestPurchase3");
		synchronized (InAppGooglePlayManager.class) {
			// Fails at once with -1 when the service is not bound or billing is unsupported.
			if (!Initialized || Service == null) {
				Log.e(InAppGooglePlayManager.TAG, "Unable to send purchase request - service not ready.");
				ResultCode = PURCHASE_RESULT_FAILED;
				return;
			}
		}

		Request = true;
		SKURequested = sku;
		ResultCode = PURCHASE_RESULT_CALM;
		Log.i(InAppGooglePlayManager.TAG, "Requesting purchase " + sku);
        StringTools.BasicFileDirectoryLog("inapps", "RequestPurchase sku: " + sku);

		// An existing purchase of the same SKU counts as success without opening the store; with
		// consume set, it only counts once it has been consumed.
		if (findItemPurchased(sku, consume)) {
			ResultCode = PURCHASE_RESULT_OK;
			Request = false;
			StringTools.BasicFileDirectoryLog("inapps", "RequestPurchase4");
			return;
		}

		Bundle buyIntentBundle = null;

		try {
			// The developer payload "consume" or "once" comes back in the purchase data and is
			// checked in onActivityResult.
			buyIntentBundle = Service.getBuyIntent(API_VERSION, Beton.GetActivity().getPackageName(), sku, "inapp", consume ? "consume" : "once");
			int resp = buyIntentBundle.getInt("RESPONSE_CODE");

			switch (resp) {
				case 0:
					break; // OK
				case 7: // Already owned
					Log.w(InAppGooglePlayManager.TAG, "Item \"" + sku + "\" is already owned!");
				default:
					Log.w(InAppGooglePlayManager.TAG, "Bad response code for inapp-request : " + resp);
					buyIntentBundle = null;
			}
		}
		catch (Exception ex) {
			buyIntentBundle = null;
			Log.e(InAppGooglePlayManager.TAG, "Unable to get purchase. ", ex);
		}

		// Any non-zero response code or any exception ends the request as failed.
		if (buyIntentBundle == null) {
			ResultCode = PURCHASE_RESULT_FAILED;
			Request = false;
			return;
		}

		PendingIntent pendingIntent = buyIntentBundle == null ? null : (PendingIntent) buyIntentBundle.getParcelable("BUY_INTENT");
		if (pendingIntent != null) {
			try {
				// The store UI reports back through the activity's result, which reaches
				// ActvListener under INTENT_RESULT_REQUEST_ID.
				Beton.GetActivity().startIntentSenderForResult(
					pendingIntent.getIntentSender(),
					InAppGooglePlayManager.INTENT_RESULT_REQUEST_ID, new Intent(),
					0, 0, 0);
			}
			catch (Exception ex) {
				Log.e(TAG, "Unable to complete purchase transaction. ", ex);
				ResultCode = PURCHASE_RESULT_FAILED;
				Request = false;
                StringTools.BasicFileDirectoryLog("inapps", "Unable to complete purchase transaction.");
                StringTools.BasicFileDirectoryLog("inapps", ex.getMessage());

                for(int k=0; k<ex.getStackTrace().length; k++)
                    StringTools.BasicFileDirectoryLog("inapps", ex.getStackTrace()[k].toString());
				return;
			}
		}
		else {
			Log.e(InAppGooglePlayManager.TAG, "Unable purchase inapp - no pending intent created.");
			ResultCode = PURCHASE_RESULT_FAILED;
			Request = false;
		}

		//wait for result if wanted
		if (waitForResultMills > 0) {
			// On timeout the request is marked failed, unless the result arrived in the meantime;
			// a late onActivityResult then leaves ResultCode alone because Request is already
			// false.
			if (!WaitForRequest(waitForResultMills)) {
				synchronized (InAppGooglePlayManager.class) {
					if (!Request)
						return;

					Log.e(InAppGooglePlayManager.TAG, "Unable to buy sku \"" + SKURequested + "\" Response takes too long. Aborting");
					ResultCode = PURCHASE_RESULT_FAILED;
					Request = false;
				}
			}
		}
	}

	/**
	 * Pages through owned in-app purchases using continuation tokens, looking for itemSku with
	 * purchaseState 0. With consume set it succeeds only if consumePurchase returns 0; without it,
	 * owning the item is enough. Bad responses return false, and exceptions are logged before the
	 * result so far is returned.
	 */
	private static boolean findItemPurchased(String itemSku, boolean consume) {

		String continuationToken = null;
		boolean result = false;
		boolean runFlag = true;

		try {
			do {
				Bundle b = Service.getPurchases(API_VERSION, Beton.GetActivity().getPackageName(), "inapp", continuationToken);
				if (b == null || b.getInt("RESPONSE_CODE") != 0)
					return result;

				ArrayList<String> SKUs = b.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
				ArrayList<String> dataList = b.getStringArrayList("INAPP_PURCHASE_DATA_LIST");

				// The SKU list and data list are parallel, so index i pairs each SKU with its
				// purchase JSON.
				for (int i=0; i<SKUs.size(); i++) {
					String sku = SKUs.get(i);
					if (sku == null || !sku.equals(itemSku))
						continue;

					String data = dataList.get(i);
					JSONObject jo = new JSONObject(data);
					String token = jo.getString("purchaseToken");
					String payload = jo.getString("developerPayload");
					int state = jo.getInt("purchaseState");

					if (state == 0 && consume) {

						if (!payload.contains("consume"))
							Log.w(InAppGooglePlayManager.TAG, "Item \""+sku+"\" has no consume payload!");

						if (Service.consumePurchase(API_VERSION, Beton.GetActivity().getPackageName(), token) == 0) {
							Log.i(InAppGooglePlayManager.TAG, "Item \"" + sku + "\" has been succsefully consumed!");
							result = true;
							runFlag = false;
							break;
						}
					}
					else if (state == 0 && !consume) {
						Log.i(InAppGooglePlayManager.TAG, "Found item already bought: \"" + sku + "\"");
						result = true;
						runFlag = false;
						break;
					}
				} // for

				// The loop ends when a match is found or when no continuation token remains.
				if (runFlag) {
					continuationToken = b.getString("INAPP_CONTINUATION_TOKEN");
					if (continuationToken == null)
						break;
				}

			} while (runFlag);
		}
		catch (Exception ex) {
			Log.e(InAppGooglePlayManager.TAG, "Unable to process purchased items");
		}

		return result;
	}

	/**
	 * Polls Request every 100 ms on a local lock object that nothing notifies, so each wait simply
	 * times out. It returns true once Request is false, and false once more than mills ms have
	 * passed. For example, with mills=250 it checks at about 100, 200 and 300 ms, then gives up.
	 */
	private static boolean WaitForRequest(int mills) {
		final int OBJ[] = new int[0];
		final long startTime = System.currentTimeMillis();
		try {
			while (Request) {
				synchronized (OBJ) {
					OBJ.wait(100);
				}
				if (System.currentTimeMillis()-startTime > mills)
					throw new InterruptedException("Too long waiting.");
			}
		}
		catch (InterruptedException e) {
			Log.e(InAppGooglePlayManager.TAG, "Unable to wait for request");
			return false;
		}
		return true;
	}

	/**
	 * Clears readiness and the service reference under the class lock, then posts unbindService to
	 * the UI thread. It returns early when nothing is bound, and unbind errors are only logged.
	 */
	private synchronized static void Unbind() {
		Initialized = false;
		if (Service == null)
			return;
		Service = null;

		final Activity actv = Beton.GetActivity ();
		actv.runOnUiThread(new Runnable () {
			@Override
			public void run() {
				try {
					actv.getApplicationContext().unbindService(ServiceConn);
				} catch (Exception ex) {
					Log.w(InAppGooglePlayManager.TAG, "An error uccured when unbinding service.");
				}
			}
		});
	}

	/**
	 * Claims Request under the lock, then binds on the UI thread, and onServiceConnected completes
	 * the setup. It does nothing if the manager is already initialized or busy. With waitMills > 0
	 * it waits for the callback to clear Request, marks the manager uninitialized on timeout, and
	 * clears Request in either case.
	 */
	private static void Init(int waitMills) {
		synchronized (InAppGooglePlayManager.class) {
			if (Initialized || Request)
				return;
			Request = true;
		}

		final Activity actv = Beton.GetActivity ();
		actv.runOnUiThread(new Runnable () {
			@Override
			public void run() {
				boolean rc = Beton.GetActivity().getApplicationContext().bindService(
					new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
					ServiceConn, Context.BIND_AUTO_CREATE);

				// When binding cannot start no callback will follow, so Request is released here.
				if (!rc) {
					Log.e(InAppGooglePlayManager.TAG, "Unable to bind service");
					Request = false;
				}
			}
		});

		if (waitMills > 0) {
			boolean rqok = WaitForRequest(waitMills);

			synchronized (InAppGooglePlayManager.class) {
				if (!rqok) {
					Log.e(InAppGooglePlayManager.TAG, "Unable to bind service - timeout");
					Initialized = false;
				}
				Request = false;
			}
		}
	}

	/**
	 * Resets the SKU and result to the idle state, but refuses while a request is in flight so a
	 * pending outcome is not lost.
	 */
	public synchronized static void ClearResult() {
		if (Request) {
			Log.e(InAppGooglePlayManager.TAG, "Unable to clear result - is working.");
			return;
		}

		SKURequested = "";
		ResultCode = PURCHASE_RESULT_CALM;
	}

	public synchronized static int GetResult() {
		return ResultCode;
	}
	
	/**
	 * Init is only called from this listener's onActivityStart, so the service is bound only if
	 * the listener receives activity events.
	 */
	public static Beton.BetonActivityListener GetActvListener() {
		return ActvListener;
	}

	private InAppGooglePlayManager() {
	}
}
