/*
 * Decides when to prompt the user to rate the app and opens its market page, keeping its state in
 * the private "pref" preferences. Each toAskRateApp call counts one opening and returns true
 * whenever the count wraps around the threshold. askRateAppLater doubles that threshold, and
 * disableAskRateApp turns the prompt off for good. Every write is committed synchronously before
 * the method returns.
 */
package com.quaviro.game_list;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class RateAppManager {
	public final static boolean DEBUG = false;
	
	private final static String LOG_TAG = RateAppManager.class.getSimpleName();
	
	private final static String PREFERENCE_NAME = "pref";
	private final static String KEY_OPEN_COUNT = "open_count"; // times of opening app
	private final static String KEY_OPEN_COUNT_THRESHOLD = "open_count_threshold";
	private final static String KEY_ASK_RATE_APP = "ask_rate_app";
	private final static int DEFAULT_THRESHOLD_OPEN_COUNT = 20;
	private static final String MARKET_URI_PREFIX = "market://details?id=";
	
	private Context context;
	
	public RateAppManager(Context context) {
		this.context = context;
	}
	
	// market://details?id=<package_name>
	private String getMarketUri(String packageName) {
		return MARKET_URI_PREFIX + packageName;
	}
	
	/**
	 * Opens the market details page for the package. When no installed app handles the market
	 * scheme, the exception is swallowed and nothing happens.
	 */
	private void goToAppMarketPage(Activity activity, String packageName) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(getMarketUri(packageName)));
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
		}
	}
	
	public void rateInMarket(Activity activity) {
		goToAppMarketPage(activity, context.getPackageName());
	}
	
	private boolean isAskRateAppEnabled(SharedPreferences pref) {
		return pref.getBoolean(KEY_ASK_RATE_APP, true);
	}
	
	private void disableAskRateApp(SharedPreferences pref) {
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(KEY_ASK_RATE_APP, false);
		editor.commit();
	}
	
	public void disableAskRateApp() {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		disableAskRateApp(pref);
	}
	
	// The times of app opened
	private int getOpenCount(SharedPreferences pref) {
		return pref.getInt(KEY_OPEN_COUNT, 0);
	}
	
	// The times of app opened
	private void setOpenCount(SharedPreferences pref, int count) {
		SharedPreferences.Editor editor = pref.edit();
		
		editor.putInt(KEY_OPEN_COUNT, count);
		editor.commit();
	}

	private int getOpenCountThreshold(SharedPreferences pref) {
		return pref.getInt(KEY_OPEN_COUNT_THRESHOLD, DEFAULT_THRESHOLD_OPEN_COUNT);
	}
	
	private void setOpenCountThreshold(SharedPreferences pref, int open_count_threshold) {
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(KEY_OPEN_COUNT_THRESHOLD, open_count_threshold);
		editor.commit();
	}
	
	/**
	 * Example with the default threshold of 20: a stored count of 19 becomes 20, 20 % 20 gives 0,
	 * 0 is stored and true is returned, and the next call stores 1. When asking is disabled, the
	 * count is left untouched and false is returned.
	 */
	public boolean toAskRateApp() {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

		boolean toAsk = false;
		
		// If rate app dialog not disabled
		if (isAskRateAppEnabled(pref)) {
			int count = getOpenCount(pref);
			count++;
			
			int threshold = getOpenCountThreshold(pref);
			count %= threshold;
			setOpenCount(pref, count);
			
			// Always mod by the threshold. So ask rate app if mod result is 0.
			if (count == 0) {
				toAsk = true;
			}
		}
		
		return toAsk;
	}
	
	/**
	 * Only the threshold changes, for example from 20 to 40. The call that asked had already
	 * stored a count of 0, so the next prompt comes 40 openings later.
	 */
	public void askRateAppLater() {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		int threshold = getOpenCountThreshold(pref) * 2;
		setOpenCountThreshold(pref, threshold);
	}
}
