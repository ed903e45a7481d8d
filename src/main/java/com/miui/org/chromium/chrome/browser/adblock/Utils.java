/*
 * Static helpers: one turns a list of strings into JSON array text, and the other reads an Android
 * asset into one string. The asset reader swallows any exception, closes its reader in all cases
 * and falls back to an empty string.
 */
package com.miui.org.chromium.chrome.browser.adblock;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;

import org.json.JSONArray;

public final class Utils {
    /**
     * A null or empty list gives "[]", and null elements are dropped, so ["a", null] gives ["a"].
     */
    public static String stringListToJsonArray(List<String> stringArray) {
        JSONArray jsonArray = new JSONArray();
        if (stringArray != null) {
            for (String string : stringArray) {
                if (string != null) jsonArray.put(string);
            }
        }
        return jsonArray.toString();
    }

    public static String readAssetAsString(Context context, String path) {
        BufferedReader bufferedReader = null;
        try {
            StringBuilder stringBuilder = new StringBuilder();
            InputStream in = context.getAssets().open(path);
            // No charset is passed, so bytes are decoded with the platform default charset.
            bufferedReader = new BufferedReader(new InputStreamReader(in));
            String line;
            // Newlines are added only between lines, so "a\nb\n" reads back as "a\nb".
            boolean first = true;
            while ((line = bufferedReader.readLine()) != null) {
                if (first) {
                    first = false;
                } else {
                    stringBuilder.append('\n');
                }
                stringBuilder.append(line);
            }
            return stringBuilder.toString();
        } catch (Exception e) {
        } finally {
            // Safe close a possibly null BufferedReader.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    // Ignore, safe to leak if something bad happened.
                }
            }
        }
        // Reached only after an exception, so an empty string can mean either an empty asset or a
        // failed read.
        return "";
    }
}
