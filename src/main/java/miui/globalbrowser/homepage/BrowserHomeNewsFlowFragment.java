/*
 * News-flow page of the home screen. It inflates its layout, keeps the hosting activity as its
 * context, and registers itself for application-wide activity lifecycle callbacks in onCreate,
 * removing that registration in onDestroy. The lifecycle callbacks and the reload, tab,
 * page-hidden, visibility and refresh hooks have empty bodies, and isLoading always returns false.
 */
package miui.globalbrowser.homepage;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

@SuppressLint("ValidFragment")
public class BrowserHomeNewsFlowFragment extends BrowserHomeBaseFragment implements
        Application.ActivityLifecycleCallbacks {
    private Context hostContext;
    private Handler handler;
    private View rootView;
    private NewsFlowDataSource dataSource;

    public BrowserHomeNewsFlowFragment(NewsFlowDataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * Prefers the activity saved in onCreate, so a context stays available after the fragment is
     * detached; before onCreate it falls back to getActivity.
     */
    @Override
    public Context getContext() {
        return this.hostContext == null ? getActivity() : this.hostContext;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.handler = new Handler();
        this.hostContext = getActivity();
        if (getActivity() != null) {
            getActivity().getApplication().registerActivityLifecycleCallbacks(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        // Unregisters from the Application of the same activity saved in onCreate; when onCreate
        // saw no activity, nothing was registered and this step is skipped.
        if (this.hostContext != null) {
            ((Activity) this.hostContext).getApplication().unregisterActivityLifecycleCallbacks(this);
        }
        super.onDestroy();
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        super.onMultiWindowModeChanged(isInMultiWindowMode);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle bundle) {
        // Inflated with a null parent, so no container is used to build layout parameters for the
        // root of the layout.
        this.rootView = inflater.inflate(R.layout.fragment_layout_news_flow, null);
        return this.rootView;
    }

    public void reload() {
    }

    public void onTabSelected(int i) {

    }

    public void onPageHidden() {
    }

    @Override
    protected void onVisibleToUser() {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {}

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    public boolean isLoading() {
        return false;
    }

    public void onRefresh() {
    }

}
