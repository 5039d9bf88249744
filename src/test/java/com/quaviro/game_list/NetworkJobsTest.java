/*
 * Runs the app's network jobs against local web hosts from AppHarness. A file is served by writing
 * it under host plus path in the host root. Background results are awaited with waitUntil, which
 * idles the main looper between polls. The jobs covered are list downloads from the menu and on
 * every tenth opening, screenshot downloads into the cache, the update check on every fifth start,
 * deferred image loading, FileCopier's keep, force and part-file rules, and screenshot URL
 * quoting. Many assertions read the app's internal files directory to see what was stored.
 */
package com.quaviro.game_list;

import static com.quaviro.game_list.AppHarness.field;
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
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.appbrain.image.DeferredBitmapDrawable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NetworkJobsTest {

    /**
     * The list for emulator X is served at LIST_PATH + X on LIST_HOST; the top list adds "_top",
     * for example "snes_top".
     */
    private static final String LIST_HOST = "gamelists.example";
    private static final String LIST_PATH = "/lists/gamelist/";

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * webHosts starts the server and sets the proxy only on its first call in the JVM, so calling
     * it here covers this class even when it runs alone.
     */
    @Before
    public void startWebHosts() throws Exception {
        AppHarness.webHosts();
    }

    /**
     * Reads a file from the app's files directory, decoded with the platform's default charset.
     */
    private String internalFile(String name) throws Exception {
        return new String(Files.readAllBytes(new File(context.getFilesDir(), name).toPath()));
    }

    @Test
    public void menuUpdateDownloadsTheListOnScreen() throws Exception {
        serve(LIST_HOST, LIST_PATH + "nes", "Kirby's Adventure\nBattletoads\n".getBytes());
        final RomListActivity activity = openRomList("nes");
        // Menu item 5 is the update. After two selections in a row, list_is_updating is still the
        // latest toast.
        activity.onOptionsItemSelected(new RoboMenuItem(5));
        activity.onOptionsItemSelected(new RoboMenuItem(5));
        assertEquals(context.getString(R.string.list_is_updating), ShadowToast.getTextOfLatestToast());
        waitUntil(() -> context.getString(R.string.list_update_succeeded).equals(ShadowToast.getTextOfLatestToast()));
        // Three rows: the search row at position 0 plus the two served names, so the first served
        // name sits at position 1.
        assertEquals(3, activity.getListView().getCount());
        assertEquals("Kirby's Adventure", activity.getListView().getItemAtPosition(1));

        // Item 2 switches to the top list. Nothing is served at "nes_top", so the update that
        // follows ends with list_update_failed.
        activity.onOptionsItemSelected(new RoboMenuItem(2));
        activity.onOptionsItemSelected(new RoboMenuItem(5));
        waitUntil(() -> context.getString(R.string.list_update_failed).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void everyTenthOpeningDownloadsTheAllAndTopLists() throws Exception {
        serve(LIST_HOST, LIST_PATH + "snes", "EarthBound\n".getBytes());
        serve(LIST_HOST, LIST_PATH + "snes_top", "F-Zero\n".getBytes());
        // Nine openings, each set up and then destroyed. None of them may fetch the lists, which
        // the absence of snes_top shows below.
        for (int i = 0; i < 9; i++) {
            Robolectric.buildActivity(RomListActivity.class, new Intent().putExtra("romtype", "snes"))
                    .setup().destroy();
        }
        // The sleep and idle give any background download that did start time to write, so the
        // absence check is meaningful.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new File(context.getFilesDir(), "snes_top").exists());

        // The tenth opening starts the download of both the all list and the top list.
        openRomList("snes");
        waitUntil(() -> new File(context.getFilesDir(), "snes_top").exists());
        // The "snes" file can already exist, copied from the shipped list, so existence is not
        // enough; the wait is for the served size, 11 bytes for "EarthBound\n".
        waitUntil(() -> new File(context.getFilesDir(), "snes").length() == "EarthBound\n".length());
        assertEquals("F-Zero\n", internalFile("snes_top"));
        assertEquals("EarthBound\n", internalFile("snes"));
    }

    @Test
    public void detailsPageDownloadsBothScreenshotsIntoAnEmptiedCache() throws Exception {
        Utils utils = Utils.getInstance();
        String rom = "Bonk's Adventure";
        // The cache directory is the parent of the path for screenshot index 0.
        File cache = new File(utils.getScreenshotAbsoluteFilename("pce", rom, 0)).getParentFile();
        cache.mkdirs();
        // Eleven old files are planted; at the end only the two new screenshots remain, which
        // shows the cache was emptied first.
        for (int i = 0; i < 11; i++) {
            new File(cache, "old" + i + ".jpg").createNewFile();
        }
        String folder = "/TurboGrafx-16/TG16-PCE/Screenshots/B/";
        serve("www.emuparadise.me", folder + rom + ".png", image(520, 390, "png"));
        // With the 520x390 first shot and this 100x80 second one, the view shows the first at
        // 260x195 (halved), while the second keeps its 100 width.
        serve("www.emuparadise.me", folder + rom + "_1.png", image(100, 80, "png"));

        RomDetailsActivity activity = Robolectric.buildActivity(RomDetailsActivity.class,
                new Intent().putExtra("emulator", "pce").putExtra("rom", rom)).setup().get();
        final ImageView first = activity.findViewById(R.id.screenshot1);
        final ImageView second = activity.findViewById(R.id.screenshot2);
        waitUntil(() -> first.getDrawable() != null && second.getDrawable() != null);

        assertEquals(260, ((BitmapDrawable) first.getDrawable()).getBitmap().getWidth());
        assertEquals(195, ((BitmapDrawable) first.getDrawable()).getBitmap().getHeight());
        assertEquals(100, ((BitmapDrawable) second.getDrawable()).getBitmap().getWidth());
        String[] cached = cache.list();
        Arrays.sort(cached);
        assertEquals(List.of(rom + ".png", rom + "_1.png"), Arrays.asList(cached));
    }

    private static void startTheAppFiveTimesAndWaitForTheCheck() throws Exception {
        EmulatorListActivity activity = null;
        // Five setups of the emulator list; only the last activity is kept, because the fifth
        // start is the one that runs the check.
        for (int i = 0; i < 5; i++) {
            activity = Robolectric.setupActivity(EmulatorListActivity.class);
        }
        // Reads the private upgradeManager.upgradeChecker thread by reflection. Joining it waits
        // for the check to end, and the idle then runs whatever it posted to the main thread.
        Thread checker = (Thread) field(field(activity, "upgradeManager"), "upgradeChecker");
        checker.join();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void everyFifthStartOffersANewerVersion() throws Exception {
        String path = "/en/gamelist_version.xml";
        // Version 2.0 with two change entries. The dialog message lists each change followed by a
        // newline.
        serve("updates.example", path, ("<gamelist><version>2.0</version><change>Faster lists</change>"
                + "<change>More emulators</change><url>http://updates.example/gamelist.apk</url></gamelist>").getBytes());
        startTheAppFiveTimesAndWaitForTheCheck();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Game List 2.0 is available", shadowOf(dialog).getTitle().toString());
        assertEquals("Faster lists\nMore emulators\n", shadowOf(dialog).getMessage().toString());
        // The positive button opens the served url. That start is recorded on the application's
        // shadow, not an activity's.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://updates.example/gamelist.apk",
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        // Resetting the dialogs makes a later null mean that no new dialog was shown.
        ShadowAlertDialog.reset();
        // Version 1.0 is not offered, so no dialog appears.
        serve("updates.example", path, ("<gamelist><version>1.0</version><change>Nothing new</change>"
                + "<url>http://updates.example/gamelist.apk</url></gamelist>").getBytes());
        startTheAppFiveTimesAndWaitForTheCheck();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // With a disabled element, version 3.0 brings no dialog, yet the file is still saved as
        // "version" in internal storage.
        serve("updates.example", path, ("<gamelist><disabled/><version>3.0</version><change>Withdrawn</change>"
                + "<url>http://updates.example/gamelist.apk</url></gamelist>").getBytes());
        startTheAppFiveTimesAndWaitForTheCheck();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(internalFile("version").contains("Withdrawn"));
    }

    @Test
    public void deferredBitmapDrawableIsTransparentUntilItsImageLoads() throws Exception {
        serve("images.example", "/banner.png", image(48, 32, "png"));
        final DeferredBitmapDrawable drawable = new DeferredBitmapDrawable(context, "http://images.example/banner.png");
        // Before the load ends, the current drawable is a ColorDrawable of color 0, which is
        // transparent.
        assertEquals(0, ((ColorDrawable) drawable.getCurrent()).getColor());
        waitUntil(() -> drawable.getCurrent() instanceof BitmapDrawable);
        assertEquals(48, ((BitmapDrawable) drawable.getCurrent()).getBitmap().getWidth());
    }

    @Test
    public void downloadKeepsAnExistingFileUnlessForcedAndWritesThroughAPartFile() throws Exception {
        serve(LIST_HOST, "/file.txt", "served".getBytes());
        String url = "http://" + LIST_HOST + "/file.txt";
        File target = new File(context.getFilesDir(), "file.txt");
        Files.write(target.toPath(), "kept".getBytes());

        // Not forced: the existing "kept" file stays and the call still returns true. Forced: it
        // is replaced and no .part file is left behind.
        assertTrue(new FileCopier().download(url, target.getPath(), false));
        assertEquals("kept", internalFile("file.txt"));
        assertTrue(new FileCopier().download(url, target.getPath(), true));
        assertEquals("served", internalFile("file.txt"));
        assertFalse(new File(target.getPath() + ".part").exists());

        File quitting = new File(context.getFilesDir(), "quit.txt");
        // The supplier returning true makes the copier quit. The download returns false, the
        // target is never created, and the .part file stays.
        assertFalse(new FileCopier(() -> true).download(url, quitting.getPath(), true));
        assertFalse(quitting.exists());
        assertTrue(new File(quitting.getPath() + ".part").exists());
    }

    @Test
    public void screenshotUrlQuotesWhatAUrlCannotHold() {
        Utils utils = Utils.getInstance();
        // "Game (USA) (Rev 1)" at index 1 becomes "Game (2).jpg": the bracketed parts are dropped,
        // " (2)" is added for the second shot, and spaces become %20.
        assertEquals("http://www.coolrom.com/screenshots/genesis/Game%20(2).jpg",
                utils.getScreenshotUrl("genesis", "Game (USA) (Rev 1)", 1));
        // The é is sent as its UTF-8 bytes, %C3%A9.
        assertEquals("http://www.coolrom.com/screenshots/snes/Pok%C3%A9mon.jpg", utils.getScreenshotUrl("snes", "Pokémon", 0));
        // For pce the folder is chosen by the first character. A leading digit goes under "123",
        // where "Bonk's Adventure" went under "B".
        assertEquals("http://www.emuparadise.me/TurboGrafx-16/TG16-PCE/Screenshots/123/1943%20Kai.png",
                utils.getScreenshotUrl("pce", "1943 Kai", 0));
    }
}
