/*
 * Settings screen for the wallpaper that loads the preference layout, preloads an AppBrain
 * interstitial and listens for setting changes while resumed. Each change copies every setting
 * into RenderEngine's static fields and sets the background list's icon from a drawable named
 * after the chosen number. Picking a background also shows the interstitial.
 */
package com.drasatia.shark4k;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.appbrain.AdId;
import com.appbrain.AppBrain;
import com.appbrain.InterstitialBuilder;

public class PreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	private InterstitialBuilder interstitialBuilder;
    private ImageListPreference lstBackgrounds;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
    	// AppBrain is initialised before the interstitial builder below is created.
    	AppBrain.init(this);
        
        addPreferencesFromResource(R.xml.preferences_lwp);
        
        // Preloaded here so the ad is ready when a background is picked.
        interstitialBuilder = InterstitialBuilder.create().setAdId(AdId.DEFAULT).preload(this);
        
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        
        lstBackgrounds = (ImageListPreference) this.findPreference("background_img");
        // List values are stored as strings, so they are parsed; a non-numeric value throws
        // NumberFormatException.
        lstBackgrounds.setIcon(getBackgroundThumbnailId(Integer.parseInt(sharedPreferences.getString("background_img", "1"))));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Every setting is re-read on any change, not only the changed key, so RenderEngine
        // matches all stored values.
        RenderEngine.acc_enable = sharedPreferences.getBoolean("acc_enable", false);
        RenderEngine.fly_enable = sharedPreferences.getBoolean("fly_enable", false);
        RenderEngine.water_enable = sharedPreferences.getBoolean("water_enable", true);
        RenderEngine.random_drops_enable = sharedPreferences.getBoolean("random_drops_enable", false);
        // The stored size is doubled, e.g. "3" gives a ripple size of 6.
        RenderEngine.ripple_size = Integer.parseInt(sharedPreferences.getString("ripple_size", "2")) * 2;
        RenderEngine.fly_count = Integer.parseInt(sharedPreferences.getString("fly_count", "6"));
        RenderEngine.setBackground(Integer.parseInt(sharedPreferences.getString("background_img", "1")));
        RenderEngine.setFlyingObject(Integer.parseInt(sharedPreferences.getString("fly_obj_img", "1")));
        lstBackgrounds.setIcon(getBackgroundThumbnailId(Integer.parseInt(sharedPreferences.getString("background_img", "1"))));
        
        // Only a background change shows the interstitial, and only if the builder was created in
        // onCreate.
        if (key.equals("background_img") && interstitialBuilder != null) {
            interstitialBuilder.show(this);
        }        
    }
    
    private int getBackgroundThumbnailId(int sel)
    {
    	// Looks up drawable t<sel>, e.g. sel 2 resolves drawable/t2; getIdentifier yields 0 when
    	// no such drawable exists.
    	return getResources().getIdentifier("drawable/t" + sel, "drawable", getPackageName());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @SuppressWarnings("deprecation")
	@Override
    protected void onResume() {
        super.onResume();
        // The listener is active only between onResume and onPause, so changes made while paused
        // are not pushed to RenderEngine from here.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @SuppressWarnings("deprecation")
	@Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }
}
