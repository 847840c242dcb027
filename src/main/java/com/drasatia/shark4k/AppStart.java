/*
 * Application subclass whose onCreate adds nothing beyond the platform default.
 */
package com.drasatia.shark4k;

import android.app.Application;

public class AppStart extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
	}
}
