/*
 * Opens outside searches for a game or an emulator app by launching intents from the given
 * activity. Game searches join emulator and game name into keywords and choose a search service by
 * device language and by whether images are wanted. Emulator-app searches open the app store
 * search for the emulator's display name.
 */
package com.quaviro.game_list;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class SearchManager {
	private Activity activity;
	private Utils utils;

	public SearchManager(Activity activity) {
		this.activity = activity;
		utils = Utils.getInstance();
	}

	public void search(String emulator, String rom, boolean image) {
		boolean isChineseLanguage = Utils.getInstance().isChineseLanguage();
		String keywords = emulator + " " + rom;
		if (!image) {
			// For example, with image false and a non-PCE emulator, keywords "x Game Name!" become
			// "x Game Name! cool rom", and the next line strips punctuation to "x Game Name cool
			// rom".
			keywords += emulator.equals(Utils.EMULATOR_PCE) ? " emuparadise rom" : " cool rom";
		}
		keywords = keywords.replaceAll("[^\\w\\s]", ""); // remove invalid
															// characters

		if (isChineseLanguage) {
			baiduSearch(keywords, image);
		} else if (image) {
			googleSearch(keywords, true);
		} else {
			try {
				// If no activity handles the web-search intent, startActivity throws and the query
				// opens as a search URL in the browser instead.
				webSearch(keywords);
			} catch (Exception e) {
				googleSearch(keywords, image);
			}
		}
	}

	private void webSearch(String keywords) {
		Intent intent = new Intent(Intent.ACTION_WEB_SEARCH);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra(android.app.SearchManager.QUERY, keywords);
		activity.startActivity(intent);
	}

	private void baiduSearch(String keywords, boolean image) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		String s = keywords.replaceAll("\\s+", "+");
		if (image) {
			intent.setData(Uri.parse("http://image.baidu.com/i?word=" + s));
		} else {
			intent.setData(Uri.parse("http://www.baidu.com/s?wd=" + s));
		}
		activity.startActivity(intent);
	}

	private void googleSearch(String keywords, boolean image) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		String searchUrl = "http://www.google.com/search?q="
				+ keywords.replaceAll("\\s+", "+");
		if (image) {
			searchUrl += "&site=imghp&tbm=isch";
		}
		intent.setData(Uri.parse(searchUrl));
		activity.startActivity(intent);
	}

	public void searchEmulatorApp(String emulator) {
		String appName = utils.getDisplayName(emulator);
		String appUri = appName + " emulator";
		// Spaces become '+' as query separators, e.g. a display name "A B" gives "A+B+emulator".
		appUri = appUri.replaceAll("\\s+", "+"); // white spaces replaced
													// by '+'
		String uri = "market://search?q=" + appUri + "&c=apps";
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(uri));
		activity.startActivity(intent);
	}
}
