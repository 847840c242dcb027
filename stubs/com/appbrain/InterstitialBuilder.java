// Stand-in for the AppBrain ad SDK: loads and shows no interstitial ad.
package com.appbrain;

import android.content.Context;

public class InterstitialBuilder {

	public static InterstitialBuilder create() {
		return new InterstitialBuilder();
	}

	public InterstitialBuilder setAdId(AdId adId) {
		return this;
	}

	public InterstitialBuilder preload(Context context) {
		return this;
	}

	/**
	 * Always false here; the real SDK returns true once it shows an ad.
	 */
	public boolean show(Context context) {
		return false;
	}
}
