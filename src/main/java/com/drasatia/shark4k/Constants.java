/*
 * Shared constant holding the ad unit ID string for interstitial ads.
 */
package com.drasatia.shark4k;

public class Constants {
	//Global InterstitialAds
	public static final String ADMOB_INT_ID = "YOUR_ADMOB_INTERSTITIAL_AD_UNIT_ID";
}
