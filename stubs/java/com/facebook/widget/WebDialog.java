// Stand-in for the Facebook Android SDK, written for this project; not the real SDK.
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;

import java.util.List;
import java.util.UUID;

/**
 * No dialog is shown: show() fetches "me/friends" from the stand-in Graph document and
 * completes, posted to the main looper, as if the user had invited all of them. The values hold
 * "request" (a new id) and "to[0]", "to[1]", ... (the friends' ids). A failed fetch, an empty
 * friend list or a session that is not open completes with a FacebookException instead.
 */
public class WebDialog {
	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class RequestsDialogBuilder {
		private final Session session;
		private OnCompleteListener listener;

		public RequestsDialogBuilder(Context context, Session session, Bundle params) {
			this.session = session;
		}

		public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(session, listener);
		}
	}

	private final Session session;
	private final OnCompleteListener listener;

	private WebDialog(Session session, OnCompleteListener listener) {
		this.session = session;
		this.listener = listener;
	}

	public void show() {
		// The request refuses a session that is not open; its callback is already posted.
		Request.newMyFriendsRequest(session, new Request.GraphUserListCallback() {
			public void onCompleted(List<GraphUser> users, Response response) {
				if(listener == null)
					return;
				if(response.getError() != null) {
					listener.onComplete(null, new FacebookException(response.getError().getErrorMessage()));
				} else if(users.isEmpty()) {
					listener.onComplete(null, new FacebookException("No friends to invite"));
				} else {
					Bundle values = new Bundle();
					values.putString("request", UUID.randomUUID().toString());
					for(int i = 0; i < users.size(); i++)
						values.putString("to[" + i + "]", users.get(i).getId());
					listener.onComplete(values, null);
				}
			}
		}).executeAsync();
	}
}
