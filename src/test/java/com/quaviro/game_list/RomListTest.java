/*
 * Checks RomListActivity and the list storage behind it. It covers the title and search row,
 * falling back to the emulator list for a missing or unknown romtype, the market search, the
 * filter panel, menu switching between all, top, favourite and recent lists, and reloading after
 * the details page returns. RomListManager's rules are checked directly: the stored choice per
 * emulator, reading internal files before shipped assets, trimming, and FavouriteManager's
 * duplicate and fifty-entry recent rules.
 */
package com.quaviro.game_list;

import static com.quaviro.game_list.AppHarness.openRomList;
import static com.quaviro.game_list.AppHarness.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RomListTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Starts at 1 to skip the search row, which is always at position 0.
     */
    private static List<String> roms(RomListActivity activity) {
        ListView list = activity.getListView();
        List<String> roms = new ArrayList<String>();
        for (int i = 1; i < list.getCount(); i++) {
            roms.add((String) list.getItemAtPosition(i));
        }
        return roms;
    }

    /**
     * Menu ids as used here: 0 opens the filter, 2 shows top, 3 favourites, 4 recent and 5
     * updates; 1 is hidden while the all list shows and visible once top is chosen.
     */
    private static void select(RomListActivity activity, int menuId) {
        activity.onOptionsItemSelected(new RoboMenuItem(menuId));
    }

    @Test
    public void opensTheEmulatorsShippedListUnderTheSearchRow() {
        RomListActivity activity = openRomList("genesis");
        // The title is the emulator's display name followed by the current list in brackets.
        assertEquals("Sega Genesis (All games)", activity.getTitle().toString());
        TextView searchRow = (TextView) activity.getListView().getAdapter().getView(0, null, activity.getListView());
        assertEquals(activity.getString(R.string.search_emulator), searchRow.getText().toString());
        assertEquals(List.of("Sonic the Hedgehog", "Sonic the Hedgehog 2", "Streets of Rage 2", "Gunstar Heroes",
                "Phantasy Star IV", "Shining Force", "Ecco the Dolphin"), roms(activity));
    }

    @Test
    public void missingOrUnknownEmulatorGoesBackToTheEmulatorList() {
        // Covers both a missing extra and an unknown romtype. Only create() runs, and that is
        // enough for the toast, the restart of the emulator list and finish.
        for (Intent intent : new Intent[] {new Intent(), new Intent().putExtra("romtype", "vectrex")}) {
            RomListActivity activity = Robolectric.buildActivity(RomListActivity.class, intent).create().get();
            assertEquals(context.getString(R.string.invalid_rom_type), ShadowToast.getTextOfLatestToast());
            assertEquals(EmulatorListActivity.class.getName(),
                    shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void searchRowLooksForTheEmulatorAppInTheMarket() {
        RomListActivity activity = openRomList("genesis");
        activity.getListView().performItemClick(null, 0, 0);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The query is the display name plus "emulator", with '+' for spaces.
        assertEquals("market://search?q=Sega+Genesis+emulator&c=apps", started.getDataString());
    }

    @Test
    public void filterPanelFiltersTheRowsAndClearsOnClose() throws Exception {
        final RomListActivity activity = openRomList("genesis");
        View panel = activity.findViewById(R.id.filter_panel);
        assertEquals(View.GONE, panel.getVisibility());

        select(activity, 0);
        assertEquals(View.VISIBLE, panel.getVisibility());
        ((EditText) activity.findViewById(R.id.filter)).setText("sonic");
        // "sonic" matches "Sonic…", so matching ignores case; filtering is asynchronous, hence the
        // wait.
        waitUntil(() -> roms(activity).equals(List.of("Sonic the Hedgehog", "Sonic the Hedgehog 2")));
        activity.findViewById(R.id.done).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        // Done hides the panel and clears the filter, bringing all seven rows back.
        waitUntil(() -> roms(activity).size() == 7);

        // The search key opens the panel. Back only closes it and clears the filter, without
        // finishing the activity.
        activity.onKeyUp(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SEARCH));
        assertEquals(View.VISIBLE, panel.getVisibility());
        ((EditText) activity.findViewById(R.id.filter)).setText("streets");
        waitUntil(() -> roms(activity).size() == 1);
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(View.GONE, panel.getVisibility());
        assertFalse(activity.isFinishing());
        waitUntil(() -> roms(activity).size() == 7);
    }

    @Test
    public void menuSwitchesListsAndTheChoiceIsKeptPerEmulator() {
        RomListActivity activity = openRomList("genesis");
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        // On the all list its own item 1 is hidden; top and update show.
        assertFalse(menu.findItem(1).isVisible());
        assertTrue(menu.findItem(2).isVisible());
        assertTrue(menu.findItem(5).isVisible());

        select(activity, 2);
        assertEquals("Sega Genesis (Top games)", activity.getTitle().toString());
        assertEquals(List.of("Sonic the Hedgehog", "Sonic the Hedgehog 2", "Streets of Rage 2"), roms(activity));
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(1).isVisible());
        assertFalse(menu.findItem(2).isVisible());
        assertTrue(menu.findItem(5).isVisible());

        select(activity, 3);
        assertEquals("Sega Genesis (Favourite games)", activity.getTitle().toString());
        activity.onPrepareOptionsMenu(menu);
        // On favourites both item 3 and the update item 5 are hidden.
        assertFalse(menu.findItem(3).isVisible());
        assertFalse(menu.findItem(5).isVisible());

        // A new activity reopens genesis on favourites, while nes still opens on all, so the
        // choice is kept per emulator.
        assertEquals("Sega Genesis (Favourite games)", openRomList("genesis").getTitle().toString());
        assertEquals("Nintendo (All games)", openRomList("nes").getTitle().toString());
    }

    @Test
    public void returningFromDetailsReloadsTheChangedListsOnScreen() throws Exception {
        // The details page opened below fetches screenshots, so the hosts must be running.
        AppHarness.webHosts();
        new FavouriteManager(context, "genesis").addFavourite("Gunstar Heroes");
        RomListActivity activity = openRomList("genesis");
        select(activity, 4);
        assertEquals(List.of(), roms(activity));
        select(activity, 3);
        assertEquals(List.of("Gunstar Heroes"), roms(activity));

        activity.getListView().performItemClick(null, 1, 1);
        Intent request = shadowOf(activity).getNextStartedActivity();
        RomDetailsActivity details = Robolectric.buildActivity(RomDetailsActivity.class, request).setup().get();
        // The tap removes the favourite and opening the page adds the ROM to recent. The result
        // code then reloads both lists on screen.
        details.findViewById(R.id.favourite).performClick();
        details.onBackPressed();
        shadowOf(activity).receiveResult(request, shadowOf(details).getResultCode(), null);

        assertEquals(List.of(), roms(activity));
        select(activity, 4);
        assertEquals(List.of("Gunstar Heroes"), roms(activity));
    }

    @Test
    public void storedListChoiceOutOfRangeFallsBackToAll() {
        // A stored choice of 7 is outside the list range, so LIST_ALL is used.
        context.getSharedPreferences("last_rom_list", Context.MODE_PRIVATE).edit().putInt("genesis", 7).commit();
        assertEquals(RomListManager.LIST_ALL, new RomListManager(context, "genesis").getCurrentList());
    }

    @Test
    public void listIsReadFromInternalStorageBeforeTheAssetTrimmedWithoutBlankLines() throws Exception {
        // The first read copies the shipped list into internal storage, and later reads use that
        // file.
        assertFalse(new File(context.getFilesDir(), "nes").exists());
        assertEquals("Super Mario Bros.", new RomListManager(context, "nes").getCurrentRomList(false).get(0));
        assertTrue(new File(context.getFilesDir(), "nes").exists());

        FileOutputStream out = context.openFileOutput("genesis", Context.MODE_PRIVATE);
        // Lines are trimmed, and empty or whitespace-only lines are dropped.
        out.write("  Alpha  \n\n   \nBeta\n".getBytes());
        out.close();
        assertEquals(List.of("Alpha", "Beta"), new RomListManager(context, "genesis").getCurrentRomList(false));
    }

    @Test
    public void favouritesKeepARomOnceAndRecentsMoveARepeatToTheFrontKeepingFifty() {
        FavouriteManager favourites = new FavouriteManager(context, "snes");
        favourites.addFavourite("Super Metroid");
        // Adding the same favourite twice keeps one entry.
        favourites.addFavourite("Super Metroid");
        for (int i = 0; i < 52; i++) {
            favourites.addRecent("Rom " + i);
        }
        // After Rom 0 to Rom 51, the 50 newest are Rom 51 down to Rom 2. Adding Rom 10 again moves
        // it to the front with no copy, and Rom 2 stays last.
        favourites.addRecent("Rom 10");

        RomListManager lists = new RomListManager(context, "snes");
        lists.switchList(RomListManager.LIST_FAVOURITE);
        assertEquals(List.of("Super Metroid"), lists.getCurrentRomList(false));
        lists.switchList(RomListManager.LIST_RECENT);
        List<String> recent = lists.getCurrentRomList(false);
        assertEquals(50, recent.size());
        assertEquals("Rom 10", recent.get(0));
        assertEquals("Rom 51", recent.get(1));
        assertEquals(1, recent.stream().filter("Rom 10"::equals).count());
        assertEquals("Rom 2", recent.get(49));
    }
}
