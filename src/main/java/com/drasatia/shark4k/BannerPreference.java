/*
 * Preference row that embeds an AppBrain banner ad. Each time the row's view is built, a new
 * banner is created, appended inside the inflated layout and asked to load an ad.
 */
package com.drasatia.shark4k;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.appbrain.AppBrainBanner;

public class BannerPreference extends Preference {

	public BannerPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BannerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BannerPreference(Context context) {
        super(context);
    }

    @Override
    protected View onCreateView(ViewGroup parent) { 
        View view = super.onCreateView(parent);
        // A fresh banner is made for every view build. The cast below assumes the inflated root is
        // a LinearLayout; any other root throws ClassCastException.
        AppBrainBanner banner = new AppBrainBanner(getContext());
        ((LinearLayout) view).addView(banner);
        banner.requestAd();
        return view;
    }

}
