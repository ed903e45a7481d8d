/*
 * Adds nothing to YtbSubscribeWebFeedView; the single constructor forwards the context.
 */
package miui.globalbrowser.news;

import android.content.Context;

import miui.globalbrowser.news.view.YtbSubscribeWebFeedView;

/**
 * The subscriptions feed as a channel of the home page's video tab.
 */
public class YtbSubscribeWebFeedViewInVideoTab extends YtbSubscribeWebFeedView {
    public YtbSubscribeWebFeedViewInVideoTab(Context context) {
        super(context);
    }
}
