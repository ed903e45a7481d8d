/*
 * Subscribes to or unsubscribes from a YouTube channel shown in a WebView and reports the outcome
 * to a SubscriptionListener on the main thread. attach stores the channel URL, registers the JS
 * bridge and creates the main-looper handler. loadSubscribeState then fetches a SubscribeConfig
 * off the main thread and runs its script, and a "true" reply becomes onReady. changeSubscription
 * calls page functions whose results come back through the bridge as message codes, which the
 * handler passes to the listener. attach must run before loadSubscribeState or release, because
 * both use the handler.
 */
package miui.globalbrowser.news.webconverter.model;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;

import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.common.retrofit.error.NoNetworkException;
import miui.globalbrowser.common.retrofit.error.ParseException;
import miui.globalbrowser.common.util.NetworkUtil;
import miui.globalbrowser.common.util.WebViewUtils;
import miui.globalbrowser.news.login.YoutubeSignInChecker;
import miui.globalbrowser.news.webconverter.ConverterManager;

public class YoutubeSubscriber {
    private String channelUrl;
    private SubscribeConfig config;
    private SubscribeHandler handler;
    private SubscriptionListener listener;
    private CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Static, so every instance shares it. Any changeSubscription call that finds a config sets
     * it, and only resetSubscriptionChanged clears it.
     */
    private static boolean subscriptionChanged;

    public static void resetSubscriptionChanged() {
        YoutubeSubscriber.subscriptionChanged = false;

    }

    /**
     * Emits NoNetworkException when there is no network, ParseException when ConverterManager has
     * no config for channelUrl, and otherwise exactly one config. The lookup runs on the io
     * scheduler and results arrive on the main thread.
     */
    private Observable<SubscribeConfig> createConfigSource() {
        return Observable.<SubscribeConfig>create(emitter -> {
            if (!NetworkUtil.hasNetwork(AppInfo.getAppContext())) {
                emitter.onError(new NoNetworkException());
            } else {
                SubscribeConfig config =
                        ConverterManager.getInstance().getSubscribeConfig(channelUrl);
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

    public static boolean isSubscriptionChanged() {
        return subscriptionChanged;
    }


    /**
     * Nulling the listener and releasing the handler means messages still queued, or sent later by
     * the page, reach no listener. Pending config fetches are then disposed.
     */
    public void release() {
        listener = null;
        handler.release();
        channelUrl = null;
        disposables.dispose();
    }

    public void attach(String channelUrl, WebView webView) {
        this.channelUrl = channelUrl;
        webView.addJavascriptInterface(new SubscribeJsBridge(), "browser_youtube_subscribe_js_bridge");
        handler = new SubscribeHandler(Looper.getMainLooper(), this);
    }


    /**
     * Clearing first drops any earlier fetch still in flight, so only the newest config is stored.
     * A fetch error leaves config null, which makes a later changeSubscription report ERROR_PARSE.
     */
    public void loadSubscribeState(WebView webView) {
        disposables.clear();
        disposables.add(createConfigSource().subscribe(subscribeConfig -> {
                    Log.d("YTMSubscriber", "prepared");
                    this.config = subscribeConfig;
                    WebViewUtils.evaluateJavascript(webView, config.jsFunction,
                            value -> {
                                if (TextUtils.equals("true", value)) {
                                    handler.sendEmptyMessage(SUBSCRIBE_READY);
                                }
                            });

                },
                error -> this.config = null)
        );

    }

    /**
     * Page script calls these under the name browser_youtube_subscribe_js_bridge. They run on a
     * WebView background thread, so each one only posts a code to the main-looper handler rather
     * than calling the listener directly.
     */
    private class SubscribeJsBridge {
        @JavascriptInterface
        public void needLogin() {
            Log.d("YTMSubscriber", "needLogin");
            if (handler != null) {
                handler.sendEmptyMessage(SUBSCRIBE_NEED_LOGIN);
            }
        }

        @JavascriptInterface
        public void subscribed() {
            Log.d("YTMSubscriber", "subscribed");
            if (handler != null) {
                handler.sendEmptyMessage(SUBSCRIBED);
            }
        }

        @JavascriptInterface
        public void unsubscribed() {
            Log.d("YTMSubscriber", "unsubscribed");
            if (handler != null) {
                handler.sendEmptyMessage(UNSUBSCRIBED);
            }
        }

        @JavascriptInterface
        public void noUpdate() {
            Log.d("YTMSubscriber", "noUpdate");
            if (handler != null) {
                Message message = new Message();
                message.what = SUBSCRIBE_ERROR;
                message.arg1 = ERROR_NO_UPDATE;
                handler.sendMessage(message);
            }
        }
    }

    private static final int SUBSCRIBED = 0;
    private static final int UNSUBSCRIBED = 1;
    private static final int SUBSCRIBE_NEED_LOGIN = 2;
    private static final int SUBSCRIBE_ERROR = 3;

    /**
     * These are the error types passed to onError. ERROR_PARSE comes from changeSubscription when
     * it has no config, and ERROR_NO_UPDATE arrives in arg1 when the page calls noUpdate.
     */
    public static final int ERROR_PARSE = 1;
    public static final int ERROR_NO_UPDATE = 2;
    private static final int SUBSCRIBE_READY = 4;


    /**
     * Static, and the subscriber link sits in a field that release clears, so after release every
     * message is dropped. Messages are also dropped while no listener is set, and unknown codes
     * are ignored.
     */
    protected static class SubscribeHandler extends Handler {
        YoutubeSubscriber subscriber;
        SubscribeHandler(Looper looper, YoutubeSubscriber subscriber) {
            super(looper);
            this.subscriber = subscriber;
        }

        void release() {
            removeCallbacksAndMessages(null);
            subscriber = null;
        }

        @Override
        public void handleMessage(Message msg) {
            if (subscriber != null && subscriber.listener != null) {
                switch (msg.what) {
                    case SUBSCRIBED:
                        subscriber.listener.onSubscribed();
                        break;
                    case UNSUBSCRIBED:
                        subscriber.listener.onUnsubscribed();
                        break;
                    case SUBSCRIBE_NEED_LOGIN:
                        subscriber.listener.onNeedLogin();
                        break;
                    case SUBSCRIBE_ERROR:
                        subscriber.listener.onError(msg.arg1);
                        break;
                    case SUBSCRIBE_READY:
                        subscriber.listener.onReady();
                        break;
                }
            }

        }
    }

    public void setListener(SubscriptionListener listener) {
        this.listener = listener;
    }

    /**
     * Needs a config from a successful loadSubscribeState; without one it reports ERROR_PARSE and
     * returns. Subscribing requires the sid cookie, and without it onNeedLogin is called directly
     * and no script runs, though subscriptionChanged is still set. Unsubscribing has no cookie
     * check, and its outcome arrives later through the bridge.
     */
    public void changeSubscription(boolean subscribe, WebView webView) {
        if (config == null) {
            if (listener != null) {
                listener.onError(ERROR_PARSE);
            }
            return;
        }
        if (subscribe) {
            if (YoutubeSignInChecker
                    .hasSidCookie()) {
                WebViewUtils.loadUrl(webView, "javascript:youtubeSubscribe()");
            } else {
                if (listener != null) {
                    listener.onNeedLogin();
                }
            }
        } else {
            WebViewUtils.loadUrl(webView, "javascript:youtubeUnsubscribe()");
        }
        subscriptionChanged = true;
    }

    public interface SubscriptionListener {
        void onSubscribed();

        void onNeedLogin();

        void onUnsubscribed();

        void onError(int errorType);

        void onReady();
    }
}
