/*
 * Stand-in for the AppBrain SDK, which is an ad service: no ad network is reachable here, so the
 * remote settings give back the default that is asked with, and no interstitial is ever shown.
 */
package com.appbrain;

import android.app.Activity;
import android.content.Context;

public class AppBrain {

    private static final Settings SETTINGS = new Settings();
    private static final Ads ADS = new Ads();

    public static void addTestDevice(String deviceId) {
    }

    public static void initApp(Context context) {
    }

    public static Settings getSettings() {
        return SETTINGS;
    }

    public static Ads getAds() {
        return ADS;
    }

    public static class Settings {
        public String get(String key, String defaultValue) {
            return defaultValue;
        }
    }

    public static class Ads {
        public boolean maybeShowInterstitial(Activity activity) {
            return false;
        }
    }
}
