/*
 * Holds per-view feature toggles, all starting true, and tells a Listener when the refresh toggle
 * is set.
 */
package miui.globalbrowser.common_business.enhancewebview;

public class WebViewState {
    /**
     * Read by EHWebViewFragment to decide whether visibility changes pause and resume the page.
     */
    private boolean swipeRefreshEnabled = true;
    private boolean nightModeEnabled = true;
    private boolean refreshEnabled = true;
    private boolean progressBarEnabled = true;

    private Listener listener;

    public WebViewState(Listener listener) {
        this.listener = listener;
    }

    public boolean isSwipeRefreshEnabled() {
        return swipeRefreshEnabled;
    }

    public boolean isNightModeEnabled() {
        return nightModeEnabled;
    }

    /**
     * Unlike setRefreshEnabled, this does not notify the listener.
     */
    public void setSwipeRefreshEnabled(boolean swipeRefreshEnabled) {
        this.swipeRefreshEnabled = swipeRefreshEnabled;
    }

    public void setRefreshEnabled(boolean refreshEnabled) {
        this.refreshEnabled = refreshEnabled;
        // Fires on every call, even when the value did not change.
        notifyListener();
    }

    private void notifyListener() {
        // A null listener is allowed and makes changes silent.
        if (listener != null) {
            listener.onStateChanged();
        }
    }

    public boolean isRefreshEnabled() {
        return refreshEnabled;
    }

    public boolean isProgressBarEnabled() {
        return progressBarEnabled;
    }

    public interface Listener {
        void onStateChanged();
    }
}
