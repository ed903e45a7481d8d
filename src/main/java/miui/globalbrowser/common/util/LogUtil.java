/*
 * Wraps android.util.Log so that every level except f writes only while DEBUG is true; f always
 * logs at info level. DEBUG starts false and is set from a config file when the class is first
 * loaded. Because it is public, other code can also change it later.
 */
package miui.globalbrowser.common.util;

import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class LogUtil {
    public static boolean DEBUG = false;

    public LogUtil() {
    }

    public static void v(String tag, String msg) {
        if(DEBUG) {
            Log.v(tag, msg);
        }

    }

    public static void d(String tag, String msg) {
        if(DEBUG) {
            Log.d(tag, msg);
        }

    }

    public static void d(String tag, String msg, Throwable ex) {
        if(DEBUG) {
            Log.d(tag, msg, ex);
        }

    }

    public static void i(String tag, String msg) {
        if(DEBUG) {
            Log.i(tag, msg);
        }

    }

    public static void w(String tag, String msg) {
        if(DEBUG) {
            Log.w(tag, msg);
        }

    }

    public static void w(String tag, String msg, Throwable ex) {
        if(DEBUG) {
            Log.w(tag, msg, ex);
        }

    }

    public static void e(String tag, String msg) {
        if(DEBUG) {
            Log.e(tag, msg);
        }

    }

    public static void e(String tag, String msg, Throwable ex) {
        if(DEBUG) {
            Log.e(tag, msg, ex);
        }

    }

    public static void f(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static boolean enable() {
        return DEBUG;
    }

    static {
        // Debug logging is switched on by a "debug=true" line in the config file
        File configFile = new File("/sdcard/browser/config");
        if(configFile.exists() && configFile.isFile()) {
            FileReader configReader = null;
            BufferedReader bufferedReader = null;

            String line;
            try {
                configReader = new FileReader(configFile);
                bufferedReader = new BufferedReader(configReader);

                // Scanning stops at the end of the file or at the first empty line, so a
                // debug=true placed after a blank line is ignored. Spaces around each line are
                // trimmed before the comparison.
                for(line = bufferedReader.readLine(); !TextUtils.isEmpty(line); line = bufferedReader.readLine()) {
                    if(line.trim().equals("debug=true")) {
                        DEBUG = true;
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if(configReader != null) {
                        configReader.close();
                    }
                } catch (IOException e) {
                    ;
                }

                try {
                    if(bufferedReader != null) {
                        bufferedReader.close();
                    }
                } catch (IOException e) {
                    ;
                }

            }
        }
    }
}
