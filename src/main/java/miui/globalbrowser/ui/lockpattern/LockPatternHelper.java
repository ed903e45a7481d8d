/*
 * Keeps the user's lock pattern as a string in the app's shared preferences and checks drawn
 * patterns against it. startLockPattern sends the user to the confirm screen when a pattern is
 * stored, and otherwise to the screen for setting one.
 */
package miui.globalbrowser.ui.lockpattern;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import java.util.List;

import miui.globalbrowser.common.util.ContextUtils;
import miui.globalbrowser.ui.widget.lockpattern.LockPatternUtils;
import miui.globalbrowser.ui.widget.lockpattern.LockPatternView;

public class LockPatternHelper {
    public static boolean checkPattern(List<LockPatternView.Cell> pattern) {
        String lockPattern = getSpLockPattern();
        String inputPattern = LockPatternUtils.patternToString(pattern);
        // The drawn cells are turned into string form and compared with the stored string; when
        // nothing is stored, the stored side is null.
        return TextUtils.equals(lockPattern, inputPattern);
    }

    public static void startLockPattern(Activity activity, int requestCode, int titleRes) {
        String lockPattern = getSpLockPattern();
        // An empty or missing stored value means no pattern has been set yet.
        boolean isSetLockPattern = !TextUtils.isEmpty(lockPattern);
        if (activity != null) {
            if (isSetLockPattern) {
                Intent intent = new Intent(activity, LockPatternConformActivity.class);
                intent.putExtra("lock_pattern_action_bar_title", titleRes);
                // Started for result so the caller receives the outcome under requestCode; a null
                // activity starts nothing.
                activity.startActivityForResult(intent, requestCode);
            } else {
                Intent intent = new Intent(activity, LockPatternSetActivity.class);
                intent.putExtra("lock_pattern_action_bar_title", titleRes);
                activity.startActivityForResult(intent, requestCode);
            }
        }
    }

    public static String getSpLockPattern() {
        return ContextUtils.getAppSharedPreferences().getString("sp_lock_pattern", null);
    }

    public static void setSpLockPattern(String pattern) {
        // apply() writes to disk in the background, but the preferences in memory change at once,
        // so getSpLockPattern sees the new value straight away.
        ContextUtils.getAppSharedPreferences().edit().putString("sp_lock_pattern", pattern).apply();
    }
}
