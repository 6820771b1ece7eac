/*
 * Reports installs, sessions and purchases to MobileAppTracker for one activity. Init hooks the
 * activity, its create callback sets up the tracker, and InstallCheck runs the first session
 * measurement once; only after that does CreateBuyEvent send purchases, and the destroy callback
 * resets everything.
 */
package privedex.services;

import com.mobileapptracker.MobileAppTracker;

import privedex.modules.Beton;
import privedex.tools.ABetonActivityListener;

/**
 * Facilates work with MobileAppTracker
 * tracking services.
 */
public class MAT {
    private static Beton.BetonActivity __Actv;
    private static MobileAppTracker __MobileAppTracker = null;
    private static boolean __MTInitialized = false;

    public static synchronized boolean Init(Beton.BetonActivity a) {
        // Accepts only the first activity until the destroy callback clears it.
        if (__Actv != null) return false;
        __Actv = a;
        __Actv.addListener(__ActvListener);
        return true;
    }

    public static synchronized void CreateBuyEvent(float cost) {
        // Ignored until InstallCheck has run. Both reports use 70% of the cost, so a cost of 10.0
        // is sent as 7.0 USD.
        if (__Actv == null || !__MTInitialized) return;
        __MobileAppTracker.measurePurchase(
                "PurePurchase",
                0,
                cost * 0.7f,
                "USD",
                "CrystalsRef",
                "Crystals",
                "CrystalsSign");
        __MobileAppTracker.measureAction("PurchaseEvent", cost * 0.7f, "USD");
    }

    public static synchronized void InstallCheck(boolean hasInstalled) {
        // Runs once per tracker and expects the create callback to have set the tracker first.
        if (__Actv == null || __MTInitialized) return;
        __MTInitialized = true;
        __MobileAppTracker.setExistingUser(hasInstalled);
        __MobileAppTracker.measureSession();
        __MobileAppTracker.measureAction("login");
    }

    private static synchronized void Clear() {
        if (__Actv == null) return;
        // Resetting the flag lets InstallCheck run again for the next activity.
        __MTInitialized = false;
        __MobileAppTracker = null;
        __Actv.removeListener(__ActvListener);
        __Actv = null;
    }

    private static ABetonActivityListener __ActvListener = new ABetonActivityListener() {
        @Override
        public void onDestroy(Beton.BetonActivity a) {
            MAT.Clear();
        }

        @Override
        public void onCreate(Beton.BetonActivity a) {
            synchronized (MAT.class) {
                // Set-up is skipped when Init was never called or the activity has already been
                // cleared.
                if (__Actv == null) return;
                MobileAppTracker.init(
                        __Actv.getApplicationContext(),
                        "YOUR_MAT_ADVERTISER_ID",
                        "YOUR_MAT_CONVERSION_KEY");
                __MobileAppTracker = MobileAppTracker.getInstance();
                __MobileAppTracker.setReferralSources(__Actv);
                __MobileAppTracker.setAllowDuplicates(true);
            }
        }
    };
    private MAT() { }
}
