/*
 * Loads a YouTube video list from the page open in a WebView and turns it into VideoListItem
 * entries. fetchInstructions looks up a YoutubeListConfig for the current url off the main thread.
 * injectScript, after an optional subscription check, schedules injectPage, which runs the data
 * script and syncs the signed-in account's avatar. The page returns results through the JS bridge
 * to the main-looper handler, and parseList converts the JSON while skipping ids already in
 * loadedIds. loadMore refetches instructions and runs the load-more script, sharing justLoad,
 * loading and instructions with BaseConverterPresenter.
 */
package miui.globalbrowser.news.webconverter.youtubelist;

import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.List;

import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.common.retrofit.error.EmptyException;
import miui.globalbrowser.common.retrofit.error.NoNetworkException;
import miui.globalbrowser.common.retrofit.error.ParseException;
import miui.globalbrowser.common.util.NetworkUtil;
import miui.globalbrowser.common.util.WebViewUtils;
import miui.globalbrowser.common_business.provider.KvPrefs;
import miui.globalbrowser.news.login.YoutubeSignInChecker;
import miui.globalbrowser.news.model.feed.ListItem;
import miui.globalbrowser.news.model.feed.VideoListItem;
import miui.globalbrowser.news.utils.ChannelIdParser;
import miui.globalbrowser.news.webconverter.BaseConverterPresenter;
import miui.globalbrowser.news.webconverter.ConverterManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class YoutubeListLoader extends BaseConverterPresenter<YoutubeListConfig> {
    private boolean checkSubscribe;

    /**
     * Handles code 9 itself by passing the icon source and video id to the profile icon listener,
     * and sends every other code to LoaderHandler. All messages are ignored once presenter is
     * null.
     */
    protected static class ListHandler extends LoaderHandler {
        ListHandler(Looper looper, BaseConverterPresenter loader) {
            super(looper, loader);
        }

        @Override
        public void handleMessage(Message msg) {
            if (presenter == null) {
                return;
            }
            YoutubeListLoader youtubeListLoader = (YoutubeListLoader) presenter;
            switch (msg.what) {
                case 9: // profile icon of a video
                    if (youtubeListLoader.profileIconListener != null) {
                        Bundle bundle = msg.getData();
                        if (bundle != null) {
                            youtubeListLoader.profileIconListener.onProfileIcon(bundle.getString("icon_src"), bundle.getString("video_id"));
                        }
                    }
                    break;
                default:
                    super.handleMessage(msg);

            }
        }
    }
    /**
     * Registers the bridge under the name browser_youtube_js_bridge so that page script can call
     * back into it.
     */
    public YoutubeListLoader(WebView webView) {
        super(webView);
        this.webView.addJavascriptInterface(new YoutubeListJsBridge(), "browser_youtube_js_bridge");
    }

    @Override
    protected Observable<YoutubeListConfig> fetchInstructions() {
        return Observable.<YoutubeListConfig>create(emitter -> {
            if (!NetworkUtil.hasNetwork(AppInfo.getAppContext())) {
                emitter.onError(new NoNetworkException());
            } else {
                YoutubeListConfig config =
                        ConverterManager.getInstance().getListConfig(url);
                if (config != null) {
                    emitter.onNext(config);
                    emitter.onComplete();
                } else {
                    emitter.onError(new ParseException());
                }
            }
        }).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    /**
     * Waits 100 ms on the WebView's queue before injecting. instructions is checked when the
     * delayed task runs, since loadMore can set it to null in the meantime. A data-script reply
     * other than "true" reports ParseException, but the avatar sync and the justLoad completion
     * still run.
     */
    private void injectPage(final WebView webView) {
        if (webView == null) {
            return;
        }
        webView.postDelayed(() -> {
            if (instructions == null) {
                if (loadListener != null) {
                    loadListener.fail(new ParseException());
                }
                return;
            }
            Log.d("YTMList", "inject js");

            WebViewUtils.evaluateJavascript(webView, instructions.getDataJs, value -> {
                if (!TextUtils.equals(value, "true")) {
                    Log.d("YTMList", "get page failed");
                    if (loadListener != null) {
                        loadListener.fail(new ParseException());
                    }
                }
            });
            syncAccount(webView, instructions.getAvatarJs);
            // When justLoad is set, the page counts as finished right after injection, and
            // loading is cleared here.
            if (justLoad) {
                Log.d("YTMList", "just loaded");
                loading = false;
                if (loadListener != null) {
                    loadListener.complete();
                }
            }
        }, 100);
    }

    /**
     * Runs only when the sid cookie is present and the avatar script is non-empty. The reply
     * passes through ChannelIdParser.parse, and an empty result or the literal "null" is ignored.
     * KvPrefs is written only when the value differs from the stored avatar, so repeat loads with
     * the same avatar cause no write.
     */
    private void syncAccount(WebView webView, String getAvatarJs) {
        if (YoutubeSignInChecker.hasSidCookie() && !TextUtils.isEmpty(getAvatarJs)) {
            WebViewUtils.evaluateJavascript(webView, getAvatarJs, value -> {
                if (TextUtils.isEmpty(value)) {
                    return;
                }
                String avatarUrl = ChannelIdParser.parse(value);
                if (TextUtils.isEmpty(avatarUrl) || TextUtils.equals(avatarUrl, "null")) {
                    return;
                }
                if (!TextUtils.equals(avatarUrl, KvPrefs.getYoutubeAccountAvatar())) {
                    KvPrefs.setYoutubeAccountAvatar(avatarUrl);
                }
            });
        }
    }

    @Override
    protected void injectScript(WebView webView) {
        if (checkSubscribe) {
            WebViewUtils.evaluateJavascript(webView, instructions.hasSubscribeJs, value -> {
                if (TextUtils.equals(value, "true")) {
                    injectPage(webView);
                } else {
                    if (loadListener != null) {
                        loadListener.fail(new EmptyException());
                    }
                }
            });
        } else {
            injectPage(webView);
        }
    }

    /**
     * Clearing profileIconListener after the base teardown means later code-9 messages find no
     * listener.
     */
    @Override
    public void destroy() {
        super.destroy();
        profileIconListener = null;
    }

    @Override
    protected List<ListItem> parseList(String html) {
        try {
            List<ListItem> list = new ArrayList<>();

            JSONArray jsonArray = new JSONArray(html);
            int size = jsonArray.length();
            if (size == 0) {
                Log.d("YTMList", "parseData empty array");
                return list;
            }
            JSONObject itemObject;
            VideoListItem item;
            int duplicateCount = 0;
            for (int i = 0; i < size; i++) {
                itemObject = jsonArray.optJSONObject(i);
                if (itemObject == null) {
                    Log.d("YTMList", "parseData empty item");
                    continue;
                }
                item = new VideoListItem(ListItem.ItemType.YOUTUBE_VIDEO);
                item.url = itemObject.optString("url");
                String videoId = itemObject.optString("videoId");
                if (TextUtils.isEmpty(videoId)) {
                    continue;
                } else if (loadedIds.contains(videoId)) {
                    duplicateCount++;
                    continue;
                }
                item.setVideoId(videoId);
                loadedIds.add(videoId);
                item.setImageUrl(itemObject.optString("image"));
                item.title = itemObject.optString("title");
                item.setDuration(itemObject.optString("duration"));
                // Builds "provider · views · time" from whichever parts are non-empty. For
                // example, provider "A", views "10 views" and no time give "A · 10 views · ", and
                // the trailing separator is cut below to leave "A · 10 views".
                StringBuilder builder = new StringBuilder();

                String provider = itemObject.optString("provider");
                if (!TextUtils.isEmpty(provider)) {
                    builder.append(provider);
                    builder.append(" · ");
                }


                String views = itemObject.optString("views");
                if (!TextUtils.isEmpty(views)) {
                    builder.append(views);
                    builder.append(" · ");
                }

                String time = itemObject.optString("time");
                if (!TextUtils.isEmpty(time)) {
                    builder.append(time);
                }

                String des = builder.toString();
                if (!TextUtils.isEmpty(des)) {
                    if (des.endsWith(" · ")) {
                        des = des.substring(0, des.lastIndexOf(" · "));
                    }
                    item.setDesc(des);
                }

                String profileIcon = itemObject.optString("profileIcon");
                if (!TextUtils.isEmpty(profileIcon)) {
                    item.setSourceIcon(toHttpsUrl(profileIcon));
                }
                String channelLink = itemObject.optString("channelLink");
                if (!TextUtils.isEmpty(channelLink)) {
                    item.setChannelLink(channelLink);
                }
                list.add(item);
            }

            // When every entry was a duplicate, the empty list is still returned instead of null.
            // null results only when no usable entry and no duplicate was found.
            if ((duplicateCount > 0 && duplicateCount <= size) || list.size() > 0) {
                return list;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private String toHttpsUrl(String src) {
        if (src.startsWith("https:")) {
            return src;
        }
        return "https:" + src;
    }

    public void load(String pageUrl, String pageName) {
        loadData(pageUrl, pageName, true);
    }

    private ProfileIconListener profileIconListener;

    /**
     * Returns at once while a load is running, and otherwise sets loading before any asynchronous
     * work. On success it clears justLoad, runs loadMoreJs and starts the timeout with loading
     * still set. On failure it clears instructions and loading and reports the error.
     */
    public void loadMore(String pageUrl, String pageName) {
        Log.d("YTMList", "loadMore");
        if (isLoading()) {
            return;
        }
        loading = true;
        // With no current url, EmptyException is reported, then a fresh load starts with the given
        // page.
        if (TextUtils.isEmpty(this.url)) {
            if (loadListener != null) {
                loadListener.fail(new EmptyException());
            }
            justLoad(pageUrl, pageName, null);
        } else {
            webView.post(
                    () -> disposables.add(
                            fetchInstructions().subscribe(data -> {
                                        // Clearing justLoad lets parseHtml accept results from
                                        // the load-more script.
                                        justLoad = false;
                                        this.instructions = data;
                                        WebViewUtils.evaluateJavascript(webView, instructions.loadMoreJs, null);
                                        startTimeout();
                                    },
                                    error -> {
                                        Log.d("YTMList", "load more no instructions");
                                        this.instructions = null;
                                        loading = false;
                                        if (loadListener != null) {
                                            loadListener.fail(error);
                                        }
                                    })
                    )

            );
        }

    }

    /**
     * injectScript reads this when it runs, so it must be set before the page is injected to take
     * effect.
     */
    public void setCheckSubscribe(boolean checkSubscribe) {
        this.checkSubscribe = checkSubscribe;
    }

    public void setProfileIconListener(ProfileIconListener profileIconListener) {
        this.profileIconListener = profileIconListener;
    }

    /**
     * Each method only packs its arguments into a message for the main-looper handler. Code 4
     * carries the list JSON, 7 means the page reported that everything is loaded, and 9 carries a
     * video's profile icon.
     */
    private class YoutubeListJsBridge {
        @JavascriptInterface
        public void parseHtml(String html) {
            // JavascriptInterface calls arrive off the main thread, so the html is posted as
            // message 4 instead of parsed here. Results are dropped while justLoad is set.
            if (TextUtils.isEmpty(html) || justLoad) {
                return;
            }
            Message message = Message.obtain();
            message.what = 4; // parse html
            message.obj = html;
            handler.sendMessage(message);
        }

        @JavascriptInterface
        public void allLoaded() {
            Log.d("YTMList", "allLoaded");

            handler.sendEmptyMessage(7); // all loaded

        }

        /**
         * The source is turned into https before posting, and reaches ListHandler in a Bundle
         * under icon_src and video_id.
         */
        @JavascriptInterface
        public void setProfileIcon(String src, String videoId) {
            Message message = Message.obtain();
            message.what = 9; // profile icon of a video
            Bundle bundle = new Bundle();
            bundle.putString("icon_src", toHttpsUrl(src));
            bundle.putString("video_id", videoId);
            message.setData(bundle);
            handler.sendMessage(message);
        }
    }

    /**
     * Scrolls the page vertically by offset. For example, 300 evaluates window.scrollBy(0,300),
     * and a negative value scrolls up.
     */
    public void scrollBy(int offset) {
        WebViewUtils.evaluateJavascript(webView, "window.scrollBy(0," + offset + ")", null);
    }

    public interface ProfileIconListener {
        void onProfileIcon(String iconSrc, String videoId);
    }

    /**
     * Using the main looper means every bridge message, including code 9, is handled on the UI
     * thread.
     */
    @Override
    protected LoaderHandler createHandler() {
        return new ListHandler(Looper.getMainLooper(), this);
    }

}
