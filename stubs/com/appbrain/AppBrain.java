// Stand-in for the AppBrain SDK (ads are not served): no remote settings, no ads shown.
package com.appbrain;

import android.app.Activity;
import android.content.Context;

public final class AppBrain {
	private static final Settings settings = new Settings();
	private static final AdvertiserService advertiserService = new AdvertiserService();
	private static final AdService ads = new AdService();

	private AppBrain() {
	}

	public static void initApp(Context context) {
	}

	public static void init(Context context) {
	}

	public static Settings getSettings() {
		return settings;
	}

	public static AdvertiserService getAdvertiserService() {
		return advertiserService;
	}

	public static AdService getAds() {
		return ads;
	}

	public static class Settings {
		/**
		 * Every key gives its default, since this stub fetches no remote settings, unlike the SDK.
		 */
		public String get(String key, String defaultValue) {
			return defaultValue;
		}
	}

	public static class AdvertiserService {
		public void sendConversionEvent(String event, int value) {
		}
	}

	public static class AdService {
		public boolean maybeShowInterstitial(Activity activity) {
			return false;
		}

		public boolean showInterstitial(Activity activity) {
			return false;
		}
	}
}
