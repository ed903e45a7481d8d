/*
 * Loads a list of video items by opening a configured result page in the WebView, running a
 * configured script in it and parsing the JSON text the page hands back. loadData and loadMore
 * first fetch a YtmPageInfo through fetchInstructions, which checks the network and looks up the
 * config on an io thread, then delivers it on the main thread. The page then calls the JsBridge
 * registered in the constructor, whose methods pass their work to the inherited handler as
 * messages. parseList turns that text into VideoListItem objects and records every accepted video
 * id in loadedIds, so ids seen in earlier loads are skipped until a refresh clears the set.
 */
package miui.globalbrowser.news.webconverter.youtube;

import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.common.retrofit.error.EmptyException;
import miui.globalbrowser.common.retrofit.error.NoNetworkException;
import miui.globalbrowser.common.retrofit.error.ParseException;
import miui.globalbrowser.common.util.NetworkUtil;
import miui.globalbrowser.common.util.WebViewUtils;
import miui.globalbrowser.news.model.feed.ListItem;
import miui.globalbrowser.news.model.feed.VideoListItem;
import miui.globalbrowser.news.webconverter.BaseConverterPresenter;
import miui.globalbrowser.news.webconverter.ConverterManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class YtmListLoader extends BaseConverterPresenter<YtmPageInfo> {

    private class JsBridge {

        @JavascriptInterface
        public void parseHtml(String html) {
            // Empty or null text is dropped without a message, so nothing is parsed for that call.
            if (TextUtils.isEmpty(html)) {
                return;
            }
            Message msg = Message.obtain();
            msg.what = 4;
            msg.obj = html;
            handler.sendMessage(msg);
        }

        @JavascriptInterface
        public void allLoaded() {
            Log.d("YTMList", "allLoaded");
            handler.sendEmptyMessage(7);
        }
    }

    public YtmListLoader(WebView webView) {
        super(webView);
        // Registered before any page is loaded so scripts in the next loaded page find this object
        // as browser_youtube_js_bridge.
        this.webView.addJavascriptInterface(new JsBridge(), "browser_youtube_js_bridge");
    }

    public void loadMore(String page, String key) {
        Log.d("YTMList", "loadMore");
        // isLoading and the loading flag set below keep a second request from starting while one
        // is running.
        if (isLoading()) {
            return;
        }
        loading = true;
        // pageName is only set by loadData, so calling loadMore before any loadData reports
        // EmptyException.
        if (TextUtils.isEmpty(pageName)) {
            if (loadListener != null) {
                loadListener.fail(new EmptyException());
            }
        } else {
            // Posted to the WebView's thread. The config is fetched again and its loadMoreJs runs
            // in the page that is already loaded, instead of loading a new URL.
            webView.post(() -> disposables.add(fetchInstructions()
                    .subscribe(yting -> {
                        instructions = yting;
                        WebViewUtils.evaluateJavascript(webView, yting.loadMoreJs, null);
                        startTimeout();
                    }, error -> {
                        Log.d("YTMList", "load more no instructions");
                        instructions = null;
                        if (loadListener != null) {
                            loadListener.fail(error);
                        }
                    })));
        }
    }

    @Override
    protected Observable<YtmPageInfo> fetchInstructions() {
        return Observable.create((ObservableOnSubscribe<YtmPageInfo>) emitter -> {
            if (!NetworkUtil.hasNetwork(AppInfo.getAppContext())) {
                emitter.onError(new NoNetworkException());
                return;
            }
            YtmPageInfo info = ConverterManager.getInstance().getSearchConfigByUrl(pageName);
            if (info != null) {
                emitter.onNext(info);
                emitter.onComplete();
            } else {
                emitter.onError(new ParseException());
            }
        }).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    protected void injectScript(WebView webView) {
        // instructions is null before the first successful fetch and after any failed one, so
        // there is no script to run.
        if (instructions == null) {
            if (loadListener != null) {
                loadListener.fail(new ParseException());
            }
            return;
        }
        Log.d("YTMList", "inject js");
        // The callback receives the script's result as a string, and anything other than "true" is
        // reported as a parse failure. The list data itself comes later through parseHtml.
        WebViewUtils.evaluateJavascript(webView, instructions.getDataJs, s -> {
            if (!TextUtils.equals(s, "true")) {
                Log.d("YTMList", "get page failed");
                if (loadListener != null) {
                    loadListener.fail(new ParseException());
                }
            }
        });
    }

    @Override
    public void loadData(String page, String key, boolean refresh) {
        Log.d("YTMList", "loadData " + page + " " + refresh);
        if (isLoading()) {
            Log.d("YTMList", "loadData return");
            return;
        }
        loading = true;
        // key selects the config and is what fetchInstructions and loadMore read later; page is
        // the text put into the result URL.
        pageName = key;
        url = page;
        if (refresh) {
            // Refresh forgets earlier ids so videos shown before count as new again; without it
            // they would be skipped as duplicates.
            loadedIds.clear();
        }
        // Disposes subscriptions from an earlier request so its late config result cannot load a
        // URL over this one.
        disposables.clear();
        disposables.add(fetchInstructions().subscribe(info -> {
            instructions = info;
            // resumeTimers resumes layout, parsing and JavaScript timers for all WebViews in the
            // process, not only this one.
            webView.resumeTimers();
            // Example: page "cat videos" replaces "$browser_key" in resultUrl with "cat%20videos".
            String currentUrl = instructions.resultUrl.replace("$browser_key", Uri.encode(page));
            webView.loadUrl(currentUrl);
            Log.d("YTMList", "search " + webView.getUrl());
            startTimeout();
        }, error -> {
            instructions = null;
            if (loadListener != null) {
                loadListener.fail(error);
            }
        }));
    }

    @Override
    protected List<ListItem> parseList(String data) {
        try {
            List<ListItem> items = new ArrayList<>();
            JSONArray jsonArray = new JSONArray(data);
            final int len = jsonArray.length();
            if (len == 0) {
                Log.d("YTMList", "parseData empty array");
                return items;
            }
            int duplicateCount = 0;
            for (int i = 0; i < len; i++) {
                JSONObject obj = jsonArray.optJSONObject(i);
                if (obj == null) {
                    Log.d("YTMList", "parseData empty item");
                    continue;
                }
                // Each object needs a non-empty videoId; objects without one are skipped and are
                // not counted as duplicates.
                VideoListItem item = new VideoListItem(ListItem.ItemType.YOUTUBE_VIDEO);
                item.url = obj.optString("url");
                String id = obj.optString("videoId");
                if (TextUtils.isEmpty(id)) {
                    continue;
                }
                if (loadedIds.contains(id)) {
                    duplicateCount++;
                    continue;
                }
                item.setVideoId(id);
                loadedIds.add(id);
                String img = obj.optString("image");
                item.setImageUrl(img);
                item.title = obj.optString("title");
                item.setDuration(obj.optString("duration"));
                // The description joins provider, views and time. Example: provider "A", views "10
                // views" and an empty time build "A\n10 views · ", and the trailing separator is
                // cut to give "A\n10 views".
                StringBuilder desc = new StringBuilder();
                String author = obj.optString("provider");
                if (!TextUtils.isEmpty(author)) {
                    desc.append(author);
                    desc.append("\n");
                }
                String views = obj.optString("views");
                if (!TextUtils.isEmpty(views)) {
                    desc.append(views);
                    desc.append(" · ");
                }
                String time = obj.optString("time");
                if (!TextUtils.isEmpty(time)) {
                    desc.append(time);
                }
                String d = desc.toString();
                if (!TextUtils.isEmpty(d)) {
                    // endsWith ensures that lastIndexOf finds the trailing separator, so only that
                    // one is removed.
                    if (d.endsWith(" · ")) {
                        d = d.substring(0, d.lastIndexOf(" · "));
                    }
                    item.setDescription(d);
                }
                items.add(item);
            }
            Log.d("YTMList", "parseData duplicate " + duplicateCount + " total" + len);
            // A page made only of duplicates still counts as parsed; otherwise nothing usable means failure
            if ((duplicateCount > 0 && duplicateCount <= len) || items.size() > 0) {
                return items;
            }
            return null;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
}
