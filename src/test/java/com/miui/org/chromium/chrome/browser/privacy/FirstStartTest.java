/*
 * Drives the first start under Robolectric with the main looper paused, so tasks posted by the
 * activities run only when a test idles the looper. Each step builds the next activity from the
 * intent the previous one started, which next() reads, and then checks the stored state that
 * decides where a launch goes: KvPrefs' guide flag, PrivacyManager's approval and
 * UserExperienceProgram's choice. The first test goes from guide to back-out, then guide again,
 * approval, program and browser. The second test sets the region field to "DE" with the guide
 * already done and expects the privacy screen instead.
 */
package com.miui.org.chromium.chrome.browser.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.miui.org.chromium.chrome.R;
import com.miui.org.chromium.chrome.browser.ChromeTabbedActivity;
import com.miui.org.chromium.chrome.browser.userguide.UserGuideActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import miui.globalbrowser.common.util.LanguageUtil;
import miui.globalbrowser.common_business.provider.KvPrefs;

/**
 * The first start: the browser sends the user to the guide; its last page asks for the privacy
 * approval ("Start browsing"), then the user experience program is offered once, and the browser
 * opens. Until the approval, skip and back only lead to that page.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class FirstStartTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Binds KvPrefs to this test's application before any activity reads its flags, so the
        // guide flag and the approval are read from this application's store.
        KvPrefs.initPrefs(app);
    }

    /**
     * Idles the main looper first, because in paused mode a start posted as a task is not yet
     * recorded. Returns null when nothing was started; each call consumes the intent it returns,
     * so the next call sees only later starts.
     */
    private static Intent next(Activity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The pager holds its neighbouring pages as children, and their order need not match item
     * indexes, so getCurrentItem cannot index getChildAt. The shown page is taken to be the one
     * whose operation view is visible; when no child has it visible, the test fails here.
     */
    private static View currentPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            if (page.findViewById(R.id.operation).getVisibility() == View.VISIBLE) {
                return page;
            }
        }
        throw new AssertionError("no page with the start button");
    }

    @Test
    public void guideThenApprovalThenProgramThenBrowser() {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, ChromeTabbedActivity.class);
        // Only create() runs, which is enough for the launch check: with nothing approved, the
        // browser finishes itself and starts the guide instead of showing.
        ChromeTabbedActivity browser = Robolectric.buildActivity(ChromeTabbedActivity.class, launch).create().get();
        assertTrue(browser.isFinishing());
        Intent guideIntent = next(browser);
        assertEquals(UserGuideActivity.class.getName(), guideIntent.getComponent().getClassName());

        UserGuideActivity guide = Robolectric.buildActivity(UserGuideActivity.class, guideIntent).setup().get();
        // Lets the tasks the guide posted during setup run before its pager is read.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = guide.findViewById(R.id.view_pager);
        // Not approved yet: skip goes to the last page, and back there leaves without completing.
        guide.findViewById(R.id.skip_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Index 2 is the approval page, so skip from the first page lands straight on it and then
        // hides itself there.
        assertEquals(2, pager.getCurrentItem());
        assertEquals(View.GONE, guide.findViewById(R.id.skip_button).getVisibility());
        // onKeyDown returns true, so the guide consumes back. It finishes, starts nothing, and
        // leaves both flags as they were, which is why the next launch shows the guide again.
        assertTrue(guide.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(guide.isFinishing());
        assertNull(next(guide));
        assertTrue(KvPrefs.isNeedShowGuidePage());
        assertFalse(PrivacyManager.getInstance().isPrivacyApproved());

        // Next start: the guide again; "Start browsing" approves and offers the program, once.
        guide = Robolectric.buildActivity(UserGuideActivity.class, guideIntent).setup().get();
        // A fresh guide built from the same intent stands for the next start.
        ViewPager pager2 = guide.findViewById(R.id.view_pager);
        pager2.setCurrentItem(2);
        // The page change is laid out only after the looper runs, so currentPage can find the
        // approval page.
        shadowOf(Looper.getMainLooper()).idle();
        View page = currentPage(pager2);
        assertEquals(View.VISIBLE, page.findViewById(R.id.webview_admin_privacy_text).getVisibility());
        // The click works at once: the approval and the cleared guide flag are checked before any
        // idling.
        page.findViewById(R.id.start).performClick();
        assertTrue(PrivacyManager.getInstance().isPrivacyApproved());
        assertFalse(KvPrefs.isNeedShowGuidePage());
        Intent program = next(guide);
        assertEquals(UserExperienceActivity.class.getName(), program.getComponent().getClassName());
        // next() already took the program intent; nothing else follows it, so the guide does not
        // start the browser itself.
        assertNull(shadowOf(guide).getNextStartedActivity());
        assertTrue(guide.isFinishing());

        // "Not now": the choice is kept and the browser opens.
        UserExperienceActivity ux = Robolectric.buildActivity(UserExperienceActivity.class, program).setup().get();
        ux.findViewById(R.id.user_experience_not_join).performClick();
        // Whether a choice was made is kept apart from whether the program is on, so "not now"
        // still ends the offer.
        assertTrue(UserExperienceProgram.getInstance().isProgramSet());
        assertFalse(UserExperienceProgram.getInstance().isEnabled());
        Intent open = next(ux);
        assertEquals(ChromeTabbedActivity.class.getName(), open.getComponent().getClassName());

        // From then on the browser starts without these screens.
        Activity again = Robolectric.buildActivity(ChromeTabbedActivity.class, launch).create().get();
        // The same launch intent now leaves the browser open, because the approval, the guide flag
        // and the program choice are all recorded.
        assertFalse(again.isFinishing());
    }

    @Test
    public void inTheEuTheBrowserAsksForPrivacyAfterTheGuide() {
        // region is a static field that other tests also read, so its value is saved here and
        // restored in finally.
        String region = LanguageUtil.region;
        LanguageUtil.region = "DE";
        try {
            // The guide is marked done and the program off, so the privacy approval is the only
            // step left for this launch.
            KvPrefs.setNeedShowGuidePage(false);
            UserExperienceProgram.getInstance().setEnabled(false);
            Intent launch = new Intent(Intent.ACTION_MAIN).setClass(app, ChromeTabbedActivity.class);
            ChromeTabbedActivity browser = Robolectric.buildActivity(ChromeTabbedActivity.class, launch).create().get();
            assertTrue(browser.isFinishing());
            Intent privacy = next(browser);
            assertEquals(BrowserPrivacyActivity.class.getName(), privacy.getComponent().getClassName());

            BrowserPrivacyActivity screen = Robolectric.buildActivity(BrowserPrivacyActivity.class, privacy).setup().get();
            screen.findViewById(R.id.privacy_accept_tv).performClick();
            assertTrue(PrivacyManager.getInstance().isPrivacyApproved());
            // Accepting stores a nonzero approval time under this key, besides the approval
            // itself.
            assertTrue(KvPrefs.getLongValue("pref_privacy_approved_time", 0) > 0);
            assertEquals(ChromeTabbedActivity.class.getName(), next(screen).getComponent().getClassName());
            // A second launch now stays open.
            assertFalse(Robolectric.buildActivity(ChromeTabbedActivity.class, launch).create().get().isFinishing());
        } finally {
            LanguageUtil.region = region;
        }
    }
}
