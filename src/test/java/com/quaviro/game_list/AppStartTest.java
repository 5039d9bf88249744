/*
 * Checks how the app starts under Robolectric. The launcher intent resolves to the emulator list,
 * whose rows must equal Utils.DISPALY_EMULATORS in order, and tapping a row starts the ROM list
 * with that emulator's romtype extra. Back on the emulator list finishes it. The ROM list's ads
 * frame swaps banner views one after another until it is left empty. Each test builds its own
 * activity.
 */
package com.quaviro.game_list;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherListsTheEmulatorsAndOpensTheOneTapped() {
        // Before any activity is built, the application object must already be GameList and the
        // Utils singleton must exist.
        assertTrue(RuntimeEnvironment.getApplication() instanceof GameList);
        assertNotNull(Utils.getInstance());
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.quaviro.game_list");
        // The launch intent comes from the package manager, so this checks the manifest's launcher
        // entry, not a hand-built intent.
        assertEquals(EmulatorListActivity.class.getName(), launch.getComponent().getClassName());

        EmulatorListActivity activity = Robolectric.buildActivity(EmulatorListActivity.class, launch).setup().get();
        ListView list = activity.getListView();
        String[] rows = new String[list.getCount()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = (String) list.getItemAtPosition(i);
        }
        // The count is fixed at 30, and the next check compares each element in order, so adding
        // or reordering an emulator changes both.
        assertEquals(30, rows.length);
        assertArrayEquals(Utils.DISPALY_EMULATORS, rows);

        // The row is found by its label rather than a fixed index, and that index is passed as
        // both position and id.
        int genesis = Arrays.asList(rows).indexOf("Sega Genesis");
        list.performItemClick(null, genesis, genesis);
        // getNextStartedActivity pops the earliest start the shadow recorded, so it returns the
        // intent from this tap.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(RomListActivity.class.getName(), started.getComponent().getClassName());
        // The display label maps to the short romtype key that RomListActivity reads from the
        // extra.
        assertEquals("genesis", started.getStringExtra("romtype"));
    }

    @Test
    public void backOnTheEmulatorListFinishesIt() {
        EmulatorListActivity activity = Robolectric.setupActivity(EmulatorListActivity.class);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void adSlotTriesEachBannerProviderInOrderAndEndsEmpty() {
        // Only create() is run, and the main looper is not idled until the listener is attached,
        // so the first banner is still the only child.
        RomListActivity activity = Robolectric.buildActivity(RomListActivity.class,
                new Intent().putExtra("romtype", "genesis")).create().get();
        ViewGroup adsFrame = activity.findViewById(R.id.ads_frame);
        assertEquals(1, adsFrame.getChildCount());
        final List<String> changes = new ArrayList<String>();
        // The first child is recorded by hand because the hierarchy listener only sees changes
        // made after it is attached.
        changes.add("+" + adsFrame.getChildAt(0).getClass().getSimpleName());
        adsFrame.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
            @Override
            public void onChildViewAdded(View parent, View child) {
                changes.add("+" + child.getClass().getSimpleName());
            }

            @Override
            public void onChildViewRemoved(View parent, View child) {
                changes.add("-" + child.getClass().getSimpleName());
            }
        });

        // Idling runs the queued main-thread work, and that work drives the banner swaps recorded
        // below.
        shadowOf(Looper.getMainLooper()).idle();

        // Each banner is removed before the next one is added, three in all, and the frame ends
        // with no child.
        assertEquals(List.of("+AdLayout", "-AdLayout", "+MMAdView", "-MMAdView", "+AppBrainBanner", "-AppBrainBanner"),
                changes);
        assertEquals(0, adsFrame.getChildCount());
    }
}
