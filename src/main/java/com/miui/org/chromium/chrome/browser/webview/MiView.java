/*
 * Common contract for a browsing view that a MiViewHolder hosts and a MiWebViewGroup owns;
 * implementers report page state and keep back-references to both.
 */
package com.miui.org.chromium.chrome.browser.webview;

import android.graphics.Bitmap;
import android.net.http.SslCertificate;

/**
 * @Description: 统一Webview接口
 */
public interface MiView {
    boolean isActiveView();

    boolean isToolbarShown();

    boolean isWebView();

    void loadUrl(String url);

    SslCertificate getCertificate();

    int getProgress();

    String getUrl();

    Bitmap getFavicon();

    String getTitle();

    void reload();

    int getTopPadding();

    MiViewHolder getMiViewHolder();

    void setMiViewHolder(MiViewHolder viewHolder);

    void setMiWebViewGroup(MiWebViewGroup webViewGroup);
}
