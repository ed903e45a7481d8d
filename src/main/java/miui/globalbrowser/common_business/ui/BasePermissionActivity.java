/*
 * Base activity that owns a PermissionRequester and exposes it as the PermissionHandler that
 * helpers such as FileIntentLauncher look up. It routes permission results to the requester before
 * the framework sees them. getPermissionHandler returns null until onCreate has run. Back presses
 * go to a new browser tab when a subclass overrides shouldInterceptBack to return true.
 */
package miui.globalbrowser.common_business.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import miui.browser.permission.PermissionHandler;
import miui.browser.permission.PermissionHandlerProvider;
import miui.browser.permission.PermissionRequester;
import miui.globalbrowser.common.util.StatusBarUtils;
import miui.globalbrowser.common_business.intent.IntentUtils;
import miui.globalbrowser.common_business.provider.api.AppConfig;
import miui.globalbrowser.common_business.transaction.runtime.ServiceManager;

public abstract class BasePermissionActivity extends AppCompatActivity implements PermissionHandlerProvider {
    /**
     * Created in onCreate and null before that.
     */
    private PermissionRequester permissionRequester;

    /**
     * 获取 Activity 布局资源。
     */
    protected abstract int getLayoutResId();

    /**
     * 检查是否拦截返回键。
     */
    protected boolean shouldInterceptBack() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created after super.onCreate and before the subclass layout from getLayoutResId is set.
        permissionRequester = new PermissionRequester(this);
        setContentView(getLayoutResId());
        StatusBarUtils.setLightStatusBar(this, true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Results the requester claims stop here. All others, and every result arriving before
        // onCreate, go to the superclass.
        if (permissionRequester != null && permissionRequester.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
            return;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Finishes this activity and opens a new browser tab when interception is enabled and the
     * AppConfig flag is set, returning whether the tab opened. A false result lets onBackPressed
     * fall through to default back handling, even after finish was called.
     */
    protected boolean interceptBackPress() {
        if (shouldInterceptBack()) {
            AppConfig appConfig = ServiceManager.getService(AppConfig.class);
            if (appConfig != null && appConfig.isContextFlagSet()) {
                finish();
                return IntentUtils.openBrowserNewTab(this);
            }
        }

        return false;
    }

    @Override
    public void onBackPressed() {
        if (interceptBackPress()) {
            return;
        }

        super.onBackPressed();
    }

    @Override
    public PermissionHandler getPermissionHandler() {
        return permissionRequester;
    }
}
