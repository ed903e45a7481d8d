/*
 * Base fragment that keeps the application context from onCreate for resource lookups and turns
 * each true user-visible hint into an onVisibleToUser call. Subclasses supply that callback and
 * may override isRefreshable, which defaults to false.
 */
package miui.globalbrowser.homepage;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import core.base.app.activity.lifecycle.AppContextHolder;

public abstract class BrowserHomeBaseFragment extends Fragment {

    private Context appContext;
    private boolean visibleHintSeen;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.appContext = AppContextHolder.getAppContext();
    }

    /**
     * Reads from appContext, which is only set in onCreate, so this must not run before onCreate.
     */
    protected Resources getHomeResources() {
        return this.appContext.getResources();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            this.visibleHintSeen = true;
        }
        if(isVisibleToUser) onVisibleToUser();
    }

    public boolean isRefreshable() {
        return false;
    }

    protected abstract void onVisibleToUser();
}
