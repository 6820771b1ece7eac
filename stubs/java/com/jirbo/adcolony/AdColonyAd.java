// Stand-in for the AdColony SDK's ad base class, written for this project.
package com.jirbo.adcolony;

public class AdColonyAd {
	final String mZoneId;

	AdColonyAd(String zoneId) {
		mZoneId = zoneId;
	}
}
