/*
 * Manages sign-in to Google Play game services through a GameHelper tied to the current activity,
 * and offers achievements, scores and their screens once signed in. Init creates the helper,
 * registers the activity listener and starts a user sign-in straight away. Sign-in results arrive
 * through onActivityResult, and success or failure is reported to native code together with
 * whether a failure is fatal. Every public call and callback takes the class lock, and Clear signs
 * out, stops the helper and unhooks the activity.
 */
package privedex.services;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.google.example.games.basegameutils.GameHelper;

import privedex.modules.Beton;
import privedex.tools.ABetonActivityListener;

/**
 * Facilitiates work with Google's game services
 */
public class GoogleGamesServices {
    public static synchronized void Init() {
        // There are three cases: when signed in, nothing happens; a helper that is not signed in
        // is only cleared, so a second call builds a fresh one; with no helper, one is created and
        // started.
        if (_GHelper != null && _GHelper.isSignedIn()) return;
        if (_GHelper != null) {
            Clear();
        } else {
            __Actv = Beton.GetActivity();
            __Actv.addListener(__ActvListener);
            _GHelper = new GameHelper(__Actv);
            _GHelper.setup(new GameHelper.GameHelperListener() {
                @Override
                public void onSignInSucceeded() {
                    synchronized (GoogleGamesServices.class) {
                        NativeGooglePlusConnection(true, false);
                    }
                }
                @Override
                public void onSignInFailed() {
                    synchronized (GoogleGamesServices.class) {
                        if (_GHelper != null) {
                            // read before Clear() drops the helper
                            boolean isFatal = _GHelper.getSignInError().getActivityResultCode() == 5;
                            Log.w(LOG_CASTER_NAME, "Ulable to sign-in to GoogleSefvices: " +
                                    _GHelper.getSignInError().toString() + ". Version: " + 4242000);
                            Clear();
                            NativeGooglePlusConnection(false, isFatal);
                        }
                    }
                }
            });
            // The start handler is called directly so sign-in begins without waiting for the next
            // activity start.
            __ActvListener.onActivityStart(__Actv);
        }
    }

    public static synchronized void Clear() {
        if (_GHelper != null) {
            // Each step is wrapped on its own, so a failing sign-out still lets the helper be
            // stopped and dropped.
            try {_GHelper.signOut();} catch (Exception e){}
            try {_GHelper.onStop();} catch (Exception e){}
            _GHelper = null;
        }
        if (__Actv != null) {
            __Actv.removeListener(__ActvListener);
            __Actv = null;
        }
    }

    public static synchronized void Achivement(String achName, int progressPercentage) {
        if (!IsConnected()) return;
        // A positive value increments the achievement by that many steps, so 25 adds 25; zero or a
        // negative value unlocks it outright.
        if (progressPercentage > 0) _GHelper.getGamesClient().incrementAchievement(achName, progressPercentage);
        else _GHelper.getGamesClient().unlockAchievement(achName);
    }

    public static synchronized boolean IsConnected() {
        return (_GHelper != null && _GHelper.isSignedIn());
    }

    public static synchronized void AddScore(String leaderboardName, int score) {
        if (!IsConnected()) return;
        _GHelper.getGamesClient().submitScore(leaderboardName, score);
    }

    public static synchronized void ShowLeaderbords(String leaderboardName) {
        if (!IsConnected()) return;
        // A null or empty name opens the list of all leaderboards; any other name opens that one
        // leaderboard.
        Intent intent = (leaderboardName == null || leaderboardName.isEmpty()
                ? _GHelper.getGamesClient().getAllLeaderboardsIntent()
                : _GHelper.getGamesClient().getLeaderboardIntent(leaderboardName));
        __Actv.startActivityForResult(intent, ACTV_LEADERBOARDS_REQUEST_CODE);
    }

    public static synchronized void ShowAchievements() {
        if (!IsConnected()) return;
        __Actv.startActivityForResult(_GHelper.getGamesClient().getAchievementsIntent(),
                ACTV_ACHIEMENTS_REQUEST_CODE);
    }
    /**
     * Results carrying this code or the leaderboard code return early in onActivityResult and
     * never reach the helper.
     */
    public static final int ACTV_ACHIEMENTS_REQUEST_CODE = 2487;
    public static final int ACTV_LEADERBOARDS_REQUEST_CODE = 1893;
    /** The request code that the games helper starts its sign-in screens with. */
    public static final int ACTV_SIGN_IN_REQUEST_CODE = 9001;
    public static final String LOG_CASTER_NAME = "GoogleGamesServices";
    private static Beton.BetonActivity __Actv;
    private static GameHelper _GHelper;

    private static native void NativeGooglePlusConnection(boolean isConnected, boolean isFatal);

    private final static ABetonActivityListener __ActvListener = new ABetonActivityListener() {
        @Override
        public void onActivityStart(Beton.BetonActivity a) {
            synchronized (GoogleGamesServices.class) {
                if (_GHelper != null) {
                    try {
                        // Any exception from starting sign-in is swallowed, so the helper's own
                        // start still runs.
                        _GHelper.beginUserInitiatedSignIn();
                    } catch (Exception e) {
                    }
                }
                if (_GHelper != null) _GHelper.onStart(a);
            }

        }
        @Override
        public void onActivityResult(Beton.BetonActivity a, int requestCode, int resultCode, Intent data) {
            synchronized (GoogleGamesServices.class) {
                if (requestCode == ACTV_ACHIEMENTS_REQUEST_CODE
                        || requestCode == ACTV_LEADERBOARDS_REQUEST_CODE) return;

                boolean keepHelper = true;
                if (_GHelper != null) {
                    try {
                        // Exceptions from the helper are swallowed, so the cancel check below
                        // still runs.
                        _GHelper.onActivityResult(requestCode, resultCode, data);
                    } catch (Exception e) {

                    }
                    // A cancelled sign-in drops the helper and is reported as fatal. Other screens'
                    // results are no sign-in.
                    keepHelper = resultCode != Activity.RESULT_CANCELED || requestCode != ACTV_SIGN_IN_REQUEST_CODE;
                    // Request 9001 with RESULT_CANCELED clears the helper and reports a fatal
                    // failure; 9001 with RESULT_OK, or any other code with RESULT_CANCELED, keeps
                    // it.
                    if (!keepHelper) {
                        // The null check covers the case where the helper was already dropped
                        // during the call above.
                        if (_GHelper != null) Clear();
                        NativeGooglePlusConnection(false, true);
                    }
                }
            }
        }

        @Override
        public void onStop(Beton.BetonActivity a) {
            synchronized (GoogleGamesServices.class) {
                if (_GHelper != null) _GHelper.onStop();
            }
        }

        @Override
        public void onDestroy(Beton.BetonActivity a) {
            synchronized (GoogleGamesServices.class) {
                Clear();
                __Actv = null;
            }
        }

    };

    private GoogleGamesServices() {
    }

    public static synchronized void Switch(boolean mustBeOn) {
        // Acts only when the wanted state differs from the connection state; turning on while a
        // helper exists that is not signed in only clears it, as Init does.
        if (mustBeOn != IsConnected()) {
            if (mustBeOn) Init();
            else Clear();
        }
    }
}
