// Stand-in for the Facebook Android SDK, written for this project; not the real SDK.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/**
 * A session opens at once; the OPENED report to the callback is posted to the main looper, so
 * the caller has stored the returned session before the callback runs. There is no login UI.
 */
public class Session {
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private SessionState state = SessionState.CREATED;
	private String token;

	private Session() {
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		return open("token-" + UUID.randomUUID(), callback);
	}

	public static Session openActiveSessionWithAccessToken(Context context, AccessToken accessToken,
			StatusCallback callback) {
		return open(accessToken.getToken(), callback);
	}

	private static Session open(String token, final StatusCallback callback) {
		final Session session = new Session();
		session.token = token;
		session.state = SessionState.OPENED;
		if(callback != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() {
					callback.call(session, SessionState.OPENED, null);
				}
			});
		}
		return session;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	public String getAccessToken() { return token; }

	/** Closes without calling back. */
	public void closeAndClearTokenInformation() {
		state = SessionState.CLOSED;
		token = null;
	}

	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}
}
