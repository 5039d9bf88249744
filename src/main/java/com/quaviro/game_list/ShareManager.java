/*
 * Builds and launches Android share intents: one sends a ROM zip through the system chooser, the
 * other posts a text about a game, with screenshots and a store link, to a fixed list of four
 * apps. The post intent comes from buildLoveGameIntent. queryShareLoveGamePackages and
 * isLoveGameSharable run it with no target to see which listed apps can receive it, and
 * shareLoveGame builds it again for the chosen package. Text, screenshot paths and the MIME type
 * come from the Utils singleton, so Utils.createInstance must have run before a ShareManager is
 * constructed.
 */
package com.quaviro.game_list;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.app.ShareCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareManager {
	private static final String LOG_TAG = ShareManager.class.getSimpleName();

	private static final String PACKAGE_GOOGLE_PLUS = "com.google.android.apps.plus";
	private static final String PACKAGE_TWITTER = "com.twitter.android";
	private static final String PACKAGE_FACEBOOK = "com.facebook.katana";
	private static final String PACKAGE_GMAIL = "com.google.android.gm";

	/**
	 * Whitelist used both to filter query results and, in isPackageSupported, to decide whether an
	 * intent is bound to a single package.
	 */
	private static final String[] SHARE_APP_PACKAGES = new String[]{
		PACKAGE_GOOGLE_PLUS, PACKAGE_TWITTER, PACKAGE_FACEBOOK, PACKAGE_GMAIL
	};

	/**
	 * Placeholders in the post_body and post_title string resources; String.replace swaps every
	 * occurrence, not only the first.
	 */
	private static final String PATTERN_ROM = "#ROM#";
	private static final String PATTERN_EMULATOR = "#EMULATOR#";

	private static final String GOOGLE_PLAY_URL_PREFIX = "https://play.google.com/store/apps/details?id=";

	private Context context;
	private Utils utils;


	public ShareManager(Context context) {
		this.context = context;
		// getInstance returns null until Utils.createInstance has been called, and every
		// post-building call dereferences this field.
		utils = Utils.getInstance();
	}

	public void shareRomFile(Activity activity, String dir, String filename) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("application/zip");
		// A file URI built from dir and filename; whether the file exists is not checked here.
		Uri uri = Uri.fromFile(new File(dir, filename));
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		activity.startActivity(Intent.createChooser(intent, context.getString(R.string.share_rom_using)));
	}

	/**
	 * Returns true exactly when queryShareLoveGamePackages yields at least one activity; the order
	 * of SHARE_APP_PACKAGES does not change the result.
	 */
	public boolean isLoveGameSharable(Activity activity, String emulator, String rom) {
		boolean sharable = false;
		List<ResolveInfo> packages = queryShareLoveGamePackages(activity, emulator, rom);
		for (String name : SHARE_APP_PACKAGES) {
			boolean found = false;
			for (ResolveInfo app : packages) {
				if (name.equals(app.activityInfo.packageName)) {
					found = true;
					sharable = true;
					break;
				}
			}
			if (found) {
				break;
			}
		}

		return sharable;
	}

	public ArrayList<ResolveInfo> queryShareLoveGamePackages(Activity activity, String emulator, String rom) {
		// A null target gives an intent with no package restriction and no store link, so every
		// installed receiver of the post is matched before filtering.
		Intent intent = buildLoveGameIntent(activity, emulator, rom, null);
		PackageManager pm = context.getPackageManager();
		List<ResolveInfo> appList = pm.queryIntentActivities(intent, 0);

		ArrayList<ResolveInfo> apps = new ArrayList<ResolveInfo>();
		// Keeps matches in the order PackageManager returns them; one listed package can
		// contribute several activities, and an empty list means no listed app can receive the
		// post.
		for (ResolveInfo app : appList) {
			for (String name : SHARE_APP_PACKAGES) {
				if (name.equals(app.activityInfo.packageName)) {
					apps.add(app);
				}
			}
		}
		return apps;
	}

	public void startShareLoveGameChooser(Activity activity, String emulator, String rom) {
		// Passes emulator and rom to LoveGamePackageChooserActivity as extras under its own
		// KEY_EMULATOR and KEY_ROM keys.
		Intent intent = new Intent(activity, LoveGamePackageChooserActivity.class);
		intent.putExtra(LoveGamePackageChooserActivity.KEY_EMULATOR, emulator);
		intent.putExtra(LoveGamePackageChooserActivity.KEY_ROM, rom);
		activity.startActivity(intent);
	}

	public void shareLoveGame(Activity activity, String emulator, String rom, String targetPackage) {
		// A non-null target outside SHARE_APP_PACKAGES still gets the plain-text link, but the
		// intent is not bound to it, so Android resolves it among all receivers.
		Intent intent = buildLoveGameIntent(activity, emulator, rom, targetPackage);
		activity.startActivity(intent);
	}

	/**
	 * The emulator must be one of Utils.EMULATOR_NAMES. Otherwise getDisplayName returns null and
	 * replace rejects a null replacement. PACKAGE_GMAIL gets an HTML store link, other targets
	 * a plain one, and a null target (the query case) gets no link.
	 */
	private Intent buildLoveGameIntent(Activity activity, String emulator, String rom, String targetPackage) {
		ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(activity);
		String emulatorName = utils.getDisplayName(emulator);
		// Example: with the template "#ROM# on #EMULATOR#", rom "Zelda" and emulator "gba", the
		// body starts "Zelda on Gameboy Advance<br/>".
		String body = (context.getString(R.string.post_body)).replace(PATTERN_ROM, rom)
				.replace(PATTERN_EMULATOR, emulatorName).concat("<br/>");
		String appName = context.getString(R.string.app_name);
		String packageName = context.getPackageName();
		String installStr = context.getString(R.string.install);
		if (PACKAGE_GMAIL.equals(targetPackage)) {
			body += installStr + "<a href='" + GOOGLE_PLAY_URL_PREFIX + packageName + "'>" + appName + "</a>.";
		} else if (targetPackage != null) {
			// plain text link for other target apps
			body += installStr + "\"" + appName + "\".<br/>" + GOOGLE_PLAY_URL_PREFIX + packageName;
		}
		builder.setHtmlText(body);
		String mimeType = utils.getScreenshotMimeType(emulator, rom);
		// The type follows the emulator (PNG for pce, JPEG otherwise), matching the extension of
		// the cached screenshot names.
		builder.setType(mimeType);
		// Tries each of the SCREENSHOTS_NUM cache paths and attaches only files already on disk;
		// ShareCompat turns two streams into ACTION_SEND_MULTIPLE and keeps ACTION_SEND for one or
		// none.
		for (int i = 0; i < Utils.SCREENSHOTS_NUM; i++) {
			String filename = utils.getScreenshotAbsoluteFilename(emulator, rom, i);
			File screenshot = new File(filename);
			if (screenshot.exists()) {
				builder.addStream(Uri.fromFile(screenshot));
			}
		}
		String title = (context.getString(R.string.post_title)).replace(PATTERN_ROM, rom)
				.replace(PATTERN_EMULATOR, emulatorName);
		builder.setSubject(title);

		Intent intent = builder.getIntent();
		// Null or unlisted targets leave the package unset, because equals on a listed name never
		// matches null.
		if (isPackageSupported(targetPackage)) {
			intent.setPackage(targetPackage);
		}
		return intent;
	}

	private boolean isPackageSupported(String targetPackage) {
		boolean supported = false;
		for (String name : SHARE_APP_PACKAGES) {
			if (name.equals(targetPackage)) {
				supported = true;
				break;
			}
		}
		return supported;
	}

}
