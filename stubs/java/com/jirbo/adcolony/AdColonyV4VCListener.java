// Stand-in for the AdColony SDK's video-for-reward callback, written for this project.
package com.jirbo.adcolony;

public interface AdColonyV4VCListener {
	void onAdColonyV4VCReward(AdColonyV4VCReward reward);
}
