/*
 * Wraps the AdColony rewarded-video SDK behind static calls guarded by the class lock. Init only
 * records the app, zone and store settings and hooks the activity. The SDK is configured later, in
 * the activity's create callback, which also builds the zone's video ad and then sets the started
 * flag. Resume and pause go to the SDK only once it has started, CanShowVideo and ShowVideo act on
 * the built ad, and availability, reward, start and finish events are passed to native methods.
 */
package privedex.services;

import android.os.Looper;

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;

import privedex.modules.Beton;
import privedex.tools.ABetonActivityListener;
import privedex.tools.StringTools;

/**
 * Facilitates work with ADColony video serivce
 */
public final class ADColony {

    private ADColony() { }

    /**
     * Returns false and changes nothing when already initialized; otherwise nothing is configured
     * here, because the registered listener does that on the activity's next create callback.
     */
    public static synchronized boolean Init(Beton.BetonActivity a, String appId, String zoneId, String marketName) {
        if (__Initialized) return false;
        __Actv = a;
        __AppId = appId;
        __MarketName = marketName;
        __Zone = zoneId;
        a.addListener(__ActvListener);
        return __Initialized = true;
    }

    /**
     * The fields are cleared only when the SDK had been started; in both cases the initialized
     * flag is dropped so Init is accepted again, while the listening flag stays set.
     */
    public static synchronized void Stop() {
        if (__Initialized) {
            if (__Started) {
                __Zone = null;
                __AppId = null;
                __Actv = null;
                __Video = null;
                __Started = false;
            }
            __Initialized = false;
        }
    }

    public static synchronized boolean CanShowVideo() {
        // The started flag is checked first, so the ad, which is built only in the create
        // callback, is never read before it exists.
        return __Started && __Video.isReady();
    }

    public static synchronized boolean ShowVideo() {
        // CanShowVideo runs under the same reentrant class lock, so Stop cannot drop the ad
        // between the check and the show.
        if (CanShowVideo()) {
            __Video.show();
            return true;
        }
        return false;
    }

    static Beton.BetonActivity __Actv;
    static String __AppId;
    static String __MarketName;
    static String __Zone;
    static AdColonyV4VCAd __Video;
    /**
     * Set only after the ad has been built, so while it is true the ad exists.
     */
    static volatile boolean __Started;
    static volatile boolean __Initialized;
    static boolean __Listening;

    private static ABetonActivityListener __ActvListener = new ABetonActivityListener() {
        @Override
        public void onResume(Beton.BetonActivity a) {
            synchronized (ADColony.class) {
                if (__Started) {
                    // Looper.prepare throws if the thread already has a looper, so it runs only
                    // when none exists; onPause and onCreate use the same guard.
                    if (Looper.myLooper() == null) Looper.prepare();
                    AdColony.resume(__Actv);
                }
            }
        }

        @Override
        public void onPause(Beton.BetonActivity a) {
            synchronized (ADColony.class) {
                if (__Started) {
                    if (Looper.myLooper() == null) Looper.prepare();
                    AdColony.pause();
                }
            }
        }

        @Override
        public void onCreate(Beton.BetonActivity a) {
            synchronized (ADColony.class) {
                if (__Initialized && !__Started) {
                    if (Looper.myLooper() == null) Looper.prepare();
                    // With version name 1.2 and market google, the options become
                    // "version:1.2,store:google,skippable".
                    String options = String.format(
                            "version:%s,store:%s,skippable", StringTools.GetVersionName(__Actv),
                            __MarketName);
                    AdColony.configure(__Actv, options, __AppId, __Zone);
                    // The SDK keeps listeners for the whole process and these read only the fields,
                    // so they are added once; a later Init would otherwise double every reward.
                    if (!__Listening) AdColony.addAdAvailabilityListener(new AdColonyAdAvailabilityListener() {
                        @Override
                        public void onAdColonyAdAvailabilityChange(final boolean isAdAvailable, final String zoneId) {
                            // Comparing against the current zone ignores events for other zones;
                            // after Stop has nulled the zone, equals returns false for every
                            // event.
                            if (zoneId.equals(__Zone)) {
                                NativeAvailability(isAdAvailable, __Video.getRewardAmount());
                            }
                        }
                    });
                    if (!__Listening) AdColony.addV4VCListener(
                            new AdColonyV4VCListener() {
                                @Override
                                public void onAdColonyV4VCReward(final AdColonyV4VCReward reward) {
                                    NativeReward(reward.success(), reward.name());
                                }
                            });
                    __Listening = true;
                    // Each create callback that runs while the SDK is not started builds a new ad
                    // for the configured zone, with its own forwarding of start and finish events.
                    __Video = new AdColonyV4VCAd(__Zone).withListener(new AdColonyAdListener() {
                        @Override
                        public void onAdColonyAdAttemptFinished(AdColonyAd ad) {
                            NativeVideoStopped();
                        }

                        @Override
                        public void onAdColonyAdStarted(AdColonyAd ad) {
                            NativeVideoStarted();
                        }
                    });
                    __Started = true;
                }
            }
        }
    };

    static native void NativeAvailability(boolean isActive, int reward);
    static native void NativeReward(boolean success, String name);
    static native void NativeVideoStarted();
    static native void NativeVideoStopped();
}
