// Stand-in for the Facebook Android SDK, written for this project; not the real SDK.
package com.facebook;

public enum HttpMethod {
	GET, POST
}
