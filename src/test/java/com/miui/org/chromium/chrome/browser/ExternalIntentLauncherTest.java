/*
 * One test checks that an sms: link with an empty query string starts a SENDTO activity on the
 * bare number, with no message body extra.
 */
package com.miui.org.chromium.chrome.browser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A page's links to other apps: an SMS link opens the messages on its number. */
@RunWith(RobolectricTestRunner.class)
public class ExternalIntentLauncherTest {
    @Test
    public void anSmsLinkWithAnEmptyQueryOpensTheMessagesOnItsNumber() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The input has a leading plus and a trailing question mark with nothing after it. The
        // expected data keeps only the digits, and the empty query leaves sms_body unset.
        assertTrue(ExternalIntentLauncher.openExternalLink(activity, "sms:+15551234?", null));
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("sms:15551234", sms.getDataString());
        assertNull(sms.getStringExtra("sms_body"));
    }
}
