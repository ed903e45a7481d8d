/*
 * Helpers that turn a bundled app asset into a single string and a list of strings into JSON array
 * text. Both always hand back a string instead of throwing, so callers need no null checks on the
 * result.
 */
package com.miui.org.chromium.chrome.browser.adblock;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.json.JSONArray;

public final class AdblockUtils {

    public static String readAsset(Context context, String assetName) {
        BufferedReader reader = null;
        try {
            final StringBuilder sb = new StringBuilder();
            InputStream is = context.getAssets().open(assetName);
            reader = new BufferedReader(new InputStreamReader(is));

            // A newline goes before every line except the first, so line endings become '\n' and
            // there is no trailing newline; e.g. "a\r\nb\n" comes back as "a\nb".
            boolean isFirst = true;
            String line;
            while ((line = reader.readLine()) != null) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    sb.append('\n');
                }
                sb.append(line);
            }
            return sb.toString();
        } catch (Exception ignored) {
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        // Reached only when opening or reading throws; any failure, such as a missing asset,
        // yields an empty string, the same result as an empty asset.
        return "";
    }

    public static String toJsonArray(List<String> inputList) {
        JSONArray jsonArray = new JSONArray();
        // A null list gives "[]" and null items are skipped, so ["a", null, "b"] becomes
        // ["a","b"].
        if (inputList != null) {
            for (String item : inputList) {
                if (item != null) {
                    jsonArray.put(item);
                }
            }
        }
        return jsonArray.toString();
    }
}
