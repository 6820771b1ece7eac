/*
 * Drives Chartboost interstitials through the SDK's shared instance, tied to one activity. Init
 * tears down any earlier session and hooks the activity; the activity's create callback obtains
 * the shared instance with the delegate, and its start callback starts a session. Load and Show
 * set flags and call the SDK, and the delegate answers the SDK's request and display checks from
 * those flags, so an interstitial is fetched or shown only while they are on. Clicks and closes go
 * to native code, and the activity's destroy callback clears everything.
 */
package privedex.services;

import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;

import privedex.modules.Beton;
import privedex.tools.ABetonActivityListener;

/**
 * Facilates work with Chartboost interstitial
 */
public class Chartboost {
    public static synchronized void Init(final Beton.BetonActivity actv) {
        // When an SDK instance exists, clearing first unhooks the earlier activity before the new
        // one is hooked.
        Clear();
        __Actv = actv;
        actv.addListener(__ActvListener);
    }

    static synchronized void Clear() {
        // Does nothing until the create callback has set the instance; the load flag is left
        // unchanged, so a later session keeps requesting if loading was on.
        if (__CB != null) {
            __CB.clearCache();
            __CB.onDestroy(__Actv);
            __CB = null;
            __Actv.removeListener(__ActvListener);
            __Actv = null;
            __DoShow = false;
            __IsShown = false;
        }
    }

    public static synchronized void Load(boolean isLoad) {
        if (__CB != null) {
            // The flag is set before caching because the delegate's request check reads it;
            // turning loading off also drops the cached interstitial.
            if (isLoad) {
                __DoLoad = true;
                __CB.cacheInterstitial();
            } else {
                __DoLoad = false;
                __CB.clearCache();
            }
        }
    }

    public static synchronized void Show(boolean isShow) {
        if (__CB != null) {
            // Setting the flag before the call lets the delegate's display check approve it; false
            // only clears the flag and closes nothing already on screen.
            if (isShow) {
                __DoShow = true;
                __CB.showInterstitial();
            } else {
                __DoShow = false;
            }
        }
    }

    public static synchronized boolean IsBannerLoaded() {
        return (__CB != null && __CB.hasCachedInterstitial());
    }

    /**
     * Unsynchronized; it reads the volatile flag that the show, close and dismiss callbacks keep.
     */
    public static boolean IsBannerShown() {
        return __IsShown;
    }

    private Chartboost() { }

    static Beton.BetonActivity __Actv;
    static com.chartboost.sdk.Chartboost __CB;

    private static volatile boolean __DoShow = false;
    private static volatile boolean __IsShown = false;
    private static volatile boolean __DoLoad = false;

    private static native void NativeClick();
    private static native void NativeClose();

    final static ChartboostDelegate __Listener = new ChartboostDelegate() {
        @Override
        public boolean shouldRequestInterstitialsInFirstSession() {
            return true;
        }

        @Override
        public void didShowInterstitial(String location) {
            __IsShown = true;
        }

        @Override
        public void didCloseInterstitial(String location) {
            __IsShown = false;
            Chartboost.NativeClose();
        }

        @Override
        public boolean shouldRequestMoreApps() {
            return true;
        }

        @Override
        public boolean shouldDisplayLoadingViewForMoreApps() {
            return true;
        }

        @Override
        public boolean shouldPauseClickForConfirmation(
                com.chartboost.sdk.Chartboost.CBAgeGateConfirmation howToConfirm) {
            return false;
        }

        @Override
        public boolean shouldDisplayInterstitial(String location) {
            // Returns the Show flag, so the SDK's display attempts are refused until Show(true).
            return __DoShow;
        }

        @Override
        public boolean shouldDisplayMoreApps() {
            return true;
        }

        @Override
        public void didShowMoreApps() {
        }

        @Override
        public boolean shouldRequestInterstitial(String location) {
            // Returns the Load flag, so caching requests are declined after Load(false).
            return __DoLoad;
        }

        @Override
        public void didFailToRecordClick(String uri, CBError.CBClickError error) {
        }

        @Override
        public void didFailToLoadMoreApps(CBError.CBImpressionError error) {
        }

        @Override
        public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
        }

        @Override
        public void didDismissMoreApps() {
        }

        @Override
        public void didDismissInterstitial(String location) {
            // Takes the class lock and re-checks the instance, since Clear may already have
            // dropped it; with loading on, the next interstitial is cached as soon as this one
            // goes away.
            synchronized (Chartboost.class) {
                if (__CB != null) {
                    __IsShown = false;
                    if (__DoLoad) __CB.cacheInterstitial();
                    NativeClose();
                }
            }
        }

        @Override
        public void didCloseMoreApps() {
        }

        @Override
        public void didClickMoreApps() {
        }

        @Override
        public void didClickInterstitial(String location) {
            NativeClick();
        }

        @Override
        public void didCacheMoreApps() {
        }

        @Override
        public void didCacheInterstitial(String location) {
        }
    };

    private final static ABetonActivityListener __ActvListener = new ABetonActivityListener() {
        @Override
        public void onStop(Beton.BetonActivity a) {
            synchronized (Chartboost.class) {
                if (__CB != null) {
                    __CB.onStop(__Actv);
                }
            }
        }

        @Override
        public void onDestroy(Beton.BetonActivity a) {
            Clear();
        }

        @Override
        public void onCreate(Beton.BetonActivity a) {
            synchronized (Chartboost.class) {
                // Runs on each activity create, replacing the field with the shared instance and
                // handing it the delegate.
                __CB = com.chartboost.sdk.Chartboost.sharedChartboost();
                __CB.onCreate(a, "YOUR_CHARTBOOST_APP_ID", "YOUR_CHARTBOOST_APP_SIGNATURE",
                        __Listener);
            }
        }

        @Override
        public void onActivityStart(Beton.BetonActivity a) {
            synchronized (Chartboost.class) {
                // A session starts only once the create callback has produced an instance.
                if (__CB != null) {
                    __CB.onStart(__Actv);
                    __CB.startSession();
                }
            }
        }

        @Override
        public boolean onBackPressed(Beton.BetonActivity a) {
            // Posts the SDK's back handling to the UI thread and returns false at once without
            // waiting; the instance is re-checked inside because it may be cleared before the
            // posted code runs.
            __Actv.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized (Chartboost.class) {
                        if (__CB != null) {
                            __CB.onBackPressed();
                        }
                    }
                }
            });
            return false;
        }
    };
}
