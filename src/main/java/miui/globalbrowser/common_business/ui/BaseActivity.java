/*
 * Base activity that applies the night mode setting from AppConfig on create, on start and on
 * configuration change. It can also send the back key to a new browser tab. Subclasses turn that
 * back behavior on by overriding isBackInterceptEnabled.
 */
package miui.globalbrowser.common_business.ui;

import android.content.res.Configuration;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;

import miui.globalbrowser.common_business.intent.IntentUtils;
import miui.globalbrowser.common_business.provider.api.AppConfig;
import miui.globalbrowser.common_business.transaction.runtime.ServiceManager;

/**
 * 通用 Activity 基类，包括状态栏颜色设置、返回键拦截等。
 */
public class BaseActivity extends miui.support.app.BaseActivity {

    protected boolean isBackInterceptEnabled() {
        return false;
    }


    /**
     * Sets AppCompat's app-wide default night mode from AppConfig's night read mode. Without an
     * AppConfig service nothing changes.
     */
    private void applyStatusBarColor() {
        AppConfig appConfig = ServiceManager.getService(AppConfig.class);
        if (appConfig == null) {
            return;
        }

        AppCompatDelegate.setDefaultNightMode(appConfig.isNightReadMode() ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the mode is already set when the base class creates the
        // activity.
        applyStatusBarColor();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        applyStatusBarColor();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        applyStatusBarColor();
    }

    @Override
    protected boolean handleBackPressed() {
        if (isBackInterceptEnabled()) {
            AppConfig appConfig = ServiceManager.getService(AppConfig.class);
            if (appConfig != null && appConfig.isContextFlagSet()) {
                finish();
                return IntentUtils.openBrowserNewTab(this);
            }
        }

        return false;
    }

}
