/*
 * Live wallpaper service that starts the libGDX engine. On creation it stores the display and
 * itself in static fields for other code, configures the backend and hands rendering to a
 * RenderEngine subclass. That subclass accepts wallpaper callbacks but does nothing on preview or
 * offset changes.
 */
package com.drasatia.shark4k;

import android.content.Context;
import android.view.Display;
import android.view.WindowManager;

import com.badlogic.gdx.ApplicationListener;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;
import com.badlogic.gdx.backends.android.AndroidLiveWallpaperService;
import com.badlogic.gdx.backends.android.AndroidWallpaperListener;

public class WallpaperService extends AndroidLiveWallpaperService {

	public static final String SHARED_PREFS_NAME = "settings_lwp";
	/**
	 * These are null until onCreateApplication runs, then hold the latest service and display.
	 */
	static public WallpaperService instance = null;
	static public Display display = null;

	@Override
	public void onCreateApplication() {
		super.onCreateApplication();
		display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay();
		instance = this;
		AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
		config.useGL20 = false;
		// A live wallpaper receives touch input only when this flag is set.
		config.getTouchEventsForLiveWallpaper = true;
		ApplicationListener listener = new LWPListener(
				getApplicationContext());
		// initialize runs after the config is filled in; the listener then gets the engine's
		// lifecycle calls.
		initialize(listener, config);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	public static class LWPListener extends RenderEngine implements
			AndroidWallpaperListener {
		
		public LWPListener(Context ctx) {
			super(ctx);
		}
		
		@Override
		public void previewStateChange(boolean isPreview) {
		}

		@Override
		public void offsetChange(float xOffset, float yOffset,
				float xOffsetStep, float yOffsetStep, int xPixelOffset,
				int yPixelOffset) {
		}
	};
}
