// Stand-in for the Samsung multi-window SDK (a device feature, not served): the feature is off.
package com.samsung.android.sdk.multiwindow;

public class SMultiWindow {
	public static final int MULTIWINDOW = 1;

	public boolean isFeatureEnabled(int type) {
		return false;
	}
}
