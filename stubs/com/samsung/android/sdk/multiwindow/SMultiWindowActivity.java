// Stand-in for the Samsung multi-window SDK (a device feature, not served): the activity is never split.
package com.samsung.android.sdk.multiwindow;

import android.app.Activity;
import android.content.Intent;

public class SMultiWindowActivity {
	public static final int ZONE_A = 1;
	public static final int ZONE_B = 2;

	public SMultiWindowActivity(Activity activity) {
	}

	public int getZoneInfo() {
		return 0;
	}

	public static void makeMultiWindowIntent(Intent intent, int zone) {
	}
}
