/*
 * Checks, under Robolectric with a paused main looper, the dialog that asks to become the default
 * browser. setUp initialises the app info and key-value preferences the helper reads, then clears
 * the helper's static dialog so each test starts with none. The test makes another package the
 * default handler for http and https and asks the helper to prompt at place 1. It clicks the
 * dialog's button and checks that the system default-apps screen starts at once and the guide
 * activity follows once the looper advances 100 ms. After the dialog is dismissed, a second
 * request at the same place returns false.
 */
package com.miui.org.chromium.chrome.browser.setting.defaultbrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.miui.org.chromium.chrome.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.common_business.provider.KvPrefs;

/**
 * The prompt to make this the default browser, as the browser window asks for it at a place: a
 * bottom dialog whose button opens the system's default-apps screen and then the app's guide over
 * it; a place prompts once.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class DefaultBrowserPromptTest {

    @Before
    public void setUp() {
        AppInfo.init(RuntimeEnvironment.getApplication(), "test", 1, "release");
        KvPrefs.initPrefs(RuntimeEnvironment.getApplication());
        // The helper keeps its dialog in a static field: drop one left by an earlier test.
        DefaultBrowserSettingHelper.dismissDialog(true);
    }

    @Test
    public void thePromptsButtonOpensTheSystemScreenWithTheGuideOncePerPlace() {
        // Another browser is the default one.
        ResolveInfo other = new ResolveInfo();
        other.activityInfo = new ActivityInfo();
        other.activityInfo.packageName = "com.other.browser";
        other.activityInfo.name = "com.other.browser.Main";
        // Both schemes get a resolution, so the default handler resolved for either scheme is the
        // other package rather than this app.
        for (String scheme : new String[]{"http:", "https:"}) {
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                    new Intent(Intent.ACTION_VIEW, Uri.parse(scheme)).addCategory(Intent.CATEGORY_DEFAULT), other);
        }
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(DefaultBrowserSettingHelper.showDialogIfNeeded(host, 1));
        // The main looper is paused, so the dialog is shown only after the queued tasks run.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof DefaultBrowserSettingDialog);
        assertTrue(dialog.isShowing());

        dialog.findViewById(R.id.setting_dialog_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_MANAGE_DEFAULT_APPS_SETTINGS, shadowOf(host).getNextStartedActivity().getAction());
        // The guide is recorded only after 100 ms of fake time has passed, so the order of the two
        // started intents is fixed: settings first, guide second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent guide = shadowOf(host).getNextStartedActivity();
        assertEquals(DefaultBrowserSettingActivity.class.getName(), guide.getComponent().getClassName());
        assertTrue(guide.getBooleanExtra("default_browser_show_system_settings", false));

        // The dialog is dismissed before asking again, so the false answer can't come from a
        // dialog that is still showing.
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(DefaultBrowserSettingHelper.showDialogIfNeeded(host, 1));
    }
}
