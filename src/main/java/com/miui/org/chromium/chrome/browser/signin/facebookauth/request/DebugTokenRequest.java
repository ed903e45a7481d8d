/*
 * Builds and fires a single asynchronous Graph request whose result goes only to the passed
 * callback.
 */
package com.miui.org.chromium.chrome.browser.signin.facebookauth.request;

import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;

public class DebugTokenRequest {
    // Asks the Graph API debug_token endpoint about the given token.
    public static void inspectToken(AccessToken accessToken, GraphRequest.Callback callback) {
        Bundle params = new Bundle();
        // The inspected token goes in input_token, while the request itself is built with the
        // current access token, which need not be the same token.
        params.putString("input_token", accessToken.getToken());
        params.putString("access_token", "YOUR_APP_ID|YOUR_APP_SECRET");
        GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(),
                "/debug_token", params, HttpMethod.GET, callback);
        request.executeAsync();
    }
}
