package miui.globalbrowser.news.detail;

import miui.globalbrowser.news.webconverter.YTMWebView;
import miui.globalbrowser.news.webconverter.model.YoutubeSubscriber;

/**
 * Calls through which the host passes web view, channel and subscription state.
 */
public interface YtbDetailView {
    void updateSubscribeState(int state);

    /**
     * Loads the page's list again. Pages that reload through their empty view leave it alone.
     */
    default void refresh() {
    }

    void onLoginStateChanged();

    void setWebView(YTMWebView webView);

    void setPageSource(String from);

    void setChannelId(String channelId);

    void setSubscriber(YoutubeSubscriber binder);

    /**
     * A subscribe that waited for sign-in may go on now. Pages without one leave it alone.
     */
    default void retryPendingSubscribe() {
    }
}
