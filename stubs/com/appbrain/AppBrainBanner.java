// Stand-in for the AppBrain ad SDK: an empty banner view that serves no ad.
package com.appbrain;

import android.content.Context;
import android.view.View;

public class AppBrainBanner extends View {

	public AppBrainBanner(Context context) {
		super(context);
	}

	public void requestAd() {
	}
}
