package miui.globalbrowser.homepage;

import android.content.Context;
import android.os.Message;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Map;

import miui.globalbrowser.homepage.provider.ServerSite;

/**
 * Hooks the host provides so the home page can open URLs, manage WebView windows and show or hide
 * the toolbar.
 */
public interface HomeCallback {
    boolean onCreateWindow(WebView webView, boolean isDialog, boolean isUserGesture, Message message);

    void onCloseWindow(WebView webView);

    void onRequestFocus(WebView webView);

    void onUrlSelected(String url);

    void setToolbarVisible(boolean visible);

    void showServerSites(Context context, ArrayList<ServerSite> arrayList);

    void openUrlWithHeaders(String url, Map<String, String> map);
}
