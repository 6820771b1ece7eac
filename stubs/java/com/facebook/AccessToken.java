// Stand-in for the Facebook Android SDK, written for this project; not the real SDK.
package com.facebook;

import java.util.Date;
import java.util.List;

/** Holds only the token string; expiry, refresh date, source and permissions are ignored. */
public class AccessToken {
	private final String token;

	private AccessToken(String token) {
		this.token = token;
	}

	public static AccessToken createFromExistingAccessToken(String token, Date expires, Date lastRefresh,
			AccessTokenSource source, List<String> permissions) {
		return new AccessToken(token);
	}

	String getToken() { return token; }
}
