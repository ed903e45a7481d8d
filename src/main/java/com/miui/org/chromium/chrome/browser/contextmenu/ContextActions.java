/*
 * Contract the long-press menu calls into to carry out an item; it holds no logic itself. Each
 * method takes the pressed link, image or text as a string, with a Referrer where the target page
 * is loaded.
 */
package com.miui.org.chromium.chrome.browser.contextmenu;

import com.google.zxing.Result;
import com.miui.org.chromium.chrome.browser.slots.TabModel;
import com.miui.org.chromium.content_public.common.Referrer;

/**
 * What the long-press menu of a page can do: open a link here, in a new tab or in another app,
 * copy, download or share it, reach a phone number, mail address or place, and read a QR code in
 * an image.
 */
public interface ContextActions {
    /**
     * Told once whether the image held a QR code, with the decoded result.
     */
    interface ResultCallback {
        void onResult(boolean decoded, Result result);
    }

    void openUri(String uri);

    boolean canAddContact();

    boolean canDial();

    boolean canOpenMap();

    boolean canSendEmail();

    void addContact(String string);

    void copyText(String string, int resourceId);

    /**
     * Answers through resultCallback rather than a return value, so the decode may finish after
     * the call returns.
     */
    void decodeQrCode(String qrImageUrl, ResultCallback resultCallback);

    boolean downloadImage(String imageUrl, Referrer referrerInfo);

    void openExternally(String url);

    void openInForeground(String linkUrl, Referrer referrerInfo);

    void openInNewTask(String linkUrl);

    void loadUrl(String url, Referrer referrerInfo);

    void openLinkInTab(String linkUrl, Referrer referrerInfo, TabModel.OpenReason openReason);

    void shareImage(String imageUrl);

    void shareLink(String linkUrl);

    void showTextSelection(String text);
}
