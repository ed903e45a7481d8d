/*
 * Builds the content URI for the news flow table, using the same authority and path that
 * NewsFlowProvider matches.
 */
package miui.globalbrowser.news.data.db;

import android.net.Uri;

public class NewsFlowContract {
    private static Uri buildUri(String str, String str2) {
        return new Uri.Builder().scheme("content").authority(str).path(str2).build();
    }

    public interface NewsFlowUris {
        public static final Uri CONTENT_URI = NewsFlowContract.buildUri("com.mi.globalbrowser.mini.newsflow", "news");
    }
}
