/*
 * Turns a video list page shown in a WebView into feed items by running scripts from a list config
 * and reading what those scripts post back. fetchInstructions looks up the config for the current
 * url off the main thread. injectScript runs the config's data script, and loadMore runs its
 * next-page script. The page scripts call the bridge registered in the constructor, which forwards
 * page data, end of list and owner details as messages to YtmListHandler on the main looper.
 * parseList turns a JSON array of videos into items, using loadedIds to drop videos already
 * accepted since the last injectScript.
 */
package miui.globalbrowser.news.webconverter.loader;

import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.common.retrofit.error.EmptyException;
import miui.globalbrowser.common.retrofit.error.NoNetworkException;
import miui.globalbrowser.common.retrofit.error.ParseException;
import miui.globalbrowser.common.util.NetworkUtil;
import miui.globalbrowser.common.util.WebViewUtils;
import miui.globalbrowser.news.webconverter.BaseConverterPresenter;
import miui.globalbrowser.news.webconverter.ConverterManager;
import miui.globalbrowser.news.model.feed.ListItem;
import miui.globalbrowser.news.model.feed.VideoListItem;
import miui.globalbrowser.news.webconverter.model.SubscribeInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YtmListPresenter extends BaseConverterPresenter<YtmListConfig> {

    public interface OwnerInfoListener {
        void onOwnerInfo(SubscribeInfo info);
    }

    /**
     * One owner record shared by the bridge and the handler: bridge calls change it in place, and
     * each owner message carries this same instance.
     */
    private SubscribeInfo ownerInfo = new SubscribeInfo();
    private OwnerInfoListener listener;

    public YtmListPresenter(WebView webView) {
        super(webView);
        // The page scripts reach the bridge methods below under this name. Those methods run on a
        // WebView background thread, not the main thread, so they hand their results to the
        // handler.
        this.webView.addJavascriptInterface(new YtmListJsBridge(), "browser_youtube_js_bridge");
    }

    @Override
    protected LoaderHandler createHandler() {
        // Messages are handled on the main looper, so listener callbacks and the base handling run
        // on the UI thread.
        return new YtmListHandler(Looper.getMainLooper(), this);
    }

    @Override
    protected Observable<YtmListConfig> fetchInstructions() {
        // The network check and config lookup run on an io thread, and the result is delivered on
        // the main thread. No network gives NoNetworkException, and no config for the url gives
        // ParseException.
        return Observable.<YtmListConfig>create(emitter -> {
            if (!NetworkUtil.hasNetwork(AppInfo.getAppContext())) {
                emitter.onError(new NoNetworkException());
            } else {
                YtmListConfig ytmListConfig = ConverterManager.getInstance()
                        .getSearchConfig(url);
                if (ytmListConfig != null) {
                    emitter.onNext(ytmListConfig);
                    emitter.onComplete();
                } else {
                    emitter.onError(new ParseException());
                }
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    @Override
    protected void injectScript(WebView webView) {
        // Dedup starts fresh for each injected page, so a video accepted on an earlier page is
        // accepted again.
        loadedIds.clear();
        WebViewUtils.evaluateJavascript(webView, instructions.getDataJs, res -> {
            // The script must evaluate to true. evaluateJavascript reports results as JSON text,
            // so null, false or any other value counts as a failed page.
            if (!TextUtils.equals(res, "true")) {
                Log.d("YTMList", "get page failed");
                if (loadListener != null) {
                    loadListener.fail(new ParseException());
                }
            }
        });
    }

    @Override
    public void loadData(String pageUrl, String pageName, boolean reset) {
        // Clears the previous owner's name before the base load, so the old name does not carry
        // over to the new page.
        ownerInfo.setName("");
        super.loadData(pageUrl, pageName, reset);
    }

    @Override
    public void destroy() {
        super.destroy();
        listener = null;
        webView = null;
    }

    /**
     * A list can load more while its plan has a script for the next page.
     */
    public boolean hasMore() {
        // Before any config has been fetched, and after a failed loadMore fetch clears
        // instructions, this reports true.
        return instructions == null || !TextUtils.isEmpty(instructions.loadMoreJs);
    }

    public void setListener(OwnerInfoListener listener) {
        this.listener = listener;
    }

    /**
     * Builds one video item per entry that is an object and has a videoId not already in
     * loadedIds. Every accepted id is added to loadedIds, so later entries and later calls treat
     * it as a duplicate.
     */
    @Override
    protected List<ListItem> parseList(String data) {
        try {
            List<ListItem> result = new ArrayList<>();
            JSONArray array = new JSONArray(data);
            int length = array.length();
            // An empty array yields an empty list, not null.
            if (length == 0) {
                Log.d("YTMList", "parseData empty array");
                return result;
            }
            int duplicate =  0;
            for (int i = 0; i < length; ++i) {
                JSONObject object = array.optJSONObject(i);
                if (object == null) {
                    Log.d("YTMList", "parseData empty item");
                    continue;
                }
                VideoListItem item = new VideoListItem(ListItem.ItemType.YOUTUBE_VIDEO);
                item.url = object.optString("url");
                String videoId = object.optString("videoId");
                if (!TextUtils.isEmpty(videoId)) {
                    // A repeated id counts as a duplicate; the count decides below whether a page
                    // with no new items still returns a list.
                    if (loadedIds.contains(videoId)) {
                        ++duplicate;
                        continue;
                    } else {
                        item.setVideoId(videoId);
                        loadedIds.add(videoId);
                    }
                } else {
                    continue;
                }
                item.setImage(object.optString("image"));
                item.title = object.optString("title");
                item.setDuration(object.optString("duration"));

                // The subtitle is views and time joined by a middle dot. For example, "1K views"
                // with "2 days ago" gives "1K views · 2 days ago". With no time, the trailing " ·
                // " is cut, leaving "1K views".
                StringBuilder builder = new StringBuilder();
                String views = object.optString("views");
                if (!TextUtils.isEmpty(views)) {
                    builder.append(views).append(" \u00b7 ");
                }
                String time = object.optString("time");
                if (!TextUtils.isEmpty(time)) {
                    builder.append(time);
                }
                String s  = builder.toString();
                if (!TextUtils.isEmpty(s)) {
                    if (s.endsWith(" \u00b7 ")) {
                        s = s.substring(0, s.lastIndexOf(" \u00b7 "));
                    }
                    item.setSubtitle(s);
                }
                result.add(item);
            }
            Log.d("YTMList", "parseData duplicate " + duplicate + " total" + length);
            // && binds before ||, and duplicate never exceeds length. So the list is returned when
            // any item was built or any duplicate was seen. A page whose entries were all skipped
            // for other reasons returns null, as does invalid JSON.
            if (duplicate > 0 && duplicate <= length || result.size() > 0) {
                return result;
            }
            return null;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void justLoad(String tab, String months, Set<String> set) {

    }

    /**
     * Returns at once while a load is running, and sets loading before checking the url; an empty
     * url fails with EmptyException. Otherwise it refetches the config on the WebView's UI thread,
     * runs the next-page script and starts the base timeout.
     */
    public void loadMore(String pageUrl, String pageName) {
        Log.d("YTMList", "loadMore");
        if (isLoading()) {
            return;
        }
        loading = true;
        if (TextUtils.isEmpty(url)) {
            if (loadListener != null) {
                loadListener.fail(new EmptyException());
            }
            return;
        }
        webView.post(() -> disposables.add(fetchInstructions().subscribe(config -> {
            // The fresh config replaces instructions before its script runs, so hasMore reflects
            // the latest plan.
            this.instructions = config;
            WebViewUtils.evaluateJavascript(webView, config.loadMoreJs, null);
            startTimeout();
        }, t -> {
            Log.d("YTMList", "load more no instructions");
            // Clearing instructions on a failed fetch makes hasMore report true again.
            instructions = null;
            if (loadListener != null) {
                loadListener.fail(t);
            }
        })));
    }

    /**
     * Sends only once the owner record is valid; the handler then gives this same instance to the
     * listener on the main thread.
     */
    private void notifyOwnerInfoChanged() {
        if (ownerInfo.isValid()) {
            Message msg = Message.obtain();
            // owner info update
            msg.what = 8;
            msg.obj = ownerInfo;
            handler.sendMessage(msg);
        }
    }

    private class YtmListJsBridge {
        @JavascriptInterface
        public void parseHtml(String data) {
            // Empty payloads are dropped without sending a message.
            if (TextUtils.isEmpty(data)) {
                return;
            }
            Message msg = Message.obtain();
            // page data ready for parsing
            msg.what = 4;
            msg.obj = data;
            handler.sendMessage(msg);
        }

        @JavascriptInterface
        public void allLoaded() {
            Log.d("YTMList", "allLoaded");
            // no more data to load
            handler.sendEmptyMessage(7);
        }

        /**
         * Merges the posted JSON into ownerInfo. Only non-empty strings overwrite fields, and
         * subscribed changes only when the key is present. Malformed JSON leaves the record
         * unchanged but still triggers a notify.
         */
        @JavascriptInterface
        public void updateOwnerInfo(String json) {
            Log.d("YTMList", "updateOwnerInfo " + json);
            try {
                JSONObject object = new JSONObject(json);
                String name = object.optString("name");
                if (!TextUtils.isEmpty(name)) {
                    ownerInfo.setName(name);
                }
                String subhead = object.optString("subhead");
                if (!TextUtils.isEmpty(subhead)) {
                    ownerInfo.setSubhead(subhead);
                }
                String profileIcon = object.optString("profileIcon");
                if (!TextUtils.isEmpty(profileIcon)) {
                    ownerInfo.setIcon(profileIcon);
                }
                String headerImg = object.optString("headerImg");
                if (!TextUtils.isEmpty(headerImg)) {
                    ownerInfo.setHeaderImg(headerImg);
                }
                if (object.has("subscribed")) {
                    ownerInfo.setSubscribed(object.optBoolean("subscribed", false));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            notifyOwnerInfoChanged();
        }

        @JavascriptInterface
        public void setHeaderImg(String src) {
            Log.d("YTMList", "setHeaderImg " + src);
            // Unlike updateOwnerInfo, these setters overwrite the field even with an empty value.
            ownerInfo.setHeaderImg(src);
            notifyOwnerInfoChanged();
        }

        @JavascriptInterface
        public void setProfileIcon(String src) {
            Log.d("YTMList", "setProfileIcon " + src);
            ownerInfo.setIcon(src);
            notifyOwnerInfoChanged();
        }
    }

    /**
     * Handles owner updates (what 8) itself and passes every other message code to the base
     * handling.
     */
    protected static class YtmListHandler extends LoaderHandler {
        YtmListHandler(Looper looper, BaseConverterPresenter<?> containerRef) {
            super(looper, containerRef);
        }

        @Override
        public void handleMessage(Message msg) {
            if (presenter == null) {
                return;
            }
            YtmListPresenter listPresenter = (YtmListPresenter) presenter;
            switch (msg.what) {
                case 8:
                    if (listPresenter.listener != null) {
                        listPresenter.listener.onOwnerInfo(listPresenter.ownerInfo);
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }
}
