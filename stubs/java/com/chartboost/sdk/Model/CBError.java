// Stand-in for the Chartboost SDK's error types, written for this project; the stand-in never
// fails, so the enums have no values.
package com.chartboost.sdk.Model;

public final class CBError {
	private CBError() { }

	public enum CBClickError { }

	public enum CBImpressionError { }
}
