// Stand-in for the AppBrain ad SDK: starts no ad service.
package com.appbrain;

import android.content.Context;

public class AppBrain {

	public static void init(Context context) {
	}
}
