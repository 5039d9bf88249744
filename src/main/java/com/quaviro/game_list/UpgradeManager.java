/*
 * Decides when to look for a newer release of the app and reports it to one listener. checkUpgrade
 * counts launches in shared preferences. On every fifth launch it starts a worker thread that
 * downloads a version XML chosen by device language, parses it and, if the XML names a different
 * version, posts an UpgradeInfo to the listener through a Handler. stopUpgradeCheck raises the
 * toQuit flag that the worker and FileCopier read in order to give up, and upgrade opens the
 * info's URL. setListener must come before checkUpgrade, since no thread starts without a
 * listener.
 */
package com.quaviro.game_list;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;

import java.io.File;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class UpgradeManager implements FileCopier.FileCopyClient {
	public static interface UpgradeListener {
		public void onUpgradeAvailable(UpgradeInfo info);
	}

	/**
	 * Filled on the worker thread: version first, then each change text in document order, then
	 * url; it reaches the listener only if all three kinds of element are present.
	 */
	public static class UpgradeInfo {
		public String version;
		public String url;
		public ArrayList<String> recentChanges = new ArrayList<String>();
	}

	private static final String LOG_TAG = UpgradeManager.class.getSimpleName();

	private static final String PREFERENCE_NAME = "upgrade_pref";
	private static final String KEY_COUNT = "open_count";
	private static final int COUNT_TO_CHECK_UPGRADE = 5;

	private static final String LOCAL_VERSION_FILENAME = "version";

	private static final String EN_VERSION_FILE_URL = "https://updates.example/en/gamelist_version.xml";
	private static final String ZH_VERSION_FILE_URL = "https://updates.example/zh/gamelist_version.xml";
	private static final String TAG_LATEST_VERSION = "version";
	private static final String TAG_RECENT_CHANGE = "change";
	private static final String TAG_UPGRADE_URL = "url";
	private static final String TAG_UPGRADE_DISABLED = "disabled";

	/**
	 * versionName of this package; stays null if the lookup in the constructor throws, and then no
	 * downloaded version can equal it.
	 */
	private String currentVersion;

	private Context context;
	private Thread upgradeChecker;
	private UpgradeListener listener;
	private UpgradeInfo info;
	/**
	 * new Handler() binds to the Looper of the constructing thread, which must have one;
	 * onUpgradeAvailable later runs on that thread.
	 */
	private Handler handler;
	private Utils utils;

	private boolean toQuit = false;
	private boolean isChineseLanguage;
	private String localVersionFilePath;

	public UpgradeManager(Context context) {
		this.context = context;
		handler = new Handler();
		utils = Utils.getInstance();
		isChineseLanguage = utils.isChineseLanguage();
		// Download target; each check overwrites this file, and it is parsed only when download
		// reports success.
		localVersionFilePath = context.getFilesDir() + "/" + LOCAL_VERSION_FILENAME;
		try {
			PackageManager manager = context.getPackageManager();
			String myPackageName = context.getPackageName();
			PackageInfo packageInfo = manager.getPackageInfo(myPackageName, 0);
			currentVersion = packageInfo.versionName;
		} catch (Exception e) {
		}
	}

	public void setListener(UpgradeListener listener) {
		this.listener = listener;
	}

	/**
	 * Counts app openings and checks for an upgrade on every fifth one.
	 */
	public void checkUpgrade() {
		// Clears a stop request left by an earlier stopUpgradeCheck so that a new check can run.
		toQuit = false;
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		int count = pref.getInt(KEY_COUNT, 0);
		++count;
		// Example: the stored count runs 1, 2, 3, 4 over the first four launches; the fifth gives
		// 5 % 5 = 0, stores 0 and starts a check, and the cycle repeats.
		count %= COUNT_TO_CHECK_UPGRADE;
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(KEY_COUNT, count);
		editor.commit();
		if (count == 0) {
			checkUpgradeAvailable();
		}
	}

	private void checkUpgradeAvailable() {
		if (listener != null) {
			upgradeChecker = new Thread(new Runnable() {
				@Override
				public void run() {
					if (toQuit) {
						return;
					}
					String url;
					// The language was read once in the constructor, so a later locale change does
					// not switch files for this instance.
					if (isChineseLanguage) {
						url = ZH_VERSION_FILE_URL;
					} else {
						url = EN_VERSION_FILE_URL;
					}
					FileCopier downloader = new FileCopier(UpgradeManager.this);
					if (downloader.download(url, localVersionFilePath, true)) {
						DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
						try {
							// reject DOCTYPE declarations so no external entities are resolved
							factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
						} catch (Exception e) {
						}
						try {
							DocumentBuilder builder = factory.newDocumentBuilder();
							Document doc = builder.parse(new File(localVersionFilePath));
							// A disabled element anywhere turns the whole check off; otherwise the
							// text of the first version element is compared with currentVersion,
							// and an equal value ends the check.
							NodeList nodes = doc.getElementsByTagName(TAG_UPGRADE_DISABLED);
							if (nodes == null || nodes.getLength() == 0) {
								nodes = doc.getElementsByTagName(TAG_LATEST_VERSION);
								if (nodes == null || nodes.getLength() == 0) {
									return;
								}
								// info is a field that the posted Runnable reads later; a newer
								// check replaces it.
								info = new UpgradeInfo();
								// getFirstChild is the element's text node; an empty element makes
								// this throw, and the outer catch then ends the check with no
								// callback.
								info.version = nodes.item(0).getFirstChild().getNodeValue();
								if (info.version != null && info.version.equals(currentVersion)) {
									return;
								}
								nodes = doc.getElementsByTagName(TAG_RECENT_CHANGE);
								if (nodes == null || nodes.getLength() == 0) {
									return;
								}
								for (int i = 0; i < nodes.getLength(); i++) {
									String change = nodes.item(i).getFirstChild().getNodeValue();
									info.recentChanges.add(change);
								}
								nodes = doc.getElementsByTagName(TAG_UPGRADE_URL);
								if (nodes == null || nodes.getLength() == 0) {
									return;
								}
								info.url = nodes.item(0).getFirstChild().getNodeValue();
								// toQuit is tested again here, and listener again on the Handler
								// thread, because either can change while the download and parse
								// run.
								if (!toQuit && listener != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											if (listener != null) {
												listener.onUpgradeAvailable(info);
											}
										}
									});
								}
							}
						} catch (Exception e) {
						}
					}
				}
			});
			upgradeChecker.start();
		}
	}

	public void stopUpgradeCheck() {
		toQuit = true;
	}

	/**
	 * Answers FileCopier's stop query with the flag set by stopUpgradeCheck.
	 */
	@Override
	public boolean toQuit() {
		return toQuit;
	}

	/**
	 * Does nothing for null info or a missing url; otherwise starts an ACTION_VIEW intent for the
	 * url from the stored context.
	 */
	public void upgrade(UpgradeInfo info) {
		if (info == null || info.url == null) {
			return;
		}
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(info.url));
		context.startActivity(intent);
	}

}
