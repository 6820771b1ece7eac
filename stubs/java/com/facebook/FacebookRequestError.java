// Stand-in for the Facebook Android SDK, written for this project; not the real SDK.
package com.facebook;

/** An error answer of the stand-in Graph service. */
public class FacebookRequestError {
	private final int errorCode;
	private final String errorMessage;

	FacebookRequestError(int errorCode, String errorMessage) {
		this.errorCode = errorCode;
		this.errorMessage = errorMessage;
	}

	public int getErrorCode() { return errorCode; }
	public String getErrorMessage() { return errorMessage; }
}
