/*
 * Presents the home page as one browser page (a MiView) by hosting a HomeContainer's root view
 * inside this layout. loadUrl reads the tab index from the URL's tabIdx query and asks the
 * container to switch to that tab. When the container changes tab itself, its listener rewrites
 * url through HomeTabUtils, so getUrl follows the tab on screen. Most other MiView calls return
 * fixed values: progress 100, padding 0, no favicon, holder or certificate.
 */
package com.miui.org.chromium.chrome.browser.homepage;

import com.miui.org.chromium.chrome.R;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.miui.org.chromium.chrome.browser.ChromeActivity;
import com.miui.org.chromium.chrome.browser.HomeTabUtils;
import com.miui.org.chromium.chrome.browser.webview.MiView;
import com.miui.org.chromium.chrome.browser.webview.MiViewHolder;
import com.miui.org.chromium.chrome.browser.webview.MiWebViewGroup;

import miui.globalbrowser.homepage.HomeContainer;

public class HomeView extends FrameLayout implements MiView {
    /**
     * Static, so every HomeView shares one title, and each construction reloads it from the
     * resource.
     */
    private static String title;
    private MiWebViewGroup webViewGroup;
    /**
     * Written by loadUrl and by the container's tab listener, so it holds the URL of the home tab
     * last switched to from either side.
     */
    private String url;
    HomeContainer miuiHome;

    public HomeView(ChromeActivity activity, HomeContainer home) {
        super(activity);
        miuiHome = home;
        initView();
    }

    private int parseTabIndex(String url) {
        Uri uri = Uri.parse(url);
        String index = uri.getQueryParameter("tabIdx");
        if (TextUtils.isEmpty(index)) {
            return 2;
        }

        return Integer.valueOf(index);
    }

    private void initView() {
        title = getResources().getString(R.string.main_tab_name);
        addView(miuiHome.getRootView());
        miuiHome.addTabListener(new HomeContainer.TabListener() {
            @Override
            public void onTabChanged(int index) {
                url = HomeTabUtils.getTabUrl(index);
            }
        });
    }

    @Override
    public boolean isToolbarShown() {
        return miuiHome.isHomeVisible();
    }

    @Override
    public void loadUrl(String url) {
        if (TextUtils.isEmpty(url)) return;

        // Because the tab listener also writes url, a request for the tab already shown stops here
        // without a switch.
        if (TextUtils.equals(url, this.url)) return;

        this.url = url;

        int index = parseTabIndex(url);

        miuiHome.switchTab(index, false);
    }

    @Override
    public void reload() {

    }

    @Override
    public boolean isActiveView() {
        // With no group from setMiWebViewGroup the view is never active; with one, the group needs
        // an active tab and this view must be its current MiView.
        if (webViewGroup == null) return false;

        return webViewGroup.hasActiveTab() && this == webViewGroup.getCurrentMiView();
    }

    @Override
    public Bitmap getFavicon() {
        return null;
    }

    public HomeContainer getMiuiHome() {
        return miuiHome;
    }

    public String getOriginalUrl() {
        return getUrl();
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public int getProgress() {
        return 100;
    }

    @Override
    public int getTopPadding() {
        return 0;
    }

    @Override
    public void setMiViewHolder(MiViewHolder viewHolder) {

    }

    @Override
    public MiViewHolder getMiViewHolder() {
        return null;
    }

    @Override
    public SslCertificate getCertificate() {
        return null;
    }

    public void destroy() {
        // The container is torn down here; it is the only resource this view releases.
        if (miuiHome != null) {
            miuiHome.onDestroy();
        }
    }

    @Override
    public boolean isWebView() {
        return false;
    }

    @Override
    public void setMiWebViewGroup(MiWebViewGroup webViewGroup) {
        this.webViewGroup = webViewGroup;
    }
}
