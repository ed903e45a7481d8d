package miui.globalbrowser.news.detail;

import miui.globalbrowser.news.webconverter.YTMWebView;
import miui.globalbrowser.news.webconverter.model.YoutubeSubscriber;

/**
 * Calls through which the host passes web view, channel and subscription state.
 */
public interface YtbDetailView {
    void setHeaderState(int state);

    void onReload();

    void onRefresh();

    void setWebView(YTMWebView webView);

    void setFromSource2(String from);

    void setChannelId2(String channelId);

    void setWebViewBinder(YoutubeSubscriber binder);
}
