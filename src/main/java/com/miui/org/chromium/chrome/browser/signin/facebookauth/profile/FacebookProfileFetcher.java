/*
 * Turns a Graph API profile response into a User and hands it to a ProfileCallback. The callback
 * built in the constructor is exposed through getCallback so it can be passed to a request such as
 * MeRequest.requestProfile, and parseUser expects the fields that request asks for.
 */
package com.miui.org.chromium.chrome.browser.signin.facebookauth.profile;

import android.net.Uri;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.miui.org.chromium.chrome.browser.signin.facebook.entity.User;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookProfileFetcher {
    private ProfileCallback callback;
    private GraphRequest.Callback graphCallback;

    public interface ProfileCallback {
        void onUserLoaded(User entity);
    }

    public FacebookProfileFetcher(ProfileCallback callback1) {
        this.callback = callback1;
        graphCallback = new GraphRequest.Callback() {

            @Override
            public void onCompleted(GraphResponse response) {
                User mUser = null;
                try {
                    JSONObject jsonObject = response.getJSONObject();
                    // A response without a JSON body returns early, so onUserLoaded is not called
                    // at all.
                    if (jsonObject == null) {
                        return;
                    }
                    mUser = parseUser(jsonObject);
                } catch (JSONException e) {
                }
                // Reached on success and after a JSONException; in the latter case the callback
                // receives null.
                callback.onUserLoaded(mUser);
            }
        };
    }

    private User parseUser(JSONObject jsonObject) throws JSONException {

        // picture.data.url, name, id and permissions are required, and a missing one throws
        // JSONException; email is the only optional field and stays null when absent.
        Uri picture = Uri.parse(jsonObject.getJSONObject("picture").getJSONObject("data").getString("url"));

        String name = jsonObject.getString("name");

        String id = jsonObject.getString("id");

        String email = null;
        if (jsonObject.has("email")) {
            email = jsonObject.getString("email");
        }

        StringBuilder sb = new StringBuilder();
        JSONArray data = jsonObject.getJSONObject("permissions").getJSONArray("data");
        sb.append("Permissions:\n");
        // Each entry becomes one line, so {"permission":"email","status":"granted"} yields "email:
        // granted\n" after the header.
        for (int i = 0; i < data.length(); i++) {
            sb.append(data.getJSONObject(i).get("permission"));
            sb.append(": ");
            sb.append(data.getJSONObject(i).get("status"));
            sb.append("\n");
        }
        String permissions = sb.toString();

        return new User(picture, name, id, email, permissions);
    }

    public GraphRequest.Callback getCallback() {
        return graphCallback;
    }
}
