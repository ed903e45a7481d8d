/*
 * Drives PermissionRequester against an activity built by Robolectric. Each test asks for the
 * camera permission through ask(), which returns the request the shadow activity recorded. The
 * test then feeds an answer back through onRequestPermissionsResult with that request's code, the
 * same way the activity would pass it on. The callback stores the results array in told, so a test
 * can check both that the answer reached the caller and that the requester's own queries agree
 * afterwards. setUp initialises AppInfo and builds a fresh activity and requester for every test.
 */
package miui.browser.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;

import org.robolectric.RuntimeEnvironment;

import miui.globalbrowser.common.AppInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** A runtime permission asked through an activity and the answer handed to the caller. */
@RunWith(RobolectricTestRunner.class)
public class PermissionRequesterTest {
    private final String[] camera = {Manifest.permission.CAMERA};
    private Activity activity;
    private PermissionRequester requester;
    /**
     * Results array last handed to the callback. ask() resets it to null so that an answer left
     * over from an earlier request cannot satisfy the assertions.
     */
    private int[] told;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        AppInfo.init(app, "test", 1, "release");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        requester = new PermissionRequester(activity);
    }

    /**
     * Issues a camera request and returns the shadow's record of it. The returned requestCode is
     * the key that must be passed back to onRequestPermissionsResult for the answer to be matched
     * to this callback.
     */
    private ShadowActivity.PermissionsRequest ask() {
        told = null;
        requester.requestPermissions(camera, (permissions, results) -> told = results);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(camera, request.requestedPermissions);
        return request;
    }

    @Test
    public void grantedAnswerReachesTheCallerOnce() {
        ShadowActivity.PermissionsRequest request = ask();
        // Granting on the shadow application makes the platform's permission check agree with the
        // grant result, so isPermissionGranted can be asserted true afterwards.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);

        // Results 0 and -1 are the platform's PERMISSION_GRANTED and PERMISSION_DENIED values.
        assertTrue(requester.onRequestPermissionsResult(request.requestCode, camera, new int[] {0}));
        assertArrayEquals(new int[] {0}, told);
        assertTrue(requester.isPermissionGranted(Manifest.permission.CAMERA));
        // A consumed request code is not delivered again.
        assertFalse(requester.onRequestPermissionsResult(request.requestCode, camera, new int[] {0}));
    }

    @Test
    public void deniedAnswerReachesTheCallerAndIsRemembered() {
        ShadowActivity.PermissionsRequest request = ask();

        assertTrue(requester.onRequestPermissionsResult(request.requestCode, camera, new int[] {-1}));
        assertArrayEquals(new int[] {-1}, told);
        assertFalse(requester.isPermissionGranted(Manifest.permission.CAMERA));
        // Asked once and denied without a rationale: treated as denied for good.
        assertFalse(requester.shouldShowRationale(Manifest.permission.CAMERA));
        // A second request gets a new request code, so an answer to the first one stays
        // distinguishable from an answer to the second.
        assertTrue(ask().requestCode != request.requestCode);
    }
}
