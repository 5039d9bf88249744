/*
 * Downloads replacement game-list files from a fixed server into app-private storage, either every
 * tenth call of mayUpdateList for that list name or on request through asyncUpdateRomList. The
 * file lands at the path RomListManager opens for that name, so the next reread shows it. A
 * background task records success and reports it on the main thread to the listener, if one is
 * set.
 */
package com.quaviro.game_list;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

public class RomListUpdateManager {
	public static interface Listener {
		void onUpdateSucceeded(String list);
		void onUpdateFailed();
	}
	
	private static final String PREFERENCE_NAME = "rom_list_update_pref";
	private static final int COUNT_TO_CHECK_UPDATE = 10;
	private Context context;
	private boolean success;
	private RomListDownloadTask downloadTask;
	static final String ROM_LIST_URL_BASE = "http://gamelists.example/lists/gamelist/";
	static final String LOG_TAG = RomListUpdateManager.class.getSimpleName();
	private Listener listener;
	
	public RomListUpdateManager(Context context) {
		this.context = context;
		success = false;
	}
	
	public void mayUpdateList(String list) {
		SharedPreferences pref = context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		int count = pref.getInt(list, 0);
		// Counts calls per list name in preferences, wrapping at COUNT_TO_CHECK_UPDATE; from a
		// stored 9 the count becomes (9 + 1) % 10 = 0 and a download starts, so with no stored
		// count the tenth call is the first to download.
		count = (count + 1) % COUNT_TO_CHECK_UPDATE;
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(list, count);
		editor.commit();
		if(count == 0) {
			asyncDownloadRomList(list);
		}
	}
	
	public void setListener(Listener listener) {
		this.listener = listener;
	}
	
	private boolean isUpdatableGameList(String list) {
		for(int i=0; i<Utils.EMULATOR_NAMES.length; ++i) {
			// Accepts only a known emulator name or that name plus TOP_LIST_FILE_SUFFIX, i.e. the
			// all and top list files.
			if(Utils.EMULATOR_NAMES[i].equals(list) || (Utils.EMULATOR_NAMES[i] + RomListManager.TOP_LIST_FILE_SUFFIX).equals(list)) {
				return true;
			}
		}
		return false;
	}
	
	public void asyncUpdateRomList(String list) {
		if(isUpdatableGameList(list)) {
			asyncDownloadRomList(list);
		}
	}
	
	private void asyncDownloadRomList(String list) {
		// At most one download per instance at a time; further requests are dropped until
		// onPostExecute clears downloadTask.
		if(downloadTask == null) {
			downloadTask = new RomListDownloadTask(list);
			downloadTask.execute();
		}
	}
	
	private class RomListDownloadTask extends AsyncTask<Void, Void, Void>{
		private String list;

		public RomListDownloadTask(String list) {
			this.list = list;
		}
				
		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Void doInBackground(Void... arg0) {
			String url = ROM_LIST_URL_BASE + list;
			String fname = context.getFilesDir() + "/" + list;
			FileCopier downloader = new FileCopier();
			if(downloader.download(url, fname, true)) {
				// Set on the worker thread and read in onPostExecute, which AsyncTask runs on the
				// main thread after this returns.
				success = true;
			} else {
				success = false;
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Void... params) {
		}

		@Override
		protected void onPostExecute(Void arg0) {
			if(listener != null) {
				if(success) {
					listener.onUpdateSucceeded(list);
				} else {
					listener.onUpdateFailed();
				}
			}
			// Cleared after notifying so the same instance can start another download.
			downloadTask = null;
		}
		
	}
}
