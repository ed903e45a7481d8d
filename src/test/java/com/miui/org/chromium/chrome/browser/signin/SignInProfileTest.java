/*
 * Checks Google and Facebook sign-in, the profile screen and sign-out under a paused main looper.
 * A shared callback records each success or failure as a string in results, so each test asserts
 * the exact sequence of events; status changes are ignored. Google sign-in is driven by reading
 * the started chooser intent and feeding a result back into the presenter's onActivityResult with
 * request code 1; chooserAnswer builds the extras the presenter reads as the chosen account. The
 * Facebook test starts a local Graph server, hands the presenter a login result made by
 * PhoneGraph, and polls the main looper while the token check finishes elsewhere.
 */
package com.miui.org.chromium.chrome.browser.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.mi.globalbrowser.mini.PhoneGraph;
import com.miui.org.chromium.chrome.R;
import com.miui.org.chromium.chrome.browser.privacy.PrivacyManager;
import com.miui.org.chromium.chrome.browser.signin.facebookauth.FacebookSignInPresenter;
import com.miui.org.chromium.chrome.browser.signin.googleauth.GoogleSignInPresenter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import miui.globalbrowser.common_business.provider.KvPrefs;

import stub.facebook.GraphServer;

/**
 * Sign-in with Google (the account chooser played by the test, as the stand-in says), the profile
 * screen with the account's name and its sync switches, and sign-out. A cancelled chooser signs
 * nobody in. Sign-in with Facebook on the Graph API's stand-in (its login played by the test).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SignInProfileTest {
    private Application app;
    /**
     * Filled by the callback in call order; the provider type is appended, so "signed in 1" is
     * Google and "signed in 2" is Facebook in the assertions.
     */
    private final List<String> results = new ArrayList<>();
    private final SignInCallback callback = new SignInCallback() {
        @Override
        public void onSignInFailed(int type) {
            results.add("failed " + type);
        }

        @Override
        public void onSignInStatusChanged(int type) {
        }

        @Override
        public void onSignInSucceeded(int type, Object account) {
            results.add("signed in " + type);
        }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        KvPrefs.initPrefs(app);
    }

    /**
     * Extras the presenter reads as the chosen account (id, display name, email and ID token); the
     * display name is what the profile screen shows later.
     */
    private static Intent chooserAnswer() {
        return new Intent().putExtra("id", "1001").putExtra("displayName", "Ada Lovelace")
                .putExtra("email", "ada@mail.example").putExtra("idToken", "token-1001");
    }

    @Test
    public void signInShowsTheProfileAndSignOutEndsIt() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        GoogleSignInPresenter google = new GoogleSignInPresenter(host, callback);

        // A cancelled chooser: nothing happens.
        google.signIn();
        // Drains the recorded start so that the next read returns the second chooser and not this
        // one.
        shadowOf(host).getNextStartedActivityForResult();
        // A cancel with no data must reach neither callback method and must leave nothing stored
        // as signed in.
        google.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertTrue(results.isEmpty());
        assertFalse(AccountUtils.isSignedIn(app));

        google.signIn();
        Intent chooser = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(GoogleSignInClient.ACTION_SIGN_IN, chooser.getAction());
        // The OK result with request code 1 stores the account and reports type 1 to the callback.
        google.onActivityResult(1, Activity.RESULT_OK, chooserAnswer());
        assertEquals(List.of("signed in 1"), results);
        assertTrue(AccountUtils.isSignedIn(app));

        AccountUtils.openProfileActivity(host, "sign_in");
        Intent open = shadowOf(host).getNextStartedActivity();
        // The profile activity is built from the intent that openProfileActivity started, so it
        // gets the same extras the app passes.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Ada Lovelace", ((TextView) profile.findViewById(R.id.account_name)).getText().toString());

        // A tap on the bookmark sync row flips its switch and keeps the choice.
        boolean before = KvPrefs.isSwitchSyncBookmark();
        // The switch lives inside the row, but the click goes to the row; both the switch and the
        // stored preference must follow it.
        Switch bookmarks = profile.findViewById(R.id.sync_bookmark_row).findViewById(R.id.row_switch);
        assertEquals(before, bookmarks.isChecked());
        profile.findViewById(R.id.sync_bookmark_row).performClick();
        assertEquals(!before, bookmarks.isChecked());
        assertEquals(!before, KvPrefs.isSwitchSyncBookmark());

        profile.findViewById(R.id.sign_out_button).performClick();
        // Sign-out completes through posted work, so the looper is idled before the test checks
        // that the activity finished and the account is gone.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(profile.isFinishing());
        assertFalse(AccountUtils.isSignedIn(app));
    }

    /** Once the account's hour has run out, the app's silent sign-in leaves it signed out: nothing renews it here. */
    @Test
    public void silentSignInKeepsAnExpiredAccountSignedOut() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        GoogleSignInPresenter google = new GoogleSignInPresenter(host, callback);
        google.signIn();
        shadowOf(host).getNextStartedActivityForResult();
        google.onActivityResult(1, Activity.RESULT_OK, chooserAnswer());
        // Moving the stored expiry one millisecond into the past makes the saved account count as
        // signed out at once, without waiting out its hour.
        app.getSharedPreferences("gms_signin_standin", 0).edit().putLong("expires", System.currentTimeMillis() - 1).commit();
        assertFalse(AccountUtils.isSignedIn(app));

        google.silentSignIn(new ResultCallback() {
            public void onSuccess() {
                results.add("renewed");
            }

            public void onFailure() {
                results.add("sign-in required");
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // The first entry is left over from the sign-in above; silent sign-in adds only the
        // failure and never a second success.
        assertEquals(List.of("signed in 1", "sign-in required"), results);
        assertFalse(AccountUtils.isSignedIn(app));
    }

    /** Facebook's login gives a token of the Graph API's stand-in; once debug_token tells its app and user, the person is signed in. */
    @Test
    public void facebookSignInChecksTheTokenThenSignsIn() throws Exception {
        GraphServer graph = PhoneGraph.start();
        try {
            PrivacyManager.getInstance().agree();
            Activity host = Robolectric.buildActivity(Activity.class).setup().get();
            FacebookSignInPresenter facebook = new FacebookSignInPresenter(host, callback);
            facebook.signIn();
            ShadowActivity.IntentForResult login = shadowOf(host).getNextStartedActivityForResult();
            // The request code from the started intent is echoed back, and PhoneGraph builds the
            // login result against the running server, so the token is one that server can check.
            facebook.onActivityResult(login.requestCode, Activity.RESULT_OK, PhoneGraph.login(graph, login.intent, "Grace Hopper", "grace@mail.example"));
            // The token check completes off the test thread: the loop polls up to 250 times at 20
            // ms (about 5 s), idling the looper each round so the posted callback can run, and it
            // stops as soon as a result arrives.
            for (int i = 0; i < 250 && results.isEmpty(); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(List.of("signed in 2"), results);
            assertTrue(AccountUtils.isSignedIn(app));
            // The first member of the returned pair is the provider type: 2 for Facebook, the same
            // type the callback reported.
            assertEquals(2, AccountUtils.getAccountId(app).first.intValue());
            facebook.signOut();
            assertFalse(AccountUtils.isSignedIn(app));
        } finally {
            // The server is stopped in finally, so a failed assertion doesn't leave it running for
            // later tests.
            PhoneGraph.stop(graph);
        }
    }
}
