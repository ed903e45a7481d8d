/*
 * Carries out context-menu actions for one tab inside a ChromeActivity. It hands URIs to other
 * apps through intents, probes whether such apps exist, copies text, opens links in the current or
 * a new tab, decodes QR codes, and downloads or shares images. Slow work such as loading bitmaps
 * or saving data URLs runs on BackgroundHandler, and share UI is posted back to the main looper.
 */
package com.miui.org.chromium.chrome.browser.tab;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.zxing.Result;
import com.miui.org.chromium.chrome.browser.BrowserPreferences;
import com.miui.org.chromium.chrome.browser.ChromeActivity;
import com.miui.org.chromium.chrome.browser.contextmenu.ContextActions;
import com.miui.org.chromium.chrome.browser.download.DownloadHelper;
import com.miui.org.chromium.chrome.browser.util.PhoneUtils;
import com.miui.org.chromium.chrome.browser.qrcode.QrDecodeTask;
import com.miui.org.chromium.chrome.browser.share.ShareHelper;
import com.miui.org.chromium.chrome.browser.slots.TabModel;

import core.browser.base.lib.content.load.LoadUrlParams;
import com.miui.org.chromium.content_public.common.Referrer;

import java.io.File;
import java.util.concurrent.ExecutionException;

import miui.globalbrowser.common.threadpool.BackgroundHandler;
import miui.globalbrowser.common.img.ImageLoader;
import miui.globalbrowser.common.util.DensityUtils;
import miui.globalbrowser.common.util.TextSelectionDialog;
import miui.globalbrowser.common.util.SafeToast;
import miui.globalbrowser.common_business.intent.UrlUtils;
import miui.globalbrowser.common_business.intent.IntentUtils;

public class TabContextActions implements ContextActions {
    private final ChromeActivity activity;
    private final Tab tab;
    /**
     * Fetched on first use in copyText and reused after that.
     */
    private ClipboardManager clipboardManager;

    public TabContextActions(final Tab tab, final ChromeActivity activity) {
        this.tab = tab;
        this.activity = activity;
    }

    @Override
    public void openUri(final String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        IntentUtils.startActivity(activity, intent);
    }

    @Override
    public boolean canAddContact() {
        // Builds the same action and type that addContact uses, so true means addContact has an
        // app to start.
        Intent addContact = new Intent(ContactsContract.Intents.Insert.ACTION);
        addContact.setType(ContactsContract.Contacts.CONTENT_TYPE);
        return IntentUtils.canResolveIntent(activity, addContact);
    }

    @Override
    public boolean canDial() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A bare "tel:" URI checks whether any app handles the tel scheme at all.
        intent.setData(Uri.parse("tel:"));
        return IntentUtils.canResolveIntent(activity, intent);
    }

    @Override
    public boolean canOpenMap() {
        // A geo URI with an empty query is only a probe for whether any map app is installed.
        Intent showMapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q="));
        if (IntentUtils.canResolveIntent(activity, showMapIntent)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean canSendEmail() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // A sample mailto URI checks whether an email app is installed.
        intent.setData(Uri.parse("mailto:test@example.com"));
        return IntentUtils.canResolveIntent(activity, intent);
    }

    @Override
    public void addContact(final String string) {
        Intent saveContactIntent = new Intent(ContactsContract.Intents.Insert.ACTION);
        saveContactIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        saveContactIntent.setType(ContactsContract.Contacts.CONTENT_TYPE);
        // For a mailto with several comma-separated recipients, only the first one is stored. Text
        // that is not a mailto goes in as a phone number, normalized when PhoneUtils recognizes it
        // and unchanged otherwise.
        if (MailTo.isMailTo(string)) {
            saveContactIntent.putExtra(ContactsContract.Intents.Insert.EMAIL, MailTo.parse(string).getTo().split(",")[0]);
        } else {
            String phone = PhoneUtils.isPhoneNumber(string) ? PhoneUtils.normalize(string) : string;
            saveContactIntent.putExtra(ContactsContract.Intents.Insert.PHONE, phone);
        }
        IntentUtils.startActivity(activity, saveContactIntent);
    }

    @Override
    public void copyText(final String string, final int resourceId) {
        // The service is looked up lazily, so only the first copy pays for getSystemService.
        if (clipboardManager == null) {
            clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        }
        clipboardManager.setPrimaryClip(ClipData.newPlainText("text", string));
        SafeToast.makeText(activity, 2131821566, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void decodeQrCode(final String qrImageUrl, final ContextActions.ResultCallback resultCallback) {
        // The bitmap load blocks, so it runs on a background thread. A load that throws leaves
        // bitmap null and is reported as a failed decode.
        BackgroundHandler.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    bitmap = ImageLoader.loadBitmap(activity, qrImageUrl);
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (bitmap == null) {
                    resultCallback.onResult(false, null);
                    return;
                }
                // Images larger than the screen in either dimension are rejected without decoding;
                // for example, on a 1080x2340 screen a 1200x800 image fails because 1200 > 1080.
                if (bitmap.getWidth() > DensityUtils.getDisplayMetrics().widthPixels ||
                        bitmap.getHeight() > DensityUtils.getDisplayMetrics().heightPixels) {
                    resultCallback.onResult(false, null);
                } else {
                    QrDecodeTask decodeTask = new QrDecodeTask(bitmap,
                            new QrDecodeTask.DecodeCallback() {
                                @Override
                                public void onFailure() {
                                    resultCallback.onResult(false, null);
                                }

                                @Override
                                public void onSuccess(Result rawResult) {
                                    resultCallback.onResult(true, rawResult);
                                }
                            }
                    );
                    decodeTask.execute();
                }
            }
        });
    }

    @Override
    public boolean downloadImage(final String imageUrl, final Referrer referrerInfo) {
        // Returns false only for an empty URL; both other paths return true as soon as the work is
        // started.
        if (TextUtils.isEmpty(imageUrl)) {
            return false;
        }

        // A data URL is saved to a file in the background, named after the activity title; true is
        // returned before the save finishes.
        if (UrlUtils.isDataUrl(imageUrl)) {
            BackgroundHandler.execute(new Runnable() {
                @Override
                public void run() {
                    DownloadHelper.saveDataUrl(activity.getApplicationContext(), imageUrl, activity.getTitle().toString());
                }
            });
            return true;
        }

        // The file name is derived from the URL and placed under the download path from
        // preferences. referrerInfo must be non-null on this path because its URL is read.
        String suggestedFileName = DownloadHelper.generateImageFileName(imageUrl, null, null);
        String downloadPath = BrowserPreferences.getInstance().getDownloadPath();// 1.获取下载路径
        String fullName = new File(downloadPath, suggestedFileName).getPath();
        DownloadHelper.startDownloadWithOptionalName(activity, referrerInfo.getUrl(), imageUrl, null, null, null, true, suggestedFileName, fullName);
        return true;
    }

    @Override
    public void openExternally(final String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The new-task flag starts the target activity in its own task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(url));
        IntentUtils.startActivity(activity, intent);
    }

    @Override
    public void openInForeground(final String linkUrl, final Referrer referrerInfo) {
        // Uses the same tab-creation path as openLinkInTab, with the long-press foreground reason.
        openLinkInTab(linkUrl, referrerInfo, TabModel.OpenReason.FROM_LONGPRESS_FOREGROUND);
    }

    @Override
    public void openInNewTask(final String linkUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(linkUrl));
        IntentUtils.startActivity(activity, intent);
    }

    @Override
    public void loadUrl(final String url, final Referrer referrerInfo) {
        // Navigates the current tab rather than opening a new one, and carries the referrer along.
        LoadUrlParams loadUrlParams = new LoadUrlParams(url);
        loadUrlParams.setTransitionType(0);
        loadUrlParams.setReferrer(referrerInfo);
        tab.navigate(loadUrlParams);
    }

    @Override
    public void openLinkInTab(final String linkUrl, final Referrer referrerInfo, final TabModel.OpenReason openReason) {
        if (TextUtils.isEmpty(linkUrl)) {
            return;
        }
        LoadUrlParams loadUrlParams = new LoadUrlParams(linkUrl);
        loadUrlParams.setReferrer(referrerInfo);
        // The current tab is passed as the parent, and the new tab copies its incognito state.
        activity.getTabModelSelector().createTab(loadUrlParams, openReason, tab, isIncognito());
    }

    public boolean isIncognito() {
        return tab.isIncognitoEnabled();
    }

    @Override
    public void shareImage(final String imageUrl) {
        if (TextUtils.isEmpty(imageUrl)) {
            return;
        }

        // A data URL must be saved to a file first, because the share is sent with a file path; if
        // saving fails, nothing is shared and nothing is reported.
        if (UrlUtils.isDataUrl(imageUrl)) {
            BackgroundHandler.execute(new Runnable() {
                @Override
                public void run() {
                    File savedFile = DownloadHelper.saveDataUrl(activity.getApplicationContext(), imageUrl, activity.getTitle().toString());
                    if (savedFile == null) {
                        return;
                    }

                    // Sharing starts UI, so it is posted back to the main looper from the
                    // background thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            ShareHelper.shareImage(activity, null, null, imageUrl, savedFile.getPath(), "image_menu");
                        }
                    });
                }
            });
            return;
        }

        BackgroundHandler.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap thumbnail = null;
                try {
                    thumbnail = ImageLoader.loadBitmap(activity, imageUrl);
                } catch (ExecutionException e) {
                    e.printStackTrace();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                // If the bitmap fails to load, the share is dropped silently.
                if (thumbnail == null) {
                    return;
                }

                // thumbnail is assigned more than once, so this final copy is what the main-thread
                // Runnable captures.
                final Bitmap bmp = thumbnail;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ShareHelper.startShare(activity, activity.getString(2131821502), null, imageUrl, bmp, null, "image_menu", "IMAGE");
                    }
                });
            }
        });
    }

    @Override
    public void shareLink(final String linkUrl) {
        if (TextUtils.isEmpty(linkUrl)) {
            return;
        }
        // The link is sent as both the share text and the URL.
        ShareHelper.startShare(activity, linkUrl, null, linkUrl, null, null, "link_menu", "TEXT");
    }

    @Override
    public void showTextSelection(String text) {
        TextSelectionDialog textSelectionDialog = new TextSelectionDialog(activity, text);
        textSelectionDialog.show();
    }
}
