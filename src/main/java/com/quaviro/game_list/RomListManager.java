/*
 * Reads and caches the four game-name lists of one emulator and keeps which one is current, saving
 * that choice per emulator in shared preferences. Each list is a text file in app-private storage
 * named emulator plus a list suffix; a missing file is first seeded by copying the asset of the
 * same name. Lists stay cached until forceReloadRomList or a forced getCurrentRomList marks them
 * for rereading.
 */
package com.quaviro.game_list;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class RomListManager {
	public static final String ALL_LIST_FILE_SUFFIX = "";
	public static final String TOP_LIST_FILE_SUFFIX = "_top";

	private static final String LOG_TAG = RomListManager.class.getSimpleName();
	private static final boolean DEBUG = false;
	/**
	 * Cache entry for one list; reload starts true so the first access reads the file.
	 */
	private static class RomList {
		public boolean reload = true;
		public ArrayList<String> list;
	}

	private static final String FAVOURITE_LIST_FILE_SUFFIX = "_fav";
	private static final String RECENT_LIST_FILE_SUFFIX = "_rec";
	/**
	 * This array and LIST_SUFFIXES are indexed by the LIST_ constants, so their order must match
	 * LIST_ALL through LIST_RECENT.
	 */
	private static final int[] CATALOG_RES_IDS = { R.string.all_games,
			R.string.top_games, R.string.favourite_games,
			R.string.recent_games };

	public static final int LIST_ALL = 0;
	public static final int LIST_TOP = 1;
	public static final int LIST_FAVOURITE = 2;
	public static final int LIST_RECENT = 3;
	private static final int LIST_NUMBER = 4;

	/**
	 * getRomListFilename joins these to the emulator name, e.g. "abc" with LIST_FAVOURITE gives
	 * "abc_fav".
	 */
	private static final String[] LIST_SUFFIXES = { ALL_LIST_FILE_SUFFIX,
			TOP_LIST_FILE_SUFFIX, FAVOURITE_LIST_FILE_SUFFIX,
			RECENT_LIST_FILE_SUFFIX };

	private Context context;
	private Utils utils;
	private String emulator;
	private RomList[] romLists = new RomList[LIST_NUMBER];
	private int currentList;
	private String emulatorDisplayName;

	public RomListManager(Context context, String emulator) {
		this.context = context;
		this.emulator = emulator;
		utils = Utils.getInstance();
		emulatorDisplayName = utils.getDisplayName(emulator);
		if (emulatorDisplayName == null) {
			// Unknown emulators throw here; RomListActivity checks the display name before
			// constructing this.
			throw new RuntimeException("Invalid emulator");
		} else {
			for (int i = 0; i < LIST_NUMBER; ++i) {
				romLists[i] = new RomList();
			}
			loadPrefView();
		}
	}

	public boolean isCurrentListUpdatable() {
		return currentList != LIST_FAVOURITE && currentList != LIST_RECENT;
	}

	private void savePrefView() {
		SharedPreferences pref = context.getSharedPreferences(
				Utils.PREF_LAST_ROM_LIST, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(emulator, currentList);
		editor.commit();
	}

	private void loadPrefView() {
		SharedPreferences pref = context.getSharedPreferences(
				Utils.PREF_LAST_ROM_LIST, Context.MODE_PRIVATE);
		// Stored under the emulator name; any value outside LIST_TOP..LIST_RECENT, including the
		// default, resolves to LIST_ALL.
		currentList = pref.getInt(emulator, LIST_ALL);
		if (currentList < LIST_TOP || currentList > LIST_RECENT) {
			currentList = LIST_ALL;
		}
	}

	public void switchList(int currentList) {
		// No range check: the value must be one of the LIST_ constants because it indexes romLists
		// and CATALOG_RES_IDS.
		this.currentList = currentList;
		savePrefView();
	}

	public int getCurrentList() {
		return currentList;
	}

	public ArrayList<String> getCurrentRomList(boolean forceReload) {
		// The cached ArrayList itself is returned, and a reload replaces it with a new instance
		// rather than refilling it.
		RomList currentRomList = romLists[currentList];
		if (forceReload) {
			currentRomList.reload = true;
		}
		if (currentRomList.reload || currentRomList.list == null) {
			initRomList();
		}
		return currentRomList.list;
	}

	public void forceReloadRomList(int catalog) {
		// Only marks the list; the file is reread the next time it is current and requested.
		romLists[catalog].reload = true;
	}

	private void initRomList() {
		// Lines are trimmed and blank ones skipped; when neither file nor asset opens the list
		// stays empty, and a read error keeps the lines read before it.
		romLists[currentList].reload = false;
		romLists[currentList].list = new ArrayList<String>();
		BufferedReader in = getRomListReader(context, emulator, currentList);
		if (in != null) {
			try {
				while (true) {
					String line = in.readLine();
					if (line == null) {
						break;
					}

					line = line.trim();
					if (line.length() == 0) {
						continue;
					}

					romLists[currentList].list.add(line);
				}
				in.close();
			} catch (Exception e) {

			}
		}
	}

	public String getCurrentRomListName() {
		// Gives, for example, the display name followed by the localized list name in parentheses.
		return emulatorDisplayName + " (" + context.getString(CATALOG_RES_IDS[currentList]) + ")";
	}

	public static String getRomListFilename(String emu, int lst) {
		return emu + LIST_SUFFIXES[lst];
	}

	public static BufferedReader getRomListReader(Context cxt, String emu, int lst) {
		String filename = getRomListFilename(emu, lst);
		BufferedReader reader = null;
		// Looks in app-private storage first; when absent, the asset is copied there for next time
		// and this read comes straight from the asset, returning null if that too is missing.
		try {
			FileInputStream in = cxt.openFileInput(filename);
			reader = new BufferedReader(new InputStreamReader(in));
		} catch (FileNotFoundException e) {
			copyRomList(cxt, filename);
			try {
				AssetManager am = cxt.getAssets();
				reader = new BufferedReader(new InputStreamReader(
						am.open(filename)));
			}
			catch(IOException ex) {
				
			}
		}
		return reader;
	}

	private static void copyRomList(Context cxt, String filename) {
		try {
			File file = new File(cxt.getFilesDir().getAbsolutePath() + "/" + filename);
			// Copies only when no file exists, so a downloaded list is never replaced by the
			// asset.
			if (!file.exists()) {
				AssetManager am = cxt.getAssets();
				new FileCopier().copy(am.open(filename),
						cxt.openFileOutput(filename, Context.MODE_PRIVATE));
			}
		} catch (Exception e) {

		}
	}
}
