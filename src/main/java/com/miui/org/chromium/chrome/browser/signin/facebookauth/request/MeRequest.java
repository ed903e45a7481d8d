/*
 * Fetches the current user's profile with an asynchronous GET to /me using the current access
 * token, delivering the response to the given callback.
 */
package com.miui.org.chromium.chrome.browser.signin.facebookauth.request;

import android.os.Bundle;

import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.HttpMethod;

public class MeRequest {
    public static void requestProfile(GraphRequest.Callback callback) {
        Bundle params = new Bundle();
        // These are the fields FacebookProfileFetcher.parseUser reads, with the picture asked for
        // at 200 by 200.
        params.putString("fields", "picture.width(200).height(200),name,id,email,permissions");
        GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(),
                "/me", params, HttpMethod.GET, callback);
        request.executeAsync();
    }
}
