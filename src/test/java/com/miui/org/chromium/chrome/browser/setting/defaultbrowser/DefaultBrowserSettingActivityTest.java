/*
 * Checks the guide activity that sits over the system's default-apps screen, and its chooser
 * variant. setUp initialises app info and preferences. guide() builds the activity for a given
 * intent and drains the main looper so fragment transactions and posted work finish before any
 * assertion. The first test makes the helper start settings and then the guide, reads the guide's
 * intent and builds it, and checks the system-settings fragment and its first step. It then checks
 * that finishing waits for the touch's up event and that a second instance finishes on the static
 * close broadcast. The second test sets the extra to false and checks the chooser fragment's step
 * text and close button.
 */
package com.miui.org.chromium.chrome.browser.setting.defaultbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.miui.org.chromium.chrome.R;
import com.miui.org.chromium.chrome.browser.external.DefaultBrowserHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.common_business.provider.KvPrefs;

/**
 * Making this the default browser: the system's default-apps screen opens with the app's guide
 * over it, which a tap or the close broadcast dismisses; where the system shows a chooser instead,
 * the guide shows the chooser steps and its close button dismisses it.
 */
@RunWith(RobolectricTestRunner.class)
public class DefaultBrowserSettingActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppInfo.init(app, "test", 1, "release");
        KvPrefs.initPrefs(app);
    }

    private ActivityController<DefaultBrowserSettingActivity> guide(Intent intent) {
        ActivityController<DefaultBrowserSettingActivity> controller =
                Robolectric.buildActivity(DefaultBrowserSettingActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void settingsOpenWithTheGuideThatATapOrTheBroadcastCloses() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        DefaultBrowserHelper.openDefaultBrowserChooser(host, true);
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, shadowOf(host).getNextStartedActivity().getAction());
        // 150 ms of fake time covers the helper's delay before it starts the guide; until then
        // only the settings intent has been recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        Intent guideIntent = shadowOf(host).getNextStartedActivity();
        assertNotNull(guideIntent);
        assertEquals(DefaultBrowserSettingActivity.class.getName(), guideIntent.getComponent().getClassName());
        assertTrue(guideIntent.getBooleanExtra("default_browser_show_system_settings", false));

        // The very intent the helper built is replayed, so the fragment choice rests on the extra
        // it set to true.
        DefaultBrowserSettingActivity activity = guide(guideIntent).get();
        assertTrue(activity.getFragmentManager().findFragmentById(android.R.id.content)
                instanceof DefaultBroserFragmentForSystemSettings);
        TextView first = activity.findViewById(R.id.first_step_label);
        assertEquals(app.getString(R.string.default_browser_step_open_settings), first.getText().toString());

        // Both events share one timestamp and one point, so together they form a tap with no
        // movement and no elapsed time.
        long now = SystemClock.uptimeMillis();
        View scroll = activity.findViewById(R.id.scroll_view);
        scroll.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // A down event alone doesn't close the guide; only the following up event completes the
        // tap.
        assertFalse(activity.isFinishing());
        scroll.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        assertTrue(activity.isFinishing());

        // A fresh instance is built from the same intent because the first is already finishing;
        // the close broadcast is sent through a static method and reaches it without a reference.
        DefaultBrowserSettingActivity second = guide(guideIntent).get();
        DefaultBrowserSettingActivity.sendCloseBroadcast();
        // The broadcast is delivered through the main looper, so the finish is seen only after
        // idling.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(second.isFinishing());
    }

    @Test
    public void chooserGuideShowsItsStepsAndClosesFromItsButton() {
        Intent intent = new Intent(app, DefaultBrowserSettingActivity.class);
        // An explicit false takes the chooser branch, whereas the same key set to true gave the
        // system-settings fragment in the other test.
        intent.putExtra("default_browser_show_system_settings", false);
        DefaultBrowserSettingActivity activity = guide(intent).get();
        assertTrue(activity.getFragmentManager().findFragmentById(android.R.id.content)
                instanceof DefaultBroserFragmentForChooserWithLottie);
        assertEquals(app.getString(R.string.default_browser_step_choose),
                ((TextView) activity.findViewById(R.id.step_label)).getText().toString());
        activity.findViewById(R.id.btn_close).performClick();
        assertTrue(activity.isFinishing());
    }
}
