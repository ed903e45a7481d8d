/*
 * Runs the consent calls against a MockWebServer. Its dispatcher records each request's path,
 * without the query, and its parsed JSON body, and answers with whatever the answer function
 * returns for that body. setUp points ApiUrls' static agree and revoke addresses at the server,
 * and tearDown restores them. The app sends its requests on its own threads and posts the results
 * back, so checks go through await(), which alternates sleeping with idling the main looper until
 * the toasts, dialogs and summaries appear. privacyScreen opens the privacy settings fragment, and
 * withdraw repeats the switch-off, countdown and confirm steps.
 */
package com.miui.org.chromium.chrome.browser.privacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.preference.CheckBoxPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import com.miui.org.chromium.chrome.R;
import com.miui.org.chromium.chrome.browser.setting.BrowserSettingsActivity;
import com.miui.org.chromium.chrome.browser.setting.preferences.PrivacySecurityPreferencesFragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.function.Supplier;

import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.common_business.constants.ApiUrls;
import miui.globalbrowser.common_business.identity.provider.AnalyticsIdentity;
import miui.globalbrowser.common_business.provider.KvPrefs;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Consent with the consent server (a server on this machine, the app's consent addresses pointed at
 * it): the first start's approval is sent until the server takes it; Privacy consent off, after the
 * countdown, Withdraw revokes every identity and clears the app's data, or, when the server refuses
 * one, leaves consent on; Reset statistics ID sends the statistics identity, then approves its new one.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivacyConsentTest {
    /**
     * Code 0 with data "success" is the answer the app counts as taken. Code 0 with data "failed"
     * counts as refused, as withdrawOfflineOrRefusedLeavesConsentOn shows.
     */
    private static final String SUCCESS = "{\"code\":0,\"data\":\"success\"}";
    private final MockWebServer server = new MockWebServer();
    /** Each post's path and body, as the server took it. */
    private final List<String> paths = new CopyOnWriteArrayList<>();
    /**
     * Thread-safe lists: the server's thread adds to them while the test thread reads them.
     */
    private final List<JSONObject> posts = new CopyOnWriteArrayList<>();
    /** The server's answer to a post's body. */
    private volatile Function<JSONObject, String> answer = post -> SUCCESS;
    private Application app;
    private String agreeUrl;
    private String revokeUrl;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppInfo.init(app, "test", 1, "release");
        KvPrefs.initPrefs(app);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                try {
                    // The body is parsed before anything is recorded. A body that is not JSON
                    // throws and gets a 400, so paths and posts hold only JSON posts, at matching
                    // indexes.
                    JSONObject post = new JSONObject(request.getBody().readUtf8());
                    // The query is stripped so that paths compare with the bare endpoint.
                    paths.add(request.getPath().replaceFirst("\\?.*", ""));
                    posts.add(post);
                    return new MockResponse().setBody(answer.apply(post));
                } catch (Exception e) {
                    return new MockResponse().setResponseCode(400);
                }
            }
        });
        // The server is started before its addresses are read.
        server.start();
        // The static addresses are kept so tearDown can restore them for other tests.
        agreeUrl = ApiUrls.privacyAgreeUrl;
        revokeUrl = ApiUrls.privacyRevokeUrl;
        ApiUrls.privacyAgreeUrl = server.url("/collect/privacy/agree/v1").toString();
        ApiUrls.privacyRevokeUrl = server.url("/collect/privacy/revoke/v1").toString();
    }

    @After
    public void tearDown() throws Exception {
        ApiUrls.privacyAgreeUrl = agreeUrl;
        ApiUrls.privacyRevokeUrl = revokeUrl;
        server.shutdown();
    }

    /** Runs the main looper until the condition holds, while the app's requests go out on their threads. */
    private static void await(Supplier<Boolean> condition) throws InterruptedException {
        // At most 500 rounds of a 10 ms sleep plus an idle, roughly five seconds; if the condition
        // still fails, the final assertTrue fails the test.
        for (int i = 0; i < 500 && !condition.get(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.get());
    }

    /**
     * The settings activity adds the fragment named by the extra into android.R.id.content, where
     * it is looked up after the posted transactions run.
     */
    private PreferenceFragmentCompat privacyScreen() {
        Intent intent = new Intent(app, BrowserSettingsActivity.class)
                .putExtra(BrowserSettingsActivity.EXTRA_SHOW_FRAGMENT, PrivacySecurityPreferencesFragment.class.getName());
        BrowserSettingsActivity activity = Robolectric.buildActivity(BrowserSettingsActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Privacy consent switched off, the countdown run out, then Withdraw. */
    private CheckBoxPreference withdraw(PreferenceFragmentCompat screen) {
        CheckBoxPreference consent = screen.findPreference("privacy_authorization");
        consent.performClick();
        // The dialog is taken right after the click, while it is still the latest one.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Advancing the paused clock ten seconds runs the countdown out; the positive button's
        // confirm text shows it has ended before it is clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(app.getString(R.string.revoke_dlg_confirm_text), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return consent;
    }

    /**
     * Robolectric's ActivityManager shadow records whether clearApplicationUserData was called.
     */
    private boolean dataCleared() {
        return shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).isApplicationUserDataCleared();
    }

    @Test
    public void theApprovalIsSentUntilTheServerTakesIt() throws Exception {
        // Code 500 is a refusal, so the first approval is recorded but not marked taken.
        answer = post -> "{\"code\":500,\"msg\":\"busy\"}";
        PrivacyManager.getInstance().agree();
        await(() -> posts.size() == 1);
        JSONObject post = posts.get(0);
        assertEquals("/collect/privacy/agree/v1", paths.get(0));
        // The approval carries the identity's type and content and the stored approval time;
        // idStatus is left out, since only the revoke posts below carry it.
        assertEquals("5_2", post.getString("idType"));
        assertEquals(AnalyticsIdentity.INSTANCE.get(), post.getString("idContent"));
        assertEquals(KvPrefs.getLongValue("pref_privacy_approved_time", 0), post.getLong("timestamp"));
        assertFalse(post.has("idStatus"));

        // Refused: the next start sends it again, with the same time; taken, it is not sent again.
        answer = p -> SUCCESS;
        // resubmitIfApproved stands for the next start: it resends the same approval, with its
        // original timestamp.
        PrivacyManager.getInstance().resubmitIfApproved();
        // The result is stored under a key ending in the identity, so each identity's approval is
        // tracked on its own.
        await(() -> KvPrefs.getBooleanValue("privacy_approved_result_" + AnalyticsIdentity.INSTANCE.get(), false));
        assertEquals(2, posts.size());
        assertEquals(post.getLong("timestamp"), posts.get(1).getLong("timestamp"));
        PrivacyManager.getInstance().resubmitIfApproved();
        shadowOf(Looper.getMainLooper()).idle();
        // getRequestCount counts every request, refused or not: one refused, one taken, and none
        // from the third call.
        assertEquals(2, server.getRequestCount());
    }

    @Test
    public void withdrawRevokesEachIdentityThenClearsTheAppsData() throws Exception {
        withdraw(privacyScreen());
        // The success toast comes once the revokes are done; clearing the data comes later.
        await(() -> app.getString(R.string.revoke_successed_clear_later).equals(ShadowToast.getTextOfLatestToast()));
        // One revoke per identity, each with idStatus 0. Their order is not fixed, so the types
        // are compared as a set.
        assertEquals(3, posts.size());
        for (int i = 0; i < 3; i++) {
            assertEquals("/collect/privacy/revoke/v1", paths.get(i));
            assertEquals(0, posts.get(i).getInt("idStatus"));
        }
        assertEquals(java.util.Set.of("5_2", "1_0", "5_1"), java.util.Set.of(posts.get(0).getString("idType"),
                posts.get(1).getString("idType"), posts.get(2).getString("idType")));
        // At the toast the data is not cleared yet; one more second on the paused clock runs the
        // delayed clear.
        assertFalse(dataCleared());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(dataCleared());
    }

    @Test
    public void withdrawOfflineOrRefusedLeavesConsentOn() throws Exception {
        PreferenceFragmentCompat screen = privacyScreen();
        // The active network is kept so it can be restored; setting it to null makes the app see
        // no connection.
        android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        CheckBoxPreference consent = withdraw(screen);
        // Offline, no revoke is sent at all: the three posts counted later all come from the
        // second withdraw.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.revoke_no_network), ShadowToast.getTextOfLatestToast());
        assertTrue(consent.isChecked());

        // Online, the server refuses the anonymous identity.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // Only the post with idType "1_0" is refused. The other two succeed and all three still go
        // out, yet one refusal is enough to keep consent on.
        answer = post -> "1_0".equals(post.optString("idType")) ? "{\"code\":0,\"data\":\"failed\"}" : SUCCESS;
        withdraw(screen);
        await(() -> app.getString(R.string.revoke_failed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(3, posts.size());
        assertTrue(consent.isChecked());
        // Two seconds is more than the one second after which a successful withdraw cleared the
        // data, and nothing was cleared.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertFalse(dataCleared());
    }

    @Test
    public void resetStatisticsIdSendsTheOldIdentityThenApprovesANewOne() throws Exception {
        // Starts from an accepted approval (post 0), so the refused reset below is post 1, and the
        // accepted reset gives posts 2 and 3.
        PrivacyManager.getInstance().agree();
        await(() -> KvPrefs.getBooleanValue("privacy_approved_result_" + AnalyticsIdentity.INSTANCE.get(), false));
        String old = AnalyticsIdentity.INSTANCE.get();
        PreferenceFragmentCompat screen = privacyScreen();
        Preference reset = screen.findPreference("privacy_reset_id");
        answer = post -> "{\"code\":500,\"msg\":\"busy\"}";
        reset.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Refused, the reset shows a network error and keeps the old identity.
        await(() -> app.getString(R.string.error_network_error).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(old, AnalyticsIdentity.INSTANCE.get());

        // Taken: the statistics identity is reset, and the approval goes out for the new one, which the screen shows.
        answer = post -> SUCCESS;
        // Toasts are reset so that the null check below shows this round raised none.
        ShadowToast.reset();
        reset.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the fourth post and for the latest dialog to close, after which the new
        // summary has been set.
        await(() -> posts.size() == 4 && !org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals("/collect/privacy/revoke/v1", paths.get(2));
        assertEquals("5_2", posts.get(2).getString("idType"));
        // The reset's revoke sends the old identity with idStatus 1, where withdraw sends 0.
        assertEquals(1, posts.get(2).getInt("idStatus"));
        assertEquals(old, posts.get(2).getString("idContent"));
        String renewed = posts.get(3).getString("idContent");
        assertEquals("/collect/privacy/agree/v1", paths.get(3));
        assertFalse(old.equals(renewed));
        assertEquals(AnalyticsIdentity.INSTANCE.get(), renewed);
        // The summary is the hint, a newline, and then the new identity.
        assertEquals(app.getString(R.string.privacy_identity_id_hint) + "\n" + renewed, reset.getSummary().toString());
    }
}
