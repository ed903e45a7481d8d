/*
 * Turns text typed into a search box into raw suggestion response strings. After 400 ms without a
 * new value, the trimmed text is put into the configured search URL and fetched on an io thread.
 * Blank text or a missing config yields an empty string, which YtmSearchFunction maps to its empty
 * result.
 */
package miui.globalbrowser.news.webconverter.youtube;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.util.concurrent.TimeUnit;

import miui.globalbrowser.common_business.network.ApiRequest;
import miui.globalbrowser.common_business.network.RetrofitHelper;
import miui.globalbrowser.news.webconverter.ConverterManager;

import io.reactivex.Observable;
import io.reactivex.ObservableSource;
import io.reactivex.ObservableTransformer;
import io.reactivex.schedulers.Schedulers;

public class YtmSearchTransformer implements ObservableTransformer<CharSequence, String> {

    private String pageKey;

    public YtmSearchTransformer(String key) {
        pageKey = key;
    }

    @Override
    public ObservableSource<String> apply(Observable<CharSequence> upstream) {
        // debounce drops any value that is followed by another within 400 ms, so only text that
        // stayed unchanged that long is queried.
        return upstream.debounce(400, TimeUnit.MILLISECONDS)
                .observeOn(Schedulers.io())
                .unsubscribeOn(Schedulers.io())
                .onTerminateDetach()
                .map(charSequence -> {
                    String text = charSequence.toString().trim();
                    if (TextUtils.isEmpty(text)) {
                        return "";
                    }
                    YtmPageInfo pageInfo = ConverterManager.getInstance().getSearchConfigByUrl(pageKey);
                    if (pageInfo == null) {
                        return "";
                    }
                    // Every "$browser_key" in the configured URL becomes the URL-encoded trimmed text.
                    String url = pageInfo.searchUrl.replace("$browser_key", Uri.encode(text));
                    Log.d("YTMSearchTransformer", "query " + url);
                    // The fetch runs synchronously here, on the io thread chosen by observeOn.
                    return RetrofitHelper.fetchString(new ApiRequest.Builder(url).build());
                });
    }
}
