/*
 * Reads a text file, such as JSON in the app's assets, into a String without parsing it. Decoding
 * as UTF-8 and closing the stream are left to FileUtils.getInputStreamContent.
 */
package miui.globalbrowser.common.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class FileUtil {
    public FileUtil() {
    }

    public static String readJsonFromInputStream(InputStream is) {
        if(is == null) {
            Log.i("FileUtil", "readJsonFromInputStream, is == null");
            return null;
        } else {
            return FileUtils.getInputStreamContent(is);
        }
    }

    public static String readJsonFormAssets(Context context, String filePath) {
        Log.d("FileUtil", "readJsonFormAssets, filePath: " + filePath);
        if(TextUtils.isEmpty(filePath)) {
            Log.i("FileUtil", "filePath is empty !");
            return null;
        } else {
            InputStream inputStream = null;

            try {
                // If the asset cannot be opened, the error is logged and the null stream is still
                // passed on, so the caller gets null.
                inputStream = context.getAssets().open(filePath);
            } catch (IOException e) {
                Log.e("FileUtil", "File doesn\'t exist: " + filePath, e);
            }

            return readJsonFromInputStream(inputStream);
        }
    }
}
