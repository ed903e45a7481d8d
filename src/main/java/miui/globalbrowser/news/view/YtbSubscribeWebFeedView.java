/*
 * Points the inherited web feed at the subscriptions page under the channel's base URL and turns
 * on the loader's subscription check. All other loading comes from YoutubeWebFeedView through the
 * three overridden hooks.
 */
package miui.globalbrowser.news.view;

import android.content.Context;
import android.util.AttributeSet;

import miui.globalbrowser.news.webconverter.youtubelist.YoutubeListLoader;

/**
 * The feed of the signed-in user's subscriptions: the site's subscriptions page, read only when
 * the page shows that the user has subscriptions.
 */
public class YtbSubscribeWebFeedView extends YoutubeWebFeedView {
    public YtbSubscribeWebFeedView(Context context) {
        this(context, null);
    }

    public YtbSubscribeWebFeedView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected YoutubeListLoader createLoader() {
        YoutubeListLoader loader = super.createLoader();
        loader.setCheckSubscribe(true);
        return loader;
    }

    @Override
    protected String getUrl() {
        return getChannel().url + "/feed/subscriptions?persist_app=1&app=m";
    }

    @Override
    protected String getInstructionKey() {
        // The same path as getUrl, without the query parameters that getUrl adds.
        return getChannel().url + "/feed/subscriptions";
    }
}
