/*
 * Declares the actions a context menu hands to its host, such as downloading, opening links or
 * images, copying text and sharing; the supports methods let callers check whether contacts,
 * calling, maps and email are available.
 */
package com.miui.org.chromium.chrome.browser.contextmenu;

import com.google.zxing.Result;
import com.miui.org.chromium.chrome.browser.slots.TabModel;
import com.miui.org.chromium.content_public.common.Referrer;

public interface ContextMenuItemDelegate {
    boolean startDownload(String url, Referrer referrer);

    void onAddToContacts(String url);

    void onCall(String url);

    void onDisplayMap(String url);

    void onOpenImageUrl(String url, Referrer referrer);

    void onOpenInNewTab(String url, Referrer referrer, TabModel.OpenReason tabLaunchType);

    void onOpenQrCode(String url, Referrer referrer);

    void onSaveToClipboard(String text, int type);

    void onSendEmailMessage(String url);

    void onSetWallpaper(String url);

    void onShareImage(String url);

    boolean supportsAddToContacts();

    boolean supportsCall();

    boolean supportsDisplayMap();

    boolean supportsSendEmailMessage();

    /**
     * Reports through the callback whether the image is a QR code, along with the ZXing decode
     * Result.
     */
    void checkIsQrCode(String imgSrcUrl, CheckQRCodeCallback checkQRCodeCallback);

    public interface CheckQRCodeCallback {
        void onChecked(boolean isQrCode, Result result);
    }

}
