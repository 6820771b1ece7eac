// Stand-in for the AdColony SDK's rewarded video ad, written for this project; show() plays the
// video at once: started, reward, finished, all posted to the main looper.
package com.jirbo.adcolony;

public class AdColonyV4VCAd extends AdColonyAd {
	private AdColonyAdListener mListener;

	public AdColonyV4VCAd(String zoneId) {
		super(zoneId);
	}

	public AdColonyV4VCAd withListener(AdColonyAdListener listener) {
		mListener = listener;
		return this;
	}

	/** True once the zone was configured. */
	public boolean isReady() {
		return AdColony.isConfigured(mZoneId);
	}

	public int getRewardAmount() {
		return AdColony.REWARD_AMOUNT;
	}

	/** Does nothing unless the zone was configured. */
	public void show() {
		if (!isReady()) return;
		final AdColonyAdListener listener = mListener;
		AdColony.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) listener.onAdColonyAdStarted(AdColonyV4VCAd.this);
				AdColonyV4VCReward reward = new AdColonyV4VCReward(true, AdColony.REWARD_NAME, AdColony.REWARD_AMOUNT);
				for (AdColonyV4VCListener l : AdColony.v4vcListeners()) l.onAdColonyV4VCReward(reward);
				if (listener != null) listener.onAdColonyAdAttemptFinished(AdColonyV4VCAd.this);
			}
		});
	}
}
