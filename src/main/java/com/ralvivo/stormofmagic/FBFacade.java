/*
 * A singleton that wraps the Facebook SDK session and moves through four states: CALM, then
 * CONNECTING, then FETCHING_DATA, then CONNECTED, and back to CALM when the session closes or
 * login fails. Login opens the session on the UI thread, and a "me" request must return a user
 * before the state becomes CONNECTED. Entering CALM or CONNECTED reports to native code through
 * FBConnected. Friend lists, feed posts, invite dialogs and FQL queries report their results
 * through the other native callbacks. Public methods and SDK callbacks go through synchronized
 * methods, so state, fbSession and user are guarded by the singleton's monitor.
 */
package com.ralvivo.stormofmagic;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Currency;
import java.util.LinkedList;
import java.util.List;

import privedex.modules.Beton;
import privedex.tools.ABetonActivityListener;

import org.json.JSONArray;
import org.json.JSONObject;

public class FBFacade {
	public static enum STATE { CALM, CONNECTING, FETCHING_DATA, CONNECTED };
	protected static final List<String> PERMISSIONS = Arrays.asList("publish_actions");
	private static final String TAG = "FBFacade";
	
	/**
	 * Created eagerly with a private constructor, so Get() always returns this one instance.
	 */
	private static final FBFacade INST = new FBFacade();
	/**
	 * Volatile because getLogger reads it outside the lock in its double-checked creation.
	 */
	protected volatile AppEventsLogger logger;
	
	public static FBFacade Get() { return INST; }
	
	/**
	 * Changed only through setState, whose callers all hold this object's lock.
	 */
	protected STATE state = STATE.CALM;
	protected Session fbSession;
	/**
	 * Never null: clearData installs an empty GraphUser, so the user getters return null fields
	 * instead of throwing.
	 */
	protected GraphUser user;
	private Session.StatusCallback sessionCallback = new Session.StatusCallback() {
		@Override public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChanged(session, state, exception);
		}
	};
	
	/**
	 * Seeds user so the getters are usable before any login.
	 */
	private FBFacade() {
		clearData();
	}

	/**
	 * Checks the state against the session's own open or closed flags and catches changes that no
	 * callback reported.
	 */
	public synchronized void update() {
		switch(state) {
		case CALM: 
			if(fbSession != null && fbSession.isOpened()) {
				setState(STATE.CONNECTED);
			}
			
			if(fbSession != null && fbSession.isClosed())
				setState(STATE.CALM);
			
			break;
			
		// The session argument is null here because onSessionStateChanged uses the fbSession
		// field, not its parameter.
		case CONNECTING:
			if(fbSession == null || fbSession.isClosed()) {
				onSessionStateChanged(null, SessionState.CLOSED, null);
			} else if(fbSession.isOpened()) {
				onSessionStateChanged(null, SessionState.OPENED, null);
			} 
			
			break;
			
		case FETCHING_DATA:
		// Once past CONNECTING, only a closed or missing session is acted on.
		case CONNECTED:
			if(fbSession == null || fbSession.isClosed()) {
				onSessionStateChanged(null, SessionState.CLOSED, null);
			}			
			break;
		}
	}
	
	public synchronized boolean isState(STATE rightState) { return state == rightState; }
	public synchronized boolean isntState(STATE wrongState) { return state != wrongState; }
	
	/**
	 * Not synchronized itself, since every caller already holds the lock. Every entry to CALM
	 * calls FBConnected(false), even when the state was already CALM, for example when logout is
	 * called twice.
	 */
	protected void setState(STATE newState) {
		switch(newState) {
		case CALM:
			if(fbSession != null) {
				// Clears the cached token, so the next login cannot silently reuse it.
				fbSession.closeAndClearTokenInformation();
				fbSession = null;
			}
			clearData();
			state = newState;
			FBConnected(this, false);
			break;
		case CONNECTED:
			Log.i(TAG, "Connected");
			state = newState;
			FBConnected(this, true);
			break;
		default:
			state = newState;
		}
	}
	
	/**
	 * Returns false while CONNECTING or FETCHING_DATA. Otherwise it closes any session, and
	 * login("") then takes the interactive path because the token is empty.
	 */
	public synchronized boolean relogin() {
		if(isConnecting())
			return false;
		
		logout();
		login("");
		
		return true;
	}
	
	/**
	 * Returns false if a session is already open or while connecting or connected. CONNECTING is
	 * set at once, so a second call sees it before the UI thread runs.
	 */
	public synchronized boolean login(final String token) {
		if(isGoodSession() || isConnected() || isConnecting())
			return false;
		
		setState(STATE.CONNECTING);
		// The session is opened on the UI thread with the activity, so this method returns before
		// any session exists.
		Beton.GetActivity().runOnUiThread(new Runnable() {
			public void run() {
				synchronized(FBFacade.this) {
					// Checks again because logout may have run between posting this Runnable and
					// its execution.
					if(isntState(STATE.CONNECTING))
					{
						Log.e(TAG, "Not connectiong.");
					} else if(token != null && !token.isEmpty()) {
						AccessToken tokenObj = AccessToken.createFromExistingAccessToken(
							token, 
							null, 
							null, 
							AccessTokenSource.WEB_VIEW, 
							null
						);
						
						fbSession = Session.openActiveSessionWithAccessToken(Beton.GetActivity(), tokenObj, new Session.StatusCallback() {
							@Override public void call(Session session, SessionState state, Exception exception) {
								// Any state but OPENED, such as a rejected token, falls back to an
								// interactive open with the shared callback, and the given token
								// is not tried again.
								switch(state) {
								case OPENED:
									onSessionStateChanged(session, state, exception);
									break;
								default:
									fbSession = Session.openActiveSession(Beton.GetActivity(), true, sessionCallback);
								}
							}
						});
						
					} else {
						fbSession = Session.openActiveSession(Beton.GetActivity(), true, sessionCallback);
					}
				}
			}
		});
		
		return true;
	}
	
	public synchronized void logout() {
		setState(STATE.CALM);
	}
	
	private final void clearData() {
		user = GraphObject.Factory.create(GraphUser.class);
	}
	
	private Request.GraphUserCallback userDataLoginCallback = new Request.GraphUserCallback() {
		
		@Override public void onCompleted(GraphUser user, Response response) {
			FBFacade.this.onUserLoginRequestCompleted(user, response);
		}
	};
		
	/**
	 * Ignores responses that arrive after the state has left FETCHING_DATA, for example after a
	 * logout during the fetch.
	 */
	protected synchronized void onUserLoginRequestCompleted(GraphUser user, Response response) {
		if(isntState(STATE.FETCHING_DATA))
			return;
	
		if(user == null) {
			Log.i(TAG, "No FB user data retreived.");
			this.user = GraphObject.Factory.create(GraphUser.class);
			// A failed profile fetch counts as a failed login, so the session is closed as well.
			setState(STATE.CALM);
		} else {
			Log.i(TAG, "Got FB user data.");
			this.user = user;
			setState(STATE.CONNECTED);
		}
	}
	
	/**
	 * OPENED_TOKEN_UPDATED while already CONNECTED does nothing, because only CONNECTING starts
	 * the profile fetch. States such as OPENING fall through without effect.
	 */
	protected synchronized void onSessionStateChanged(Session session, SessionState state, Exception exception) {
		Log.i(TAG, "Session: state = " + state.toString() + ", err: " + (exception == null? "no error" : exception.getMessage()));	
		switch(state) {
		case OPENED:
		case OPENED_TOKEN_UPDATED:
			if(isState(STATE.CONNECTING)) {
				setState(STATE.FETCHING_DATA);
				
				Request request = Request.newMeRequest(fbSession, userDataLoginCallback);
				Request.executeBatchAsync(request);
			}
			break;
		case CLOSED_LOGIN_FAILED:
		case CLOSED:
			setState(STATE.CALM);
			break;
		}
	}
	
	protected synchronized void onUserList(List<GraphUser> friends, Response response) {
		;
	}
	
	/**
	 * Double-checked creation: the unlocked read is the fast path, and the locked re-check keeps a
	 * second logger from being created.
	 */
	protected AppEventsLogger getLogger() {		
		if(logger == null) {
			synchronized(this) {
				if(logger == null) {
					logger = AppEventsLogger.newLogger(Beton.GetActivity());
				}
			}
		}
		
		return logger;
	}
	
	public void createBuyEvent(float value, String currencyCode) {
		// The float's decimal form is logged, so 0.99f is 0.99. An unknown currency code makes
		// Currency.getInstance throw.
		getLogger().logPurchase(new BigDecimal(Float.toString(value)), Currency.getInstance(currencyCode));
	}
	
	public void createCustomEvent(String name, float value) {
		getLogger().logEvent(name, value);
	}
	
	public void createCustomEvent(String name) {
		getLogger().logEvent(name);
	}
	
	//native
	private static native void FBUserInfoResponse(Object response);
	/**
	 * These are implemented in native code. The Java side only passes results to them.
	 */
	private static native void FBUpdateFriends(FBFacade facade, List<GraphUser> friends);
	private static native void FBSendAchivementResponse(FBFacade facade, int errorCode, String errorMessage);
	private static native void FBInviteFriendsResponse(FBFacade facade, String errorMessage, String[] requestData);
	private static native void FBConnected(FBFacade facade, boolean success);
	//native
	
	public synchronized void getFriends(final int limit) {
		
		if(!isGoodSession())
			return;
		
		// The request is built under the lock but run on the UI thread.
		final Request rq = Request.newMyFriendsRequest(fbSession, new Request.GraphUserListCallback() {
		
			@Override public void onCompleted(List<GraphUser> users, Response response) {
				if(response.getError() == null) {
					List<GraphUser> sublist = users.size() > limit? users.subList(0, limit) : users;
					FBUpdateFriends(FBFacade.this, sublist);
				} else {
					Log.e(TAG, "Unable to get facebook friends.");
				}
			}
		});
	
		Beton.GetActivity().runOnUiThread(new Runnable() {			
			@Override public void run() {
				rq.executeAsync();
			}
		});
	}
	
	/**
	 * Uses isBadSession, so it goes on with a session that is neither opened nor closed, unlike
	 * getFriends.
	 */
	public synchronized void sendAchivement(final Bundle bundle) {
		if(isBadSession())
			return;
		
		final Request rq = new Request(
			fbSession, 
			"me/feed", 
			bundle, 
			HttpMethod.POST, 
			new Request.Callback() {				
				@Override public void onCompleted(Response response) {
					if(response.getError() == null) {
						// An error code of 0 with a null message means success.
						FBSendAchivementResponse(FBFacade.this, 0, null);
					} else {
						FBSendAchivementResponse(
							FBFacade.this, 
							response.getError().getErrorCode(), 
							response.getError().getErrorMessage()
						);
					}
				}
			}
		);
		
		Beton.GetActivity().runOnUiThread(new Runnable() {			
			@Override public void run() {
				rq.executeAsync();
			}
		});
	}
	

	public synchronized void sendInviteOnFriendsPages(String title, String message) {
		if(isBadSession())
			return;
		
		Bundle params = new Bundle();
		params.putString("message", message);
		params.putString("title", title);
		
		WebDialog.RequestsDialogBuilder builder = new WebDialog.RequestsDialogBuilder(
				Beton.GetActivity(), 
				fbSession, 
				params);
		
		WebDialog requestsDialog = builder.setOnCompleteListener(new WebDialog.OnCompleteListener() {
			@Override public void onComplete(Bundle values, FacebookException exception) {
				if(exception == null) {
					// Flattens the dialog result into key/value pairs, e.g. {request: "1", to[0]:
					// "2"} becomes [request, 1, to[0], 2].
					String[] data = new String[values.size() * 2];
					int cur = 0;
					for(String key : values.keySet()) {
						data[cur++] = key;
						data[cur++] = values.getString(key);
					}
					FBInviteFriendsResponse(FBFacade.this, null, data);
				} else {
					FBInviteFriendsResponse(FBFacade.this, exception.getMessage(), null);
				}
			}
		}).build();
		
		requestsDialog.show();		
	}

	/**
	 * An empty subset returns true.
	 */
	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {
		for (String string : subset) {
			if (!superset.contains(string)) {
				return false;
			}
		}
		return true;
	}	
	
	
	public synchronized void sendRequestForUserInfo(String query) {
		if(!isGoodSession())
			return;
		
		Bundle params = new Bundle();
		// The query goes under "q" for the /fql endpoint.
		params.putString("q", query);
		
		final Request request = new Request(
			fbSession,
			"/fql",
			params,
			HttpMethod.GET,
			new Request.Callback() {			
				@Override public void onCompleted(Response response) {
					FBFacade.this.onUserInfoResponse(response);
				}
			}
		);          
		
		Beton.GetActivity().runOnUiThread(new Runnable() {			
			@Override public void run() {
				request.executeAsync();
			}
		});
	}
	
	/**
	 * If any row lacks uid, first_name or last_name, the getString call throws and the whole
	 * result is dropped. On a request error the native side is not called either.
	 */
	protected synchronized void onUserInfoResponse(Response response) {
		if(response.getError() == null) {
			List<FBUserData> result = new LinkedList<FBUserData>();
			
			try {
				JSONArray data = response.getGraphObject().getInnerJSONObject().getJSONArray("data");
				for(int i=0; i < data.length(); i++) {
	                JSONObject jobj = data.getJSONObject(i);
	                FBUserData userData = new FBUserData();
	                userData.uid = jobj.getString("uid");
	                userData.firstName = jobj.getString("first_name");
	                userData.lastName = jobj.getString("last_name");               
	                // Without pic_with_logo, avatarURL keeps its default empty string.
	                if(jobj.has("pic_with_logo"))
	                	userData.avatarURL = jobj.getString("pic_with_logo");
	                result.add(userData);
	            }
			} catch(Exception e) {
				Log.e(TAG, "Unable to parse user info: " + e.getMessage());
				return;
			}
			
			FBUserInfoResponse(result);
		} else {
			Log.e(TAG, "Unable to get user info: " + response.getError().getErrorMessage());
		}
	}
	
	public Beton.BetonActivityListener getActvListener() { return actvListener; }	
	/**
	 * Forwards activity results to the session, which the SDK login flow needs in order to finish.
	 */
	private Beton.BetonActivityListener actvListener = new ABetonActivityListener() {		
		@Override
		public void onActivityResult(Beton.BetonActivity activity, int requestCode, int resultCode, Intent data) {
			if(fbSession != null)
				fbSession.onActivityResult(Beton.GetActivity(), requestCode, resultCode, data);
		}
	};
	
	public synchronized String getStateName() { return state.toString(); }
	public synchronized String getUserId() { return user.getId(); }
	public synchronized String getUserNick() { return user.getName(); }
	public synchronized String getUserFName() { return user.getFirstName(); }
	public synchronized String getUserSName() { return user.getLastName(); }
	
	/**
	 * Returns an empty string unless the session is open.
	 */
	public synchronized String getAccessToken() { return isGoodSession()? fbSession.getAccessToken() : ""; }

	public synchronized boolean isConnected() { return isState(STATE.CONNECTED); }
	/**
	 * FETCHING_DATA counts as connecting, so login and relogin refuse while the profile fetch is
	 * pending.
	 */
	public synchronized boolean isConnecting() { return isState(STATE.CONNECTING) || isState(STATE.FETCHING_DATA); }
	public synchronized boolean isGoodSession() { return fbSession != null && fbSession.isOpened(); }
	/**
	 * A session that is neither opened nor closed counts as neither good nor bad.
	 */
	public synchronized boolean isBadSession() { return fbSession == null || fbSession.isClosed(); }

}
