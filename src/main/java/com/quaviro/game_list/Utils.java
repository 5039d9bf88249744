/*
 * Holds process-wide helpers for the game list. They cover the table that maps emulator ids to
 * display names, ROM and screenshot file names, screenshot download URLs and the on-disk cache,
 * HTTP input streams that start at a byte offset, toasts, and a language test. One instance is
 * created by createInstance and shared through getInstance, which the other managers call in their
 * constructors. Screenshot names, MIME type and URL all derive from getScreenshotFilename, so a
 * cached file, its web source and the type placed on a share intent stay in step.
 */
package com.quaviro.game_list;

import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;

public class Utils {
	public static final boolean DEBUG = false;

	private static final String LOG_TAG = Utils.class.getSimpleName();

	/**
	 * Two screenshots per ROM, with indexes 0 and 1; in getScreenshotFilename any index other than
	 * 0 yields the second name.
	 */
	public static final int SCREENSHOTS_NUM = 2;

	public static final String PREF_LAST_ROM_LIST = "last_rom_list";

	private static final String LOCALE_LANGUAGE_CHINESE = "zh";

	/**
	 * When SCREENSHOT_DIR holds more than this many entries, emptyScreenshotCacheIfNecessary
	 * deletes them all.
	 */
	private static final int MAX_CACHE_FILE_NO = 10;

	private static final String DEFAULT_SCREENSHOT_HOST = "www.coolrom.com";
	private static final String DEFAULT_SCREENSHOT_PATH_BASE = "/screenshots/";
	private static final String DEFAULT_SCREENSHOT_SCHEME = "http";
	private static final String PCE_SCREENSHOT_HOST = "www.emuparadise.me";
	private static final String PCE_SCREENSHOT_PATH_BASE = "/TurboGrafx-16/TG16-PCE/Screenshots/";
	/**
	 * Computed once, when the class loads, from the external storage directory at that moment.
	 */
	private static final String SCREENSHOT_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/gamelist/screenshots/";

	public static final String PARTIAL_FILE_SUFFIX = ".part";

	public static final String EMULATOR_PCE = "pce";
	private static final int URL_CONNECTION_TIMEOUT = 5000;

	/**
	 * Parallel to DISPALY_EMULATORS: both hold 30 entries, and entry i of one names entry i of the
	 * other, e.g. index 4 pairs "gba" with "Gameboy Advance". Both lookups rely on this, so add or
	 * remove entries in both arrays at once.
	 */
	public static final String[] EMULATOR_NAMES = {"nes", "snes", "n64", "nds", "gba", "gbc",
		"gamegear", "genesis", "cps1", "cps2", "mame", "neogeo", "neogeocd", "neogeopocket",
		"psp", "psx", "ps2", "gcn", "pce", "segacd", "dc", "mastersystem", "model2", "saturn",
		"atari2600", "atari5200", "atari7800", "atarijaguar", "atarilynx", "c64"};

	public static final String[] DISPALY_EMULATORS = {"Nintendo", "Super Nintendo",
			"Nintendo 64", "Nintendo DS", "Gameboy Advance", "Gameboy Color", "Sega Game Gear",
			"Sega Genesis", "CPS1", "CPS2", "MAME", "Neo Geo", "Neo Geo CD", "Neo Geo Pocket",
			"Playstation Portable", "Sony Playstation", "Sony Playstation 2", "Nintendo GameCube",
			"PC Engine - TurboGrafx16", "Sega CD", "Sega Dreamcast", "Sega Master System",
			"Sega Model 2", "Sega Saturn", "Atari 2600", "Atari 5200", "Atari 7800", "Atari Jaguar",
			"Atari Lynx", "Commodore 64"};

	public static final String GBA = "gba";
	public static final String GBA_BIOS = "GBA BIOS";

	private static Utils instance = null;

	private Context context;

	private Utils(Context context) {
		this.context = context;
	}

	/**
	 * Only the first call stores its context; later calls return the existing instance and ignore
	 * their argument, and getInstance returns null until the first call.
	 */
	public static Utils createInstance(Context context) {
		if (null == instance) {
			instance = new Utils(context);
		}

		return instance;
	}

	public static Utils getInstance() {
		return instance;
	}

	public boolean isGba(String emulator) {
		return emulator.equals(GBA);
	}

	public boolean isGbaBios(String emulator, String rom) {
		// emulator must be non-null because isGba calls equals on it; the BIOS name matches in any
		// letter case.
		return isGba(emulator) && rom.equalsIgnoreCase(GBA_BIOS);
	}

	public void showMessage(Context context, int messageId) {
		Toast.makeText(context, messageId, Toast.LENGTH_LONG).show();
	}

	public void showMessage(Context context, String message) {
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}

	/**
	 * Reverse of getDisplayName by shared index; returns null for an unknown display name, and
	 * name must be non-null.
	 */
	public String getEmulatorName(String name) {
		String emulator = null;
		for (int i = 0; i < DISPALY_EMULATORS.length; i ++ ) {
			if (name.equals(DISPALY_EMULATORS[i])) {
				emulator = EMULATOR_NAMES[i];
				break;
			}
		}

		return emulator;
	}

	public String getDisplayName(String emulator) {
		String name = null;
		for (int i = 0; i < EMULATOR_NAMES.length; i ++) {
			if (emulator.equals(EMULATOR_NAMES[i])) {
				name = DISPALY_EMULATORS[i];
				break;
			}
		}

		return name;
	}

	/**
	 * emulator is not used; e.g. "Super Mario/Bros" becomes "Super_Mario_Bros".
	 */
	public String getRomFilename(String emulator, String romName) {
		return getFormatedRomName(romName);
	}

	private String getFormatedRomName(String romName) {
		String formatedName = romName.replace(" ", "_");
		return formatedName.replace("/", "_");
	}

	private String getScreenshotFilename(String emulator, String rom, int index) {
		String filename;
		// pce keeps the ROM name as is: "Bomberman" gives "Bomberman.png" and "Bomberman_1.png".
		if (emulator.equals(EMULATOR_PCE)) {
			if (index == 0) {
				filename = rom + ".png";
			} else {
				filename = rom + "_1.png";
			}
		} else {
			// drop parenthesized tags such as region or version
			String name = rom.replaceAll("\\([^()]+\\)", "").trim();
			// Example: "Zelda (USA) (Rev 1)" loses both groups and trims to "Zelda", giving
			// "Zelda.jpg" and "Zelda (2).jpg".
			if (index == 0) {
				filename = name + ".jpg";
			} else {
				filename = name + " (2).jpg";
			}
		}
		return filename;
	}

	public String getScreenshotMimeType(String emulator, String rom) {
		// rom is not used; the type matches the .png or .jpg extension chosen in
		// getScreenshotFilename.
		return emulator.equals(EMULATOR_PCE) ? "image/png" : "image/jpeg";
	}

	public String getScreenshotAbsoluteFilename(String emulator, String rom, int index) {
		return SCREENSHOT_DIR + getScreenshotFilename(emulator, rom, index);
	}

	public String getScreenshotUrl(String emulator, String rom, int index) {
		String host;
		String path;
		if (emulator.equals(EMULATOR_PCE)) {
			host = PCE_SCREENSHOT_HOST;
			path = PCE_SCREENSHOT_PATH_BASE;
			// pce screenshots sit in a folder named by the uppercased first letter, or "123" for a
			// digit or symbol, so "bomberman" goes under "B"; an empty rom makes charAt throw.
			char firstLetter = rom.toUpperCase().charAt(0);
			if (firstLetter >= 'A' && firstLetter <= 'Z') {
				path += firstLetter;
			} else {
				path += "123";
			}
		} else {
			host = DEFAULT_SCREENSHOT_HOST;
			path = DEFAULT_SCREENSHOT_PATH_BASE + emulator;
		}

		path += "/" + getScreenshotFilename(emulator, rom, index);

		String httpUrl = "";
		try {
			// The multi-argument URI constructor quotes characters that are illegal in a path, and
			// toASCIIString escapes non-ASCII ones, so "Zelda (2).jpg" becomes "Zelda%20(2).jpg";
			// if construction throws, the empty string is returned.
			URI uri = new URI(DEFAULT_SCREENSHOT_SCHEME, host, path, null);
			httpUrl = uri.toASCIIString();
		} catch (URISyntaxException e) {
		}
		return httpUrl;
	}

	public void emptyScreenshotCacheIfNecessary() {
		try {
			File parent = new File(SCREENSHOT_DIR);
			File[] sons = parent.listFiles();
			// listFiles gives null when the directory is missing; once there are more than
			// MAX_CACHE_FILE_NO entries, every entry is deleted, not only the excess, and a
			// SecurityException ends the sweep quietly.
			if (sons != null && sons.length > MAX_CACHE_FILE_NO) {
				for (int i = 0; i < sons.length; i ++) {
					sons[i].delete();
				}
			}
		} catch (SecurityException e) {
		}
	}

	/**
	 * is must be non-null; errors from close are ignored.
	 */
	public void closeInputStream(InputStream is) {
		try {
			is.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Returns null for non-HTTP URLs, for status codes other than 200 or 206, and on any
	 * exception; contentSz[0] is written only on success, so the array needs at least one slot.
	 */
	private InputStream getInputStreamAndSize(String httpUrl, int startPos, int[] contentSz) {
		InputStream is = null;
		try {
			URL url = new URL(httpUrl);
			URLConnection connection = url.openConnection();
			if (connection instanceof HttpURLConnection) {
				HttpURLConnection httpConnection = (HttpURLConnection)connection;
				httpConnection.setRequestProperty("User-Agent", "NetFox");
				// Asks for the bytes from startPos to the end of the resource.
				httpConnection.setRequestProperty("RANGE", "bytes=" + startPos + "-");
				// This limits only the connect phase, to 5000 milliseconds.
				httpConnection.setConnectTimeout(URL_CONNECTION_TIMEOUT);
				int responseCode = httpConnection.getResponseCode();
				if (responseCode == HttpURLConnection.HTTP_OK || responseCode == HttpURLConnection.HTTP_PARTIAL) {
					// Total size is the offset plus the length sent: starting at 400 with 600
					// bytes returned gives 1000. An unknown length makes getContentLength return
					// -1, giving startPos - 1.
					contentSz[0] = startPos + httpConnection.getContentLength();
					is = httpConnection.getInputStream();
				} else {
					httpConnection.disconnect();
				}
			}
		} catch (Exception e) {
		}
		return is;
	}

	private InputStream getInputStream(String httpUrl) {
		int[] contentSz = new int[1];
		return getInputStreamAndSize(httpUrl, 0, contentSz);
	}

	/**
	 * Public form that always starts at byte 0.
	 */
	public InputStream getInputStreamAndSize(String url, int[] contentSz) {
		return getInputStreamAndSize(url, 0, contentSz);
	}

	public boolean isChineseLanguage() {
		boolean isChinese = false;

		// Locale.getLanguage gives the lowercase ISO code, so every Chinese locale counts,
		// whatever its region.
		Locale locale = Locale.getDefault();
		String language = locale.getLanguage();
		if (LOCALE_LANGUAGE_CHINESE.equals(language)) {
			isChinese = true;
		}

		return isChinese;
	}

}
