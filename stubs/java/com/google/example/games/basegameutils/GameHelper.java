// Stand-in for the games sign-in helper (basegameutils), written for this project; sign-in always
// succeeds, reported later on the main looper.
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.games.GamesClient;

public class GameHelper {
	public interface GameHelperListener {
		void onSignInFailed();
		void onSignInSucceeded();
	}

	/** Why the last sign-in failed. */
	public static class SignInFailureReason {
		private final int mActivityResultCode;

		public SignInFailureReason(int activityResultCode) {
			mActivityResultCode = activityResultCode;
		}

		public int getActivityResultCode() {
			return mActivityResultCode;
		}

		@Override
		public String toString() {
			return "SignInFailureReason(activityResultCode=" + mActivityResultCode + ")";
		}
	}

	private GameHelperListener mListener;
	private final GamesClient mGamesClient = new GamesClient();
	private volatile boolean mSignedIn;
	private volatile boolean mSigningIn;
	/** Bumped by signOut and onStop, so a sign-in posted before them is dropped. */
	private volatile int mAttempt;

	public GameHelper(Activity activity) {
	}

	public void setup(GameHelperListener listener) {
		mListener = listener;
	}

	public void beginUserInitiatedSignIn() {
		if (mSignedIn || mSigningIn) return;
		mSigningIn = true;
		final int attempt = ++mAttempt;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (attempt != mAttempt || !mSigningIn) return;
				mSigningIn = false;
				mSignedIn = true;
				if (mListener != null) mListener.onSignInSucceeded();
			}
		});
	}

	/** Signs in unless already signed in or signing in. */
	public void onStart(Activity activity) {
		beginUserInitiatedSignIn();
	}

	public void onStop() {
		mAttempt++;
		mSigningIn = false;
		mSignedIn = false;
	}

	public void signOut() {
		mAttempt++;
		mSigningIn = false;
		mSignedIn = false;
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public boolean isSignedIn() {
		return mSignedIn;
	}

	/** Null: this stand-in's sign-in never fails, so there is no failure reason to report. */
	public SignInFailureReason getSignInError() {
		return null;
	}

	public GamesClient getGamesClient() {
		return mGamesClient;
	}
}
