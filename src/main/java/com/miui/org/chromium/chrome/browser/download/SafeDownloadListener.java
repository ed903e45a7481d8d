/*
 * Wraps a WebView DownloadListener with a guard against bursts of downloads. onDownloadStart drops
 * downloads whose URL, blob host or page is in a denied set, and records the rest in an
 * IllegalDownloadDetector. A flagged burst shows a block/allow dialog half a second later on the
 * main thread, and anything else goes straight to the subclass's doDownload. While that dialog is
 * pending or shown, further downloads are ignored. Subclasses supply doDownload and getPageUrl.
 */
package com.miui.org.chromium.chrome.browser.download;

import com.miui.org.chromium.chrome.R;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.DownloadListener;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;

import miui.globalbrowser.common.util.LogUtil;
import miui.support.app.AlertDialog;

public abstract class SafeDownloadListener implements DownloadListener {
    IllegalDownloadDetector detector = new IllegalDownloadDetector();
    protected Handler handler;
    /**
     * URLs, or hosts for blob downloads, that the user chose to block; kept for the listener's
     * lifetime.
     */
    private Set<String> mDenied = new HashSet();
    /**
     * True from the moment a dialog is scheduled until it is dismissed.
     */
    private boolean mIllegalDownloadTipShowed = false;
    /**
     * Page URLs whose downloads the user chose to block.
     */
    private Set<String> mPageDenied = new HashSet();
    protected WeakReference<Activity> weakActivity;

    private static class PendingDownload {
        long contentLength;
        String contentDisposition;
        String mimeType;
        String url;
        String userAgent;
    }

    public SafeDownloadListener(Activity activity) {
        this.weakActivity = new WeakReference(activity);
        this.handler = new Handler(Looper.getMainLooper());
    }

    /**
     * Block adds whichever of the result's url and pageUrl are set to the denied sets. Allow
     * clears the detector so the next downloads start a fresh window, then runs only the download
     * that triggered the dialog. Any dismissal resets the tip flag, and touches outside the dialog
     * don't cancel it.
     */
    private void showIllegalDownloadDialog(final PendingDownload pendingDownload, final IllegalDownloadDetector.DetectResult result) {
        if (!isActivityUnavailable()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.weakActivity.get());
            builder.setMessage(R.string.illegal_download_tip);
            builder.setPositiveButton(R.string.illegal_download_block, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    if (!TextUtils.isEmpty(result.url)) {
                        SafeDownloadListener.this.mDenied.add(result.url);
                    }
                    if (!TextUtils.isEmpty(result.pageUrl)) {
                        SafeDownloadListener.this.mPageDenied.add(result.pageUrl);
                    }
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.illegal_download_allow, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    SafeDownloadListener.this.detector.clearRecords();
                    dialog.dismiss();
                    SafeDownloadListener.this.doDownload(pendingDownload.url, pendingDownload.userAgent, pendingDownload.contentDisposition, pendingDownload.mimeType, pendingDownload.contentLength);
                }
            });
            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                public void onDismiss(DialogInterface dialog) {
                    SafeDownloadListener.this.mIllegalDownloadTipShowed = false;
                }
            });
            Dialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }
    }

    protected boolean isActivityUnavailable() {
        if (this.weakActivity.get() == null || this.weakActivity.get().isDestroyed() || this.weakActivity.get().isFinishing()) {
            return true;
        }
        return false;
    }

    /**
     * The entry point for WebView downloads. It is final, so subclasses change behaviour only
     * through doDownload and getPageUrl.
     */
    @Override
    public final void onDownloadStart(final String url, final String userAgent, final String contentDisposition, final String mimeType, final long contentLength) {
        if (!isActivityUnavailable()) {
            String blobUrlHost = null;
            if (this.detector.isBlobUrl(url)) {
                blobUrlHost = this.detector.getBlobUrlHost(url);
            }
            LogUtil.i("SafeWVDownloadListener", "url: " + url + " | pageUrl: " + getPageUrl() + "| blobUrlHost: " + blobUrlHost);
            // For a blob URL the denied check also tries its host, because the detector records
            // blob downloads by host and a block stores that host.
            if (this.mDenied.contains(url) || ((!TextUtils.isEmpty(blobUrlHost) && this.mDenied.contains(blobUrlHost)) || this.mPageDenied.contains(getPageUrl()))) {
                LogUtil.i("SafeWVDownloadListener", "downloadUrl or pageUrl in mDenied set !");
                return;
            }
            LogUtil.i("SafeWVDownloadListener", "mIllegalDownloadTipShowed: " + this.mIllegalDownloadTipShowed);
            if (!this.mIllegalDownloadTipShowed) {
                String pageUrl = getPageUrl();
                // Recording by host makes blob downloads from one host count as the same URL.
                IllegalDownloadDetector.DetectResult r = this.detector.recordAndDetect(TextUtils.isEmpty(blobUrlHost) ? url : blobUrlHost, pageUrl);
                if (r.illegal) {
                    PendingDownload pendingDownload = new PendingDownload();
                    pendingDownload.url = url;
                    getPageUrl();
                    pendingDownload.userAgent = userAgent;
                    pendingDownload.contentDisposition = contentDisposition;
                    pendingDownload.mimeType = mimeType;
                    pendingDownload.contentLength = contentLength;
                    // Set before posting, so downloads that arrive during the 500 ms delay are
                    // dropped rather than recorded.
                    this.mIllegalDownloadTipShowed = true;
                    final PendingDownload pendingDownload2 = pendingDownload;
                    final IllegalDownloadDetector.DetectResult detectResult = r;
                    this.handler.postDelayed(new Runnable() {
                        public void run() {
                            SafeDownloadListener.this.showIllegalDownloadDialog(pendingDownload2, detectResult);
                        }
                    }, 500);
                    return;
                }
                doDownload(url, userAgent, contentDisposition, mimeType, contentLength);
            }
        }
    }

    protected abstract void doDownload(String url, String userAgent, String contentDisposition, String mimeType, long contentLength);

    protected abstract String getPageUrl();
}
