/*
 * Drives RomDetailsActivity and the helpers it uses. It checks how the page is opened from a ROM
 * list row and the result code it returns, the web and image search intents in each locale,
 * copying the filename, toggling the favourite, and the love-game share through
 * LoveGamePackageChooserActivity. It also checks that screenshots arriving after destroy are not
 * shown, the rating prompt on every twentieth page, the GBA BIOS action and sharing a ROM file.
 * Stored lists are read through a fresh RomListManager, so assertions see what was saved rather
 * than what is on screen.
 */
package com.quaviro.game_list;

import static com.quaviro.game_list.AppHarness.image;
import static com.quaviro.game_list.AppHarness.openRomList;
import static com.quaviro.game_list.AppHarness.serve;
import static com.quaviro.game_list.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class RomDetailsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void startWebHosts() throws Exception {
        AppHarness.webHosts();
    }

    /**
     * Builds the page from emulator and rom extras; setup() takes it through create, start and
     * resume.
     */
    private static RomDetailsActivity open(String emulator, String rom) {
        return Robolectric.buildActivity(RomDetailsActivity.class,
                new Intent().putExtra("emulator", emulator).putExtra("rom", rom)).setup().get();
    }

    /**
     * A new RomListManager reads the stored lists again; switchList picks which one
     * getCurrentRomList returns.
     */
    private List<String> list(String emulator, int which) {
        RomListManager lists = new RomListManager(context, emulator);
        lists.switchList(which);
        return lists.getCurrentRomList(true);
    }

    /**
     * Clicks the button and pops the intent the activity started in response.
     */
    private static Intent tap(RomDetailsActivity activity, int button) {
        activity.findViewById(button).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void detailsOfARomRowJoinTheRecentListAndReportTheChangedLists() {
        RomListActivity romList = openRomList("genesis");
        // Position 1 is the first ROM, because position 0 is the search row.
        romList.getListView().performItemClick(null, 1, 1);
        RomDetailsActivity activity = Robolectric.buildActivity(RomDetailsActivity.class,
                shadowOf(romList).getNextStartedActivity()).setup().get();
        assertEquals("Sonic the Hedgehog", activity.getTitle().toString());
        assertEquals("Filename: Sonic_the_Hedgehog",
                ((TextView) activity.findViewById(R.id.filename)).getText().toString());
        // Slashes and spaces both become underscores: "A/B C" gives "A_B_C".
        assertEquals("A_B_C", Utils.getInstance().getRomFilename("genesis", "A/B C"));
        assertEquals("Sonic the Hedgehog", list("genesis", RomListManager.LIST_RECENT).get(0));
        activity.onBackPressed();
        // Only viewing gives result code 2; also tapping the favourite button gives 3. The opened
        // ROM moves to the front of the recent list either way.
        assertEquals(2, shadowOf(activity).getResultCode());

        activity = open("genesis", "Shining Force");
        activity.findViewById(R.id.favourite).performClick();
        activity.onBackPressed();
        assertEquals(3, shadowOf(activity).getResultCode());
        assertEquals("Shining Force", list("genesis", RomListManager.LIST_RECENT).get(0));
    }

    @Test
    public void searchButtonsSearchTheWebAndImagesWithGoogleOrBaidu() {
        RomDetailsActivity activity = open("cps1", "Ghouls'n Ghosts");
        Intent search = tap(activity, R.id.google_it);
        assertEquals(Intent.ACTION_WEB_SEARCH, search.getAction());
        // The apostrophe is dropped from the query, and the suffix depends on the emulator: cps1
        // and pce get different ones.
        assertEquals("cps1 Ghoulsn Ghosts cool rom", search.getStringExtra(android.app.SearchManager.QUERY));
        // The image search is a URL with '+' between words; unlike the web query, it carries no
        // suffix.
        assertEquals("http://www.google.com/search?q=cps1+Ghoulsn+Ghosts&site=imghp&tbm=isch",
                tap(activity, R.id.search_image).getDataString());
        assertEquals("pce Bonks Adventure emuparadise rom", tap(open("pce", "Bonk's Adventure"), R.id.google_it)
                .getStringExtra(android.app.SearchManager.QUERY));

        // The default locale is switched so the other search host is used; finally restores it so
        // later tests in the same JVM are unaffected.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.CHINA);
        try {
            // In this locale the web search becomes a view URL, and the suffix goes into the
            // query.
            assertEquals("http://www.baidu.com/s?wd=cps1+Ghoulsn+Ghosts+cool+rom",
                    tap(activity, R.id.google_it).getDataString());
            assertEquals("http://image.baidu.com/i?word=cps1+Ghoulsn+Ghosts", tap(activity, R.id.search_image).getDataString());
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void copyFilenamePutsItOnTheClipboard() {
        RomDetailsActivity activity = open("nes", "Mega Man 2");
        activity.findViewById(R.id.copy_filename).performClick();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The clipboard gets the same underscored name as the filename row, and the toast quotes
        // it.
        assertEquals("Mega_Man_2", clipboard.getText().toString());
        assertEquals("\"Mega_Man_2\" is copied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void favouriteButtonTogglesTheStarAndTheFavouritesList() {
        RomDetailsActivity activity = open("n64", "Super Mario 64");
        Button favourite = activity.findViewById(R.id.favourite);
        // The first click turns the favourite on and the second turns it off. Each time the label,
        // the star in the right-hand compound slot (index 2) and the stored favourites list must
        // agree.
        for (boolean on : new boolean[] {true, false}) {
            favourite.performClick();
            assertEquals(context.getString(on ? R.string.remove_from_favourite : R.string.add_to_favourite),
                    favourite.getText().toString());
            assertEquals(on ? R.drawable.star_on : R.drawable.star_off,
                    shadowOf(favourite.getCompoundDrawables()[2]).getCreatedFromResId());
            assertEquals(on, list("n64", RomListManager.LIST_FAVOURITE).contains("Super Mario 64"));
        }
    }

    @Test
    public void lovingAGameSendsThePostToTheChosenApp() throws Exception {
        String rom = "Streets of Rage 2";
        String folder = "/screenshots/genesis/";
        serve("www.coolrom.com", folder + rom + ".jpg", image(64, 48, "jpg"));
        // The second screenshot is served under the " (2)" name that getScreenshotUrl gives index
        // 1.
        serve("www.coolrom.com", folder + rom + " (2).jpg", image(64, 48, "jpg"));
        RomDetailsActivity activity = open("genesis", rom);
        final ImageView screenshot = activity.findViewById(R.id.screenshot2);
        waitUntil(() -> screenshot.getDrawable() != null);
        assertFalse(activity.findViewById(R.id.love_game).isEnabled());

        ComponentName twitter = new ComponentName("com.twitter.android", "com.twitter.android.PostActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND_MULTIPLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        // Registers one activity with a matching filter; the page must be opened again for the
        // button to become enabled.
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(twitter);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(twitter, filter);
        activity = open("genesis", rom);
        final Button love = activity.findViewById(R.id.love_game);
        waitUntil(love::isEnabled);

        // Tapping love also adds the ROM to favourites, which shows in the favourite button's
        // label.
        Intent chooserIntent = tap(activity, R.id.love_game);
        assertEquals(context.getString(R.string.remove_from_favourite),
                ((Button) activity.findViewById(R.id.favourite)).getText().toString());
        LoveGamePackageChooserActivity chooser = Robolectric.buildActivity(LoveGamePackageChooserActivity.class,
                chooserIntent).setup().get();
        ListView apps = chooser.getListView();
        // Two entries: the prompt row at position 0 and the one registered app at position 1.
        assertEquals(2, apps.getCount());
        assertEquals(context.getString(R.string.love_game_prompt),
                ((TextView) apps.getAdapter().getView(0, null, apps)).getText().toString());
        assertEquals("com.twitter.android", ((ResolveInfo) apps.getItemAtPosition(1)).activityInfo.packageName);

        // Tapping the app row starts a post limited to that package, with both screenshots as
        // stream URIs, and finishes the chooser.
        apps.performItemClick(null, 1, 1);
        Intent post = shadowOf(chooser).getNextStartedActivity();
        assertEquals("com.twitter.android", post.getPackage());
        assertEquals("I love Streets of Rage 2 on Sega Genesis", post.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("I am playing Streets of Rage 2 on Sega Genesis, a great game.<br/>Get it with \"Game List\".<br/>"
                + "https://play.google.com/store/apps/details?id=com.quaviro.game_list",
                post.getStringExtra(Intent.EXTRA_HTML_TEXT));
        ArrayList<Uri> screenshots = post.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, screenshots.size());
        assertTrue(chooser.isFinishing());

        // The name goes in literally: "$1" and the backslash are not read as replacement syntax.
        new ShareManager(activity).shareLoveGame(activity, "genesis", "Rock $1 \\ Roll", "com.twitter.android");
        assertEquals("I love Rock $1 \\ Roll on Sega Genesis",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void screenshotsReadyAfterTheDetailsPageClosedAreNotShown() throws Exception {
        String rom = "Gunstar Heroes";
        serve("www.coolrom.com", "/screenshots/genesis/" + rom + ".jpg", image(64, 48, "jpg"));
        serve("www.coolrom.com", "/screenshots/genesis/" + rom + " (2).jpg", image(64, 48, "jpg"));
        List<Runnable> background = new ArrayList<>();
        // Background AsyncTask work is only collected, not run, so the test chooses when it runs.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        ActivityController<RomDetailsActivity> controller = Robolectric.buildActivity(RomDetailsActivity.class,
                new Intent().putExtra("emulator", "genesis").putExtra("rom", rom)).setup();
        // The first queued task runs on the test thread and the activity is destroyed before the
        // main looper is idled. Its result therefore arrives after destroy and must leave the view
        // without a drawable.
        background.get(0).run();
        controller.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(((ImageView) controller.get().findViewById(R.id.screenshot2)).getDrawable());
    }

    @Test
    public void everyTwentiethDetailsPageAsksForARating() {
        // Nineteen openings bring no dialog; the twentieth asks for a rating, and the positive
        // button opens the market details page.
        for (int i = 1; i < 20; i++) {
            open("gba", "Golden Sun");
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        RomDetailsActivity activity = open("gba", "Golden Sun");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.ask_rate_app), shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("market://details?id=com.quaviro.game_list", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void rateNowStopsTheAskingAndLaterDoublesTheCount() {
        RateAppManager rateApp = new RateAppManager(context);
        // Calls 1 to 19 return false and call 20 returns true. After askRateAppLater the gap
        // doubles to 40, and after disableAskRateApp 100 more calls are all false.
        for (int i = 1; i < 20; i++) {
            assertFalse(rateApp.toAskRateApp());
        }
        assertTrue(rateApp.toAskRateApp());
        rateApp.askRateAppLater();
        for (int i = 1; i < 40; i++) {
            assertFalse(rateApp.toAskRateApp());
        }
        assertTrue(rateApp.toAskRateApp());
        rateApp.disableAskRateApp();
        for (int i = 0; i < 100; i++) {
            assertFalse(rateApp.toAskRateApp());
        }
    }

    @Test
    public void gbaBiosActionOpensTheBiosDetails() {
        Intent intent = new Intent("com.quaviro.rom_gripper.action.GBA_BIOS");
        // The custom action is resolved through the manifest, and its target class is set
        // explicitly before the activity is built.
        ResolveInfo target = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        intent.setClassName(target.activityInfo.packageName, target.activityInfo.name);
        RomDetailsActivity activity = Robolectric.buildActivity(RomDetailsActivity.class, intent).setup().get();
        assertEquals("GBA BIOS", activity.getTitle().toString());
        // The BIOS page is titled "GBA BIOS" and goes to the front of the gba recent list.
        assertEquals("GBA BIOS", list("gba", RomListManager.LIST_RECENT).get(0));
    }

    @Test
    public void shareRomFileOffersAChooserToSendTheZip() {
        RomDetailsActivity activity = open("nes", "Contra");
        new ShareManager(activity).shareRomFile(activity, "/sdcard/roms", "Contra.zip");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(context.getString(R.string.share_rom_using), chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/zip", send.getType());
        assertEquals(Uri.parse("file:///sdcard/roms/Contra.zip"), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
