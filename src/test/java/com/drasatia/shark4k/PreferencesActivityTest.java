/*
 * Robolectric tests that build the settings activity and check that edited preferences reach
 * RenderEngine's static fields at once, that a background change alone shows one interstitial and
 * flags a texture update, and that the background dialog lists three entries with thumbnails and
 * saves the one tapped. The activity's interstitial builder is swapped by reflection for one that
 * counts calls in the shown field.
 */
package com.drasatia.shark4k;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.Context;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.appbrain.AppBrainBanner;
import com.appbrain.InterstitialBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {

	/**
	 * The screen must hold exactly these keys: the count check fails if one is added or removed.
	 */
	static final String[] KEYS = { "banner", "background_img", "water_enable", "ripple_size",
			"random_drops_enable", "fly_enable", "fly_obj_img", "fly_count", "acc_enable" };

	/**
	 * A field, not a local, because the anonymous builder below must increment it.
	 */
	int shown = 0;

	@Test
	public void settingsApplyAtOnceToTheWallpaper() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof AppStart);
		PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		assertEquals(KEYS.length, activity.getPreferenceScreen().getPreferenceCount());
		for (String key : KEYS)
			assertNotNull(key, activity.findPreference(key));
		// Builds the banner row's view and expects the ad banner as its last child.
		ViewGroup banner = (ViewGroup) activity.findPreference("banner").getView(null, activity.getListView());
		assertTrue(banner.getChildAt(banner.getChildCount() - 1) instanceof AppBrainBanner);

		ReflectionHelpers.setField(activity, "interstitialBuilder", new InterstitialBuilder() {
			@Override
			public boolean show(Context context) {
				shown++;
				return false;
			}
		});
		// Cleared first so that a later true can only come from the background change.
		RenderEngine.texture_update = false;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		prefs.edit().putString("ripple_size", "3").putString("fly_count", "4").putBoolean("fly_enable", true).commit();
		// The stored "3" is expected as 6 in RenderEngine, while fly_count "4" arrives unchanged.
		assertEquals(6, RenderEngine.ripple_size);
		assertEquals(4, RenderEngine.fly_count);
		assertTrue(RenderEngine.fly_enable);
		// None of these three keys shows an interstitial.
		assertEquals(0, shown);

		prefs.edit().putString("background_img", "2").commit();
		assertEquals(2, RenderEngine.background_img);
		assertTrue(RenderEngine.texture_update);
		assertEquals(1, shown);
		// The preference icon follows the value: background "2" gives drawable t2.
		assertEquals(R.drawable.t2, shadowOf(activity.findPreference("background_img").getIcon()).getCreatedFromResId());
	}

	@Test
	public void backgroundChooserListsThumbnailsAndStoresThePick() {
		PreferencesActivity activity = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		// Row 1, background_img in KEYS order, opens its choice dialog.
		activity.getListView().performItemClick(null, 1, 0);
		ListView list = ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView();
		assertEquals(3, list.getAdapter().getCount());
		for (int i = 0; i < 3; i++) {
			TextView row = (TextView) list.getAdapter().getView(i, null, list);
			assertEquals("Shark " + (i + 1), row.getText().toString());
			// Rows are "Shark 1" to "Shark 3" with drawables t1, t2 and t3 on the left; the check
			// relies on those ids being consecutive.
			assertEquals(R.drawable.t1 + i, shadowOf(row.getCompoundDrawables()[0]).getCreatedFromResId());
		}
		// Tapping row 2 stores "3", and RenderEngine picks it up at once.
		list.performItemClick(null, 2, 2);
		assertEquals("3", PreferenceManager.getDefaultSharedPreferences(activity).getString("background_img", "1"));
		assertEquals(3, RenderEngine.background_img);
	}
}
