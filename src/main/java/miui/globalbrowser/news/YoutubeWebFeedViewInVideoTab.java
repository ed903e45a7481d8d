/*
 * Adds nothing to YoutubeWebFeedView; it only forwards the context to its constructor.
 */
package miui.globalbrowser.news;

import android.content.Context;

import miui.globalbrowser.news.view.YoutubeWebFeedView;

/**
 * The video site's feed as a channel of the home page's video tab.
 */
public class YoutubeWebFeedViewInVideoTab extends YoutubeWebFeedView {
    public YoutubeWebFeedViewInVideoTab(Context context) {
        super(context);
    }
}
