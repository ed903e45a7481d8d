/*
 * Declares what a hosted browser view exposes: links to its holder and group, page URL, title,
 * favicon, progress, visibility and certificate state, and reload.
 */
package com.miui.org.chromium.chrome.browser.webview;

import android.graphics.Bitmap;
import android.net.http.SslCertificate;

public interface IMiView {

    void setMiViewHolder(MiViewHolder tabHolder);
    MiViewHolder getMiViewHolder();

    void setMiWebViewGroup(MiWebViewGroup miWebViewGroup);

    String getUrl();
    String getOriginalUrl();
    String getTitle();
    Bitmap getFavicon();
    int getProgress();
    boolean inForeground();
    boolean hasVisualPainting();
    SslCertificate getCertificate();
    void reload();
}
