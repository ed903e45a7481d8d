/*
 * Builds, sends and reads every sync request for the sync models. commonParams is rebuilt on each
 * call, so each request gets its own timestamp. pull adds the stored sync time to those
 * parameters, and push adds an encrypted body. Both send the answer through parse, which either
 * returns the decrypted data object or throws SyncException. Callers therefore never see a raw or
 * error answer.
 */
package com.miui.org.chromium.chrome.browser.bookmark.sync;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Pair;

import com.miui.org.chromium.chrome.browser.signin.AccountUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import miui.globalbrowser.common.http.ApiResponse;
import miui.globalbrowser.common.util.AppConstants;
import miui.globalbrowser.common.util.CryptoUtil;
import miui.globalbrowser.common_business.network.ApiRequest;
import miui.globalbrowser.common_business.network.RetrofitHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user center's sync protocol, shared by the sync models: every request carries the common
 * parameters (with the signed-in account) as signed headers; a pull sends the time of the last sync and gets back
 * {"code":0,"data":"<encrypted JSON>"}; a push posts its JSON body encrypted under the key and the
 * request's timestamp. The data of an answer holds "lastUpdateTime", the server's time of the
 * change set it returns.
 */
final class SyncServer {
    static final String KEY = "browser-sync-key";
    static final String SIGN_KEY = "browser-sync-sign";

    private SyncServer() {
    }

    static Map<String, String> commonParams(Context context) {
        Map<String, String> params = new HashMap<>();
        // Each call reads the clock anew, so no two requests share a timestamp.
        params.put("timestamp", String.valueOf(System.currentTimeMillis()));
        params.put("r", AppConstants.region);
        params.put("pkg", context.getPackageName());
        params.put("l", AppConstants.language);
        params.put("d", Build.MODEL);
        // The account whose rows these are, as the user center's own requests name it.
        Pair<Integer, String> account = AccountUtils.getAccountToken(context);
        // When no account is signed in, the user fields are left out and the request is still
        // built and sent.
        if (account != null) {
            params.put("userType", String.valueOf(account.first));
            params.put("client_t", account.second);
        }
        return params;
    }

    /**
     * The decrypted data of a successful answer; throws for no answer, an error code or a body
     * that does not decrypt to JSON.
     */
    static JSONObject parse(String response) throws SyncException {
        // A null or empty body gets its own message, distinct from an error code.
        if (TextUtils.isEmpty(response)) {
            throw new SyncException("no response");
        }
        try {
            ApiResponse apiResponse = ApiResponse.parse(response);
            // The error code is checked before any decryption is tried.
            if (!apiResponse.isSuccess()) {
                throw new SyncException("error " + apiResponse.getCode() + ": " + apiResponse.getMessage());
            }
            // decrypt parses the raw answer again to get its data field, and returns null instead
            // of throwing when that fails.
            String data = decrypt(response);
            if (TextUtils.isEmpty(data)) {
                throw new SyncException("response data can't be decrypted");
            }
            // Decrypted text that is not a JSON object throws JSONException, which is wrapped
            // below like any other parse failure.
            return new JSONObject(data);
        } catch (JSONException e) {
            throw new SyncException("bad response", e);
        }
    }

    static String decrypt(String response) {
        try {
            // A response that is not JSON yields null here, which parse reports as data that can't
            // be decrypted.
            return CryptoUtil.decrypt(KEY, ApiResponse.parse(response).getData());
        } catch (JSONException e) {
            return null;
        }
    }

    static JSONObject pull(Context context, String url, long lastUpdateTime) throws SyncException {
        Map<String, String> params = commonParams(context);
        // This is added to the same map before signing, so the server's signature check covers it
        // along with the common fields.
        params.put("lastUpdateTime", String.valueOf(lastUpdateTime));
        ApiRequest.Builder builder = new ApiRequest.Builder(url);
        builder.addSignedParams(params);
        builder.setSignKey(SIGN_KEY);
        try {
            return parse(RetrofitHelper.fetchString(builder.build(), true));
        } catch (IOException e) {
            // Network failures surface as SyncException with the IOException as cause, so callers
            // handle a single exception type.
            throw new SyncException("pull failed", e);
        }
    }

    static JSONObject push(Context context, String url, String body) throws SyncException {
        ApiRequest.Builder builder = new ApiRequest.Builder(url);
        builder.addSignedParams(commonParams(context));
        builder.setSignKey(SIGN_KEY);
        builder.setKey(KEY);
        // The body set here is encrypted under the key set just above.
        builder.setBody(body, true, true);
        try {
            return parse(RetrofitHelper.postRequest(builder.build()));
        } catch (IOException e) {
            // As with pull, an IOException is wrapped, and parse's own SyncException passes
            // through unchanged.
            throw new SyncException("push failed", e);
        }
    }
}
