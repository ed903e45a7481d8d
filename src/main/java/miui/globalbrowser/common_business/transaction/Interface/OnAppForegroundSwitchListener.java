/*
 * Callback that receives the foreground flag and the activity when the app switches.
 */
package miui.globalbrowser.common_business.transaction.Interface;

import android.app.Activity;

public interface OnAppForegroundSwitchListener {
    void onSwitchToForeground(boolean isForeground, Activity activity);
}
