/*
 * Shows the details of one ROM for one emulator, taken from the launching intent's extras or, for
 * the GBA BIOS action, from fixed values. onCreate reads the ROM and wires the buttons to search,
 * copy the filename, share and toggle the favourite. onPostCreate then refreshes the favourite
 * button, records the ROM as recent, starts a background task that downloads and scales
 * screenshots, and may show the rate-app dialog. On back, the accumulated result flags are
 * returned to the caller.
 */
package com.quaviro.game_list;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quaviro.ads.AdAgent;

import java.io.File;

public class RomDetailsActivity extends Activity {
	private static boolean DEBUG = false;
	private static final String LOG_TAG = RomDetailsActivity.class.getSimpleName();
	
	private static final String ACTION_GBA_BIOS = "com.quaviro.rom_gripper.action.GBA_BIOS";
	
	public static final String KEY_EMULATOR = "emulator";
	public static final String KEY_ROM = "rom";
	
	/**
	 * Bit flags combined into result with |, so a caller can receive 0x03 when both lists changed.
	 */
	public static final int RESULT_FAVOURITE_LIST_CHANGED = 0x01;
	public static final int RESULT_RECENT_LIST_CHANGED = 0x02;

	/**
	 * Target width in density-independent units, multiplied by the display density when a
	 * screenshot is scaled.
	 */
	private static final int SCREENSHOT_WIDTH = 260;
	
	private static final int DIALOG_ASK_RATE_APP = 0;
	
	private ImageView[] screenshotImages;
	private Bitmap[] screenshotBitmaps;
	private String emulator, rom, filename;

	/**
	 * Starts with the recent flag set because onPostCreate always adds this ROM to the recent
	 * list; favourite changes OR in the other flag.
	 */
	private int result = RESULT_RECENT_LIST_CHANGED;

	private Utils utils;
	private SearchManager searchManager;
	private ShareManager shareManager;
	private AdAgent adAgent;
	private Button searchButton;
	private Button searchImageButton;
	private Button copyFilenameButton;
	private Button loveGameButton;
	private Button favouriteButton;
	private FavouriteManager favouriteManager;
	private ScreenshotDownloadTask screenshotDownloader;
	private RateAppManager rateAppManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, or the platform throws.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		setContentView(R.layout.rom_details);

		Intent intent = getIntent();
		
		// Called by ACTION_GBA_BIOS
		if (ACTION_GBA_BIOS.equals(intent.getAction())) {
			emulator = Utils.GBA;
			rom = Utils.GBA_BIOS;
		} else {
			emulator = intent.getStringExtra(KEY_EMULATOR);
			rom = intent.getStringExtra(KEY_ROM);
		}
		
		utils = Utils.getInstance();
		filename = utils.getRomFilename(emulator, rom);
		
		shareManager = new ShareManager(this);
		rateAppManager = new RateAppManager(this);
		searchManager = new SearchManager(this);

		initViews();
		
		// Created after initViews, whose click listeners only use it later. It must exist before
		// onPostCreate refreshes the favourite button.
		favouriteManager = new FavouriteManager(this, emulator);
	}

	private void initViews() {
		setTitle(rom);
		
		TextView text = (TextView)findViewById(R.id.home_page);
		text.setMovementMethod(LinkMovementMethod.getInstance());
		
		searchButton = (Button)findViewById(R.id.google_it);
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search(false);
			}
		});
		
		searchImageButton = (Button)findViewById(R.id.search_image);
		searchImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				search(true);
			}
		});
		
		copyFilenameButton = (Button)findViewById(R.id.copy_filename);
		copyFilenameButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				copy(filename);
			}
		});
		
		text = (TextView)findViewById(R.id.filename);
		text.setText(getString(R.string.filename) + " " + filename);
		
		loveGameButton = (Button)findViewById(R.id.love_game);
		loveGameButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Adds the ROM to favourites before opening the share chooser, so sharing a game
				// also marks it as a favourite.
				addToFavourite();
				loveGame();
			}
		});
		
		favouriteButton = (Button)findViewById(R.id.favourite);
		favouriteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleFavourite();
			}
		});
		
		// Two image views with a bitmap array of the same length; decodeScreenshotBitmap and
		// setImage index into both.
		screenshotImages = new ImageView[2];
		screenshotImages[0] = (ImageView)findViewById(R.id.screenshot1);
		screenshotImages[1] = (ImageView)findViewById(R.id.screenshot2);
		screenshotBitmaps = new Bitmap[screenshotImages.length];
		
		initAds();
	}
	
	private void loadScreenshots() {
		// Starts at most one task at a time. The field is cleared again when the task finishes or
		// the activity is destroyed.
		if (screenshotDownloader == null) {
			screenshotDownloader = new ScreenshotDownloadTask();
			screenshotDownloader.execute();
		}
	}
	
	private void initAds() {
		RelativeLayout adsWrapper = (RelativeLayout)findViewById(R.id.ads_frame);
		adAgent = new AdAgent(this, adsWrapper, AdAgent.BANNER);
		adAgent.requestAd();
	}
	
	private void enableLoveGameButton() {
		loveGameButton.setEnabled(true);
	}

	private void search(boolean searchForImage) {
		searchManager.search(emulator, rom, searchForImage);
	}

	private void copy(String s) {
		ClipboardManager clipMan = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		clipMan.setText(s);
		utils.showMessage(this, "\"" + s + "\" " + getString(R.string.is_copied));
	}
	
	private void loveGame() {
		shareManager.startShareLoveGameChooser(this, emulator, rom);
	}
	
	private void checkRateApp() {
		// Check rate app
		if (rateAppManager.toAskRateApp()) {
			showDialog(DIALOG_ASK_RATE_APP);
		}
	}
	
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);

		refreshFavouriteButton();
		favouriteManager.addRecent(rom);

		loadScreenshots();
		checkRateApp();
	}
	
	@Override
    protected void onResume() {
        super.onResume();
        if (adAgent != null) {
        	adAgent.resume();
        }
    }

    @Override
    protected void onPause() {
        if (adAgent != null) {
        	adAgent.pause();
        }
        super.onPause();
    }
	
	@Override
	protected void onDestroy() {
		// Sets the task's quit flag and clears the field before recycling. A task finishing later
		// then sees null in onPostExecute and recycles what it decoded instead of showing it.
		if (screenshotDownloader != null) {
			screenshotDownloader.quit();
			screenshotDownloader = null;
		}
		recycleBitmaps();
		if (adAgent != null) {
			adAgent.destroy();
		}
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// The result must be set before finish for the caller to receive the flags.
		setResult(result);
		finish();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds the rate dialog for every id; only DIALOG_ASK_RATE_APP is passed to showDialog in
		// this class.
		return new AlertDialog.Builder(this)
			.setTitle(R.string.ask_rate_app)
			.setMessage(R.string.rate_if_like)
			.setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// The prompt is disabled before leaving for the market, so it does not come
					// back even if no market app opens.
					rateAppManager.disableAskRateApp();

					// Go to market
					rateAppManager.rateInMarket(RomDetailsActivity.this);
				}
			})
			.setNegativeButton(R.string.rate_later, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					rateAppManager.askRateAppLater();
				}
			})
			.create();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return true;
	}
	
	/***
	 * Load and rescale screenshot image
	 */
	private boolean decodeScreenshotBitmap(String filename, int index) {
		// Runs on the worker thread, called from doInBackground. It first empties the slot, so a
		// failed decode leaves null there and returns false.
		boolean success = false;
		
		if (screenshotBitmaps[index] != null) {
			if (screenshotBitmaps[index].isRecycled()) {
				screenshotBitmaps[index].recycle();
			}
			screenshotBitmaps[index] = null;
		}
		
		if (filename != null) {
			File file = new File(filename);

			if (file.exists()) {
				DisplayMetrics dm = new DisplayMetrics();
				getWindowManager().getDefaultDisplay().getMetrics(dm);
				
				try {
					Bitmap src = BitmapFactory.decodeFile(filename);
					// The width is capped at SCREENSHOT_WIDTH and at the source width, and the
					// height keeps the aspect ratio through integer division before density is
					// applied. Example: a 480x320 source at density 1.5 gives 260*1.5 = 390 wide
					// and 320*260/480 = 173, times 1.5 = 259 high.
					int w = SCREENSHOT_WIDTH;
					if (src.getWidth() < w) { // Limit width max to original width
						w = src.getWidth();
					}
					if (w <= 0) {
						w = SCREENSHOT_WIDTH;
					}
					screenshotBitmaps[index] = Bitmap.createScaledBitmap(
							src, (int)(w * dm.density), (int)(src.getHeight() * w / src.getWidth() * dm.density), false);
					success = true;
				} catch (Exception e) {
				}
			}
		}
		
		return success;
	}
	
	/**
	 * Called on the UI thread from onPostExecute. A slot left null keeps whatever the view already
	 * shows.
	 */
	private void setImage(int index) {
		if (screenshotBitmaps[index] != null) {
			screenshotImages[index].setImageBitmap(screenshotBitmaps[index]);
		}
	}
	
	private void recycleBitmaps() {
		for (Bitmap bitmap : screenshotBitmaps) {
			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
		}
	}
	
	/**
	 * Only adds and never removes, unlike toggleFavourite, but still flags the favourite list as
	 * changed.
	 */
	private void addToFavourite() {
		favouriteManager.addFavourite(rom);
		refreshFavouriteButton();
		result |= RESULT_FAVOURITE_LIST_CHANGED;
	}
	
	private void refreshFavouriteButton() {
		if (favouriteManager.isFavourite(rom)) {
			favouriteButton.setCompoundDrawablesWithIntrinsicBounds(
					0, 0, R.drawable.star_on, 0);
			favouriteButton.setText(R.string.remove_from_favourite);
		} else {
			favouriteButton.setCompoundDrawablesWithIntrinsicBounds(
					0, 0, R.drawable.star_off, 0);
			favouriteButton.setText(R.string.add_to_favourite);
		}
	}
	
	private void toggleFavourite() {
		if (favouriteManager.isFavourite(rom)) {
			favouriteManager.removeFavourite(rom);
		} else {
			favouriteManager.addFavourite(rom);
		}
		result |= RESULT_FAVOURITE_LIST_CHANGED;

		refreshFavouriteButton();
	}
	
	/**
	 * Downloads each screenshot to its local cache file and decodes it on the worker thread, then
	 * shows the results on the UI thread and checks whether the love game button may be enabled.
	 * It serves as the FileCopier client, and its toQuit reports the quit flag.
	 */
	private class ScreenshotDownloadTask extends AsyncTask<Void, Void, Void>
	implements FileCopier.FileCopyClient {
		private String[] locals = new String[Utils.SCREENSHOTS_NUM];
		/**
		 * volatile because onDestroy sets it on the UI thread while doInBackground reads it on the
		 * worker thread.
		 */
		private volatile boolean quit = false;
		
		public ScreenshotDownloadTask() {
		}
		
		public void quit() {
			quit = true;
		}
		
		@Override
		public boolean toQuit() {
			return quit;
		}
		
		@Override
		protected void onPreExecute() {
			try {
				// Runs on the UI thread before the background work. Any failure while preparing
				// the cache paths sets quit, so doInBackground stops at its first check.
				utils.emptyScreenshotCacheIfNecessary();
				
				locals[0] = utils.getScreenshotAbsoluteFilename(emulator, rom, 0);
				locals[1] = utils.getScreenshotAbsoluteFilename(emulator, rom, 1);
				quit = false;
			} catch (Exception e) {
				quit = true;
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			for (int i = 0; i < Utils.SCREENSHOTS_NUM; i++) {
				if (toQuit()) {
					if (DEBUG) Log.d(LOG_TAG, "Screenshots download quited");
					break;
				}
				
				// Decoding happens only after a successful download into the same local file.
				if (download(i, locals[i])) {
					decodeScreenshotBitmap(locals[i], i);
				}
			}
			
			return null;
		}
		
		private boolean download(int index, String localAbsoluteFilename) {
			boolean success = false;
			
			// A null path, as left when onPreExecute failed, skips the download and reports
			// failure.
			if (localAbsoluteFilename != null) {
				String url = utils.getScreenshotUrl(emulator, rom, index);

				FileCopier fileCopier = new FileCopier(this);
				success = fileCopier.download(url, localAbsoluteFilename, false);
			}
			
			return success;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// onDestroy cleared the field: release what was decoded after it and show nothing.
			if (screenshotDownloader == null) {
				recycleBitmaps();
				return;
			}
			for (int i = 0; i < Utils.SCREENSHOTS_NUM; i++) {
				setImage(i);
			}
			
			// Enable loveGameButton after both screenshots are downloaded
			if (shareManager.isLoveGameSharable(RomDetailsActivity.this, emulator, rom)) {
				enableLoveGameButton();
			}
			
			// Clearing the field marks this task finished and lets loadScreenshots start a new
			// one.
			screenshotDownloader = null;
		}
	}
	
}
