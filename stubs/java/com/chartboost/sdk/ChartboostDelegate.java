// Stand-in for the Chartboost SDK's delegate, written for this project; the methods the game's
// delegate implements.
package com.chartboost.sdk;

import com.chartboost.sdk.Model.CBError;

public interface ChartboostDelegate {
	boolean shouldRequestInterstitialsInFirstSession();
	boolean shouldRequestInterstitial(String location);
	boolean shouldDisplayInterstitial(String location);
	void didCacheInterstitial(String location);
	void didFailToLoadInterstitial(String location, CBError.CBImpressionError error);
	void didShowInterstitial(String location);
	void didDismissInterstitial(String location);
	void didCloseInterstitial(String location);
	void didClickInterstitial(String location);

	boolean shouldRequestMoreApps();
	boolean shouldDisplayLoadingViewForMoreApps();
	boolean shouldDisplayMoreApps();
	void didCacheMoreApps();
	void didFailToLoadMoreApps(CBError.CBImpressionError error);
	void didShowMoreApps();
	void didDismissMoreApps();
	void didCloseMoreApps();
	void didClickMoreApps();

	void didFailToRecordClick(String uri, CBError.CBClickError error);
	boolean shouldPauseClickForConfirmation(Chartboost.CBAgeGateConfirmation howToConfirm);
}
