// Stand-in for the AdColony SDK's zone availability callback, written for this project.
package com.jirbo.adcolony;

public interface AdColonyAdAvailabilityListener {
	void onAdColonyAdAvailabilityChange(boolean isAdAvailable, String zoneId);
}
