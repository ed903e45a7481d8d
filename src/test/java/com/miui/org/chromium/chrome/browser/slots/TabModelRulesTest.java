/*
 * Checks tab-model rules in a full ChromeTabbedActivity: where the selection goes when a tab
 * closes, background tabs that load lazily, the cap of sixteen tabs, and recovery from a saved
 * list that can't be read. setUp resets saved slots and passes first run through helpers of
 * ChromeTabbedActivityTest before building the activity, and tearDown takes it down. idle()
 * advances the paused main looper in 20 steps of 50 ms, one second of fake time, so delayed tab
 * work settles between steps. Tests act through the tab launcher and TabUtils and read results
 * back through the model and the current tab.
 */
package com.miui.org.chromium.chrome.browser.slots;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.miui.org.chromium.chrome.browser.ChromeTabbedActivity;
import com.miui.org.chromium.chrome.browser.ChromeTabbedActivityTest;
import com.miui.org.chromium.chrome.browser.tab.Tab;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import core.browser.base.lib.content.load.LoadUrlParams;

/**
 * The rules the tab jobs rest on: which tab a close selects, background opens that wait, the
 * sixteen-tab limit, and a saved tab list that can't be read.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class TabModelRulesTest {
    private ActivityController<ChromeTabbedActivity> controller;
    private ChromeTabbedActivity activity;
    private TabModel model;

    private static void idle() {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    @Before
    public void setUp() throws Exception {
        ChromeTabbedActivityTest.freshSlots();
        ChromeTabbedActivityTest.passFirstRun();
        controller = Robolectric.buildActivity(ChromeTabbedActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChromeTabbedActivity.class)).setup();
        idle();
        activity = controller.get();
        model = activity.getTabModel();
    }

    @After
    public void tearDown() {
        // Runs the full lifecycle in order, so each test's activity is gone before the next setUp
        // builds one.
        controller.pause().stop().destroy();
        idle();
    }

    @Test
    public void closingTheSelectedTabSelectsItsParentElseTheOneBefore() {
        Tab home = activity.getCurrentTab();
        Tab other = activity.getTabLauncher().createNewTab();
        Tab child = activity.getTabLauncher().createTabFrom(
                new LoadUrlParams("https://child.browser.example/"), TabModel.OpenReason.FROM_LINK, home);
        idle();
        // A child opens right after its parent.
        assertEquals(model.indexOf(home) + 1, model.indexOf(child));
        assertSame(child, activity.getCurrentTab());

        // The order is now home, child, other. Closing child could select either neighbour, and
        // the parent rule picks home.
        TabUtils.closeCurrentTab(model);
        idle();
        assertSame(home, activity.getCurrentTab());

        // Home sits at index 0 with no tab before it, so the only remaining tab, other, is
        // selected.
        TabUtils.closeCurrentTab(model);
        idle();
        assertSame(other, activity.getCurrentTab());
        assertEquals(1, model.getCount());
    }

    @Test
    public void aBackgroundLongPressTabWaitsWithItsAddress() {
        Tab current = activity.getCurrentTab();
        Tab background = activity.getTabLauncher().createTabFrom(
                new LoadUrlParams("https://later.browser.example/"),
                TabModel.OpenReason.FROM_LONGPRESS_BACKGROUND, current);
        idle();
        assertSame(current, activity.getCurrentTab());
        assertTrue(background.isWebViewMissing());
        assertEquals("https://later.browser.example/", background.getUrl());

        // Selecting the tab is what gives it a web view for the address it kept.
        TabUtils.selectTabAt(model, model.indexOf(background));
        idle();
        assertFalse(background.isWebViewMissing());
    }

    @Test
    public void theSixteenthTabClosesTheLeastRecentlyShownOne() throws Exception {
        Tab first = activity.getCurrentTab();
        // The count starts at 1 because the home tab is the first of sixteen; the 2 ms sleep gives
        // each tab a distinct shown time, so the oldest is unambiguous.
        for (int i = 1; i < 16; i++) {
            activity.getTabLauncher().createNewTab();
            Thread.sleep(2);
        }
        idle();
        assertEquals(16, model.getCount());
        // The seventeenth open keeps the count at sixteen by closing the tab shown longest ago,
        // which is first.
        activity.getTabLauncher().createNewTab();
        idle();
        assertEquals(16, model.getCount());
        assertEquals(-1, model.indexOf(first));
    }

    @Test
    public void anUnreadableTabListRestoresNothingAndOpensTheHomePage() throws Exception {
        // The activity from setUp is torn down first, so the list is written while no activity
        // holds or rewrites it.
        controller.pause().stop().destroy();
        idle();
        // The path must match the file the activity reads on start, under "tabs" in the app's
        // files directory.
        File list = new File(new File(RuntimeEnvironment.getApplication().getFilesDir(), "tabs"), "tab_list0");
        try (FileOutputStream out = new FileOutputStream(list)) {
            // Overwrites the list with a few bytes that the restore can't use.
            out.write(new byte[] {0, 0, 0, 1, 0, 0, 0, 9});
        }
        controller = Robolectric.buildActivity(ChromeTabbedActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ChromeTabbedActivity.class)).setup();
        idle();
        activity = controller.get();
        assertEquals(1, activity.getTabModel().getCount());
        // With nothing restored the model is not left empty: one tab opens, showing the home view.
        assertTrue(activity.getCurrentTab().isHomeViewShown());
    }
}
