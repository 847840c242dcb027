// Stand-in for the AppBrain ad SDK: the ad placement id.
package com.appbrain;

public class AdId {

	public static final AdId DEFAULT = new AdId();
}
