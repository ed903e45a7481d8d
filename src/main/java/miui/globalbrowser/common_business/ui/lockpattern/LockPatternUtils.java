/*
 * Stores the lock pattern as a string in the app's global preferences under "sp_lock_pattern". It
 * compares drawings against that string, and opens either the confirm screen or the setup screen
 * depending on whether a pattern exists.
 */
package miui.globalbrowser.common_business.ui.lockpattern;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import java.util.List;

import miui.globalbrowser.common.util.GlobalContext;
import miui.globalbrowser.ui.widget.lockpattern.LockPatternView;
import miui.globalbrowser.ui.widget.lockpattern.PatternStringUtils;

public class LockPatternUtils {
  public static boolean matchesStoredPattern(List<LockPatternView.Cell> pattern) {
    // Both sides are compared in string form. With no stored pattern, null is compared to a
    // string, and the result is false.
    return TextUtils.equals(getStoredPattern(), PatternStringUtils.patternToString(pattern));
  }

  public static String getStoredPattern() {
    return GlobalContext.getPreferences().getString("sp_lock_pattern", null);
  }

  public static void setStoredPattern(String pattern) {
    GlobalContext.getPreferences().edit().putString("sp_lock_pattern", pattern).apply();
  }

  public static void launchPatternScreen(Activity activity, int requestCode,
                                         int titleResId) {
    // An empty stored string counts as no pattern, so the user is sent to setup.
    boolean isPatternSet = !TextUtils.isEmpty(LockPatternUtils.getStoredPattern());
    // A null activity makes the call do nothing. Either screen reports back to the caller's
    // onActivityResult with the given requestCode.
    if (activity != null) {
      if (isPatternSet) {
        Intent intent = new Intent(activity, LockPatternConformActivity.class);
        intent.putExtra("lock_pattern_action_bar_title", titleResId);
        activity.startActivityForResult(intent, requestCode);
      } else {
        Intent intent = new Intent(activity, LockPatternSetActivity.class);
        intent.putExtra("lock_pattern_action_bar_title", titleResId);
        activity.startActivityForResult(intent, requestCode);
      }
    }
  }
}
