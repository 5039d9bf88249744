/*
 * Shows the game names of one emulator, named by the intent extra, in a filterable list whose
 * first row opens a store search for emulator apps. RomListManager supplies which of its four
 * lists (all, top, favourite, recent) is current and its lines, and the options menu switches
 * between them and retitles the screen. Clicking a game opens RomDetailsActivity, and the bits it
 * returns mark lists for rereading. A manual update of the all or top list downloads a new file
 * through RomListUpdateManager, whose listener callbacks reload the list if it is still on screen.
 */
package com.quaviro.game_list;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaviro.ads.AdAgent;

import java.util.ArrayList;

/**
 * Registered as listener only on the RomListUpdateManager created by updateRomList, so only manual
 * updates call back here.
 */
public class RomListActivity extends ListActivity implements RomListUpdateManager.Listener {
	/**
	 * Intent extra holding the emulator name; onCreate lowercases it before lookup, so callers may
	 * pass any case.
	 */
	public static final String KEY_EMULATOR = "romtype";

	private static final String LOG_TAG = RomListActivity.class.getSimpleName();
	private static final boolean DEBUG = false;

	private static final int MENU_FILTER = 0;
	private static final int MENU_LIST_ALL = 1;
	private static final int MENU_LIST_TOP = 2;
	private static final int MENU_LIST_FAVOURITE = 3;
	private static final int MENU_LIST_RECENT = 4;
	private static final int MENU_UPDATE_LIST = 5;

	/**
	 * Request code for RomDetailsActivity, matched in onActivityResult.
	 */
	private static final int SHOW_ROM_DETAILS = 0;

	private EditText filterText;
	private View filterPanel;
	private ArrayAdapter<String> adapter;
	/**
	 * Last filter text, or null for no filter; refreshList applies it to every new adapter, so
	 * switching or reloading lists keeps the filter.
	 */
	private CharSequence filterStr;
	private RomListManager romListManager;
	private Utils utils;
	private String emulator;
	private AdAgent adAgent;
	private RomListUpdateManager updateManager;
	/**
	 * File name being downloaded, either emulator or emulator plus TOP_LIST_FILE_SUFFIX; while it
	 * or updateManager is non-null, updateRomList refuses to start another update.
	 */
	private String currentUpdatingList;
	private SearchManager searchManager;

	private TextWatcher filterTextWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Before initRomLists has run the adapter is null, so the text is only kept and is
			// applied later by refreshList.
			filterStr = s;
			if (adapter != null) {
				adapter.getFilter().filter(filterStr);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rom_list);
		utils = Utils.getInstance();

		// A missing or unknown emulator finishes the activity before any init runs, leaving
		// adAgent, filterText and romListManager null; onPause, onResume and onDestroy null-check
		// for this reason.
		emulator = getIntent().getStringExtra(KEY_EMULATOR);
		if (emulator != null) {
			emulator = emulator.toLowerCase();
			String emulatorDisplayName = utils.getDisplayName(emulator);
			if (emulatorDisplayName == null) {
				utils.showMessage(this, R.string.invalid_rom_type);
				startEmulatorListActivity();
				finish();
			} else {
				searchManager = new SearchManager(this);
				initAds();
				initFilterPanel();
				// The header is added before initRomLists sets the adapter, because ListView on
				// older platform versions accepts header views only before an adapter is set.
				initSearchEmulatorApp();
				initRomLists();
			}
		} else {
			utils.showMessage(this, R.string.invalid_rom_type);
			startEmulatorListActivity();
			finish();
		}
	}

	private void initSearchEmulatorApp() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The header reuses the row layout with its own text colour; it takes list position 0,
		// which shifts every game row by one in onListItemClick.
		TextView tv = (TextView) inflater.inflate(R.layout.list_item, null);
		tv.setText(R.string.search_emulator);
		tv.setTextColor(0xFFC06020);
		getListView().addHeaderView(tv);
	}

	private void initAds() {
		RelativeLayout adsFrame = (RelativeLayout) findViewById(R.id.ads_frame);
		adAgent = new AdAgent(this, adsFrame, AdAgent.BANNER);
		adAgent.requestAd();
	}

	private void initFilterPanel() {
		filterPanel = findViewById(R.id.filter_panel);
		filterText = (EditText) findViewById(R.id.filter);
		filterText.addTextChangedListener(filterTextWatcher);
		ImageButton done = (ImageButton) findViewById(R.id.done);
		done.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				closeFilter();
			}
		});
	}

	private void refreshTitle() {
		setTitle(romListManager.getCurrentRomListName());
	}

	/**
	 * RomListManager restores the list last shown for this emulator, so the title and first list
	 * depend on saved preferences.
	 */
	private void initRomLists() {
		romListManager = new RomListManager(this, emulator);
		refreshTitle();
		refreshList(false);
		mayUpdateList();
	}

	/**
	 * Each call only advances a per-file counter and downloads on some calls; these managers have
	 * no listener, so a finished download is not shown until that list is next reread.
	 */
	private void mayUpdateList() {
		new RomListUpdateManager(this).mayUpdateList(emulator);
		new RomListUpdateManager(this)
				.mayUpdateList(emulator + RomListManager.TOP_LIST_FILE_SUFFIX);
	}

	/**
	 * A new adapter is built on every call, so any filter must be reapplied to it; with
	 * forceReload false a cached list is reused without reading the file.
	 */
	private void refreshList(boolean forceReload) {
		ArrayList<String> list = romListManager.getCurrentRomList(forceReload);
		adapter = new ArrayAdapter<String>(this, R.layout.list_item, list);
		setListAdapter(adapter);
		adapter.getFilter().filter(filterStr);
	}

	private void startEmulatorListActivity() {
		Intent intent = new Intent(this, EmulatorListActivity.class);
		startActivity(intent);
	}

	@Override
	public void onPause() {
		if (adAgent != null) {
			adAgent.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (adAgent != null) {
			adAgent.resume();
		}
	}

	/**
	 * Detaching the listener keeps a download that finishes after destruction from calling
	 * onUpdateSucceeded or onUpdateFailed on this activity.
	 */
	@Override
	protected void onDestroy() {
		if (filterText != null) {
			filterText.removeTextChangedListener(filterTextWatcher);
		}
		if (updateManager != null) {
			updateManager.setListener(null);
			updateManager = null;
		}
		currentUpdatingList = null;
		if (adAgent != null) {
			adAgent.destroy();
		}
		super.onDestroy();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Position 0 is the search header added by initSearchEmulatorApp.
		if (position == 0) {
			searchEmulatorApp();
		} else {
			// The adapter counts only game rows, hence position - 1; with a filter active getItem
			// returns from the filtered rows, matching what is on screen.
			String rom = adapter.getItem(position - 1);
			Intent intent = new Intent(this, RomDetailsActivity.class);
			intent.putExtra(RomDetailsActivity.KEY_EMULATOR, emulator);
			intent.putExtra(RomDetailsActivity.KEY_ROM, rom);
			startActivityForResult(intent, SHOW_ROM_DETAILS);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case SHOW_ROM_DETAILS:
			int currentList = romListManager.getCurrentList();
			// resultCode is a set of RomDetailsActivity.RESULT_ bits, one per changed list. Both
			// can be set. A list that is not on screen is only marked, and it is reread when next
			// shown.
			if ((resultCode & RomDetailsActivity.RESULT_RECENT_LIST_CHANGED) != 0) {
				// recent list changed
				romListManager.forceReloadRomList(RomListManager.LIST_RECENT);
				if (currentList == RomListManager.LIST_RECENT) {
					refreshList(true);
				}
			}
			if ((resultCode & RomDetailsActivity.RESULT_FAVOURITE_LIST_CHANGED) != 0) {
				// favourite list changed
				romListManager.forceReloadRomList(RomListManager.LIST_FAVOURITE);
				if (currentList == RomListManager.LIST_FAVOURITE) {
					refreshList(true);
				}
			}
			break;
		}
	}

	private void searchEmulatorApp() {
		searchManager.searchEmulatorApp(emulator);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, MENU_FILTER, Menu.NONE, R.string.filter);
		menu.add(Menu.NONE, MENU_LIST_ALL, Menu.NONE, R.string.all_games);
		menu.add(Menu.NONE, MENU_LIST_TOP, Menu.NONE, R.string.top_games);
		menu.add(Menu.NONE, MENU_LIST_FAVOURITE, Menu.NONE,
				R.string.favourite_games);
		menu.add(Menu.NONE, MENU_LIST_RECENT, Menu.NONE, R.string.recent_games);
		menu.add(Menu.NONE, MENU_UPDATE_LIST, Menu.NONE,
				R.string.update_current_list);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Update appears only for the all and top lists, and each list entry is hidden while that
		// list is shown, so the menu never offers switching to the current list.
		menu.findItem(MENU_UPDATE_LIST).setVisible(
				romListManager.isCurrentListUpdatable());
		int currentList = romListManager.getCurrentList();
		menu.findItem(MENU_LIST_ALL).setVisible(
				currentList != RomListManager.LIST_ALL);
		menu.findItem(MENU_LIST_TOP).setVisible(
				currentList != RomListManager.LIST_TOP);
		menu.findItem(MENU_LIST_FAVOURITE).setVisible(
				currentList != RomListManager.LIST_FAVOURITE);
		menu.findItem(MENU_LIST_RECENT).setVisible(
				currentList != RomListManager.LIST_RECENT);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_UPDATE_LIST:
			updateRomList();
			break;
		case MENU_FILTER:
			showFilter();
			break;
		case MENU_LIST_ALL:
			romListManager.switchList(RomListManager.LIST_ALL);
			refreshList(false);
			refreshTitle();
			break;
		case MENU_LIST_TOP:
			romListManager.switchList(RomListManager.LIST_TOP);
			refreshList(false);
			refreshTitle();
			break;
		case MENU_LIST_FAVOURITE:
			romListManager.switchList(RomListManager.LIST_FAVOURITE);
			refreshList(false);
			refreshTitle();
			break;
		case MENU_LIST_RECENT:
			romListManager.switchList(RomListManager.LIST_RECENT);
			refreshList(false);
			refreshTitle();
			break;
		}
		return true;
	}

	private void updateRomList() {
		// Only one manual update at a time; the two fields are cleared together in both listener
		// callbacks.
		if (currentUpdatingList != null || updateManager != null) {
			utils.showMessage(this, R.string.list_is_updating);
		} else {
			int currentList = romListManager.getCurrentList();
			// Only the all and top lists map to a downloadable file; for favourite or recent
			// currentUpdatingList stays null and no update starts.
			switch (currentList) {
			case RomListManager.LIST_ALL:
				currentUpdatingList = emulator;
				break;
			case RomListManager.LIST_TOP:
				currentUpdatingList = emulator
						+ RomListManager.TOP_LIST_FILE_SUFFIX;
				break;
			}
			if (currentUpdatingList != null) {
				updateManager = new RomListUpdateManager(this);
				updateManager.setListener(this);
				updateManager.asyncUpdateRomList(currentUpdatingList);
			}
		}
	}

	private void showFilter() {
		// setText fires the text watcher, so the stored filter is reapplied; after closeFilter
		// this passes null and the box comes up empty.
		filterText.setText(filterStr);
		filterPanel.setVisibility(View.VISIBLE);
		filterText.requestFocus();
	}

	private void closeFilter() {
		filterPanel.setVisibility(View.GONE);
		// Clearing filterStr also makes later refreshList calls show the unfiltered list.
		filterStr = null;
		if (adapter != null) {
			adapter.getFilter().filter(filterStr);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean isHandled = true;
		// The search key opens the filter and back closes it only while it is visible; any other
		// key, including back with the panel hidden, gets the default handling.
		if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			showFilter();
		} else if (keyCode == KeyEvent.KEYCODE_BACK
				&& filterPanel.getVisibility() == View.VISIBLE) {
			closeFilter();
		} else {
			isHandled = super.onKeyUp(keyCode, event);
		}
		return isHandled;
	}

	@Override
	public void onUpdateSucceeded(String list) {
		utils.showMessage(this, R.string.list_update_succeeded);
		int currentList = romListManager.getCurrentList();
		// Reloads only if the downloaded file belongs to the list on screen; e.g. when the top
		// file finishes while the all list is shown, the current view is left unchanged.
		if ((currentList == RomListManager.LIST_ALL && emulator
				.equals(currentUpdatingList))
				|| (currentList == RomListManager.LIST_TOP && (emulator
						+ RomListManager.TOP_LIST_FILE_SUFFIX)
						.equals(currentUpdatingList))) {
			refreshList(true);
		}
		// Clearing both fields lets updateRomList start a new update.
		updateManager = null;
		currentUpdatingList = null;
	}

	@Override
	public void onUpdateFailed() {
		updateManager = null;
		currentUpdatingList = null;
		utils.showMessage(this, R.string.list_update_failed);
	}
}
