package com.miui.org.chromium.chrome.browser;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.miui.org.chromium.chrome.browser.tab.Tab;

import miui.globalbrowser.common_business.intent.AppUtils;
import miui.globalbrowser.common_business.enhancewebview.UrlWhitelist;

public class ExternalIntentLauncher {

    private static final UrlWhitelist urlFilter = new UrlWhitelist();

    /**
     * Reads id, appId and ref from the query and starts the download only when startDownload is
     * true. Uri query getters throw UnsupportedOperationException on opaque URIs, and that case
     * starts nothing.
     */
    private static void handleDownloadLink(Context context, String url) {
        if (url != null) {
            try {
                Uri uri = Uri.parse(url);
                String id = uri.getQueryParameter("id");
                String appId = uri.getQueryParameter("appId");
                String ref = uri.getQueryParameter("ref");
                // getBooleanQueryParameter treats "false" or "0" (in any case) as false, any other
                // value as true, and a missing parameter as the default false.
                if (uri.getBooleanQueryParameter("startDownload", false)) {
                    DownloadStarter.start(context, appId, id, ref);
                }
            } catch (UnsupportedOperationException ignored) {
            }
        }
    }

    /**
     * Returns false without starting anything for null or empty input and for any scheme not
     * handled below.
     */
    public static boolean openExternalLink(Context context, String url, Tab contextTab) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }

        if (url.startsWith("tel:")) {
            Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));

            if (AppUtils.isPackageInstalled(context, "com.android.contacts")) {
                dialIntent.setPackage("com.android.contacts");
            }
            try {
                context.startActivity(dialIntent);
                return true;
            } catch (ActivityNotFoundException anfe) {
                return false;
            }
        } else if (url.startsWith("smsto:") || url.startsWith("sms:")) {

            if (url.contains("smsto://") || url.contains("sms://")) {
                url = url.replaceFirst("//", "");
            }
            Uri smsUri = Uri.parse(url);

            boolean havePhoneNumber = false;
            boolean haveSeparatorBody = false;
            String smsBody = null;

            // The flags look at the whole URL, so a "+" anywhere, even inside the body, counts as
            // a phone number marker.
            if (url.contains("+") && url.contains("?")) {
                havePhoneNumber = true;
                haveSeparatorBody = true;
            } else if (url.contains("+")) {
                havePhoneNumber = true;
            } else if (url.contains("?")) {
                haveSeparatorBody = true;
            }

            if (havePhoneNumber) {
                if (haveSeparatorBody) {
                    // Example: sms:+123,456?body=hi?there splits into "+123,456", "body=hi" and
                    // "there". The number becomes 123;456, the body is rejoined as body=hi?there,
                    // url becomes sms:123;456 and sms_body is hi?there.
                    String[] strs = smsUri.getSchemeSpecificPart().split("\\?");

                    String phoneNumber = strs[0];
                    if (!TextUtils.isEmpty(phoneNumber) && phoneNumber.contains("+")) {
                        phoneNumber = phoneNumber.replace("+", "");
                        // Commas are replaced only in the number part; commas inside the body are
                        // kept.
                        if (phoneNumber.contains(",")) {
                            phoneNumber = phoneNumber.replace(",", ";");
                        }
                    }
                    String body;
                    // split removes every "?", so when the body held more than one, they are put
                    // back between the parts and the trailing one is cut off.
                    if (strs.length > 2) {
                        body = "";
                        for (int i = 1; i < strs.length; i++) {
                            body += strs[i] + "?";
                        }
                        body = body.substring(0, body.length() - 1);
                    } else {
                        body = strs.length > 1 ? strs[1] : "";
                    }
                    url = smsUri.getScheme() + ":" + phoneNumber;
                    // A body part that does not start with body= gives a null sms_body.
                    smsBody = body.startsWith("body=") ? body.substring(5) : null;
                } else {
                    // With no "?" the "+" is stripped from the whole URL, for example sms:+123
                    // becomes sms:123.
                    url = url.replace("+", "");
                    if (url.contains(",")) {
                        url = url.replace(",", ";");
                    }
                }
            } else {
                if (haveSeparatorBody) {
                    // Same split and body rebuild as above, except that the number keeps any "+"
                    // characters.
                    String[] strs = smsUri.getSchemeSpecificPart().split("\\?");

                    String phoneNumber = strs[0];
                    if (!TextUtils.isEmpty(phoneNumber) && phoneNumber.contains(",")) {
                        phoneNumber = phoneNumber.replace(",", ";");
                    }
                    String body;
                    if (strs.length > 2) {
                        body = "";
                        for (int i = 1; i < strs.length; i++) {
                            body += strs[i] + "?";
                        }
                        body = body.substring(0, body.length() - 1);
                    } else {
                        body = strs.length > 1 ? strs[1] : "";
                    }
                    url = smsUri.getScheme() + ":" + phoneNumber;
                    smsBody = body.startsWith("body=") ? body.substring(5) : null;
                } else {
                    if (url.contains(",")) {
                        url = url.replace(",", ";");
                    }
                }
            }

            Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            // smsBody stays null unless a body= part was found.
            smsIntent.putExtra("sms_body", smsBody);
            if (AppUtils.isPackageInstalled(context, "com.android.mms")) {
                smsIntent.setPackage("com.android.mms");
            }

            try {
                context.startActivity(smsIntent);
                return true;
            } catch (ActivityNotFoundException anfe) {
                return false;
            }
        } else if (url.startsWith("mailto:")) {
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));

            if (AppUtils.isPackageInstalled(context, "com.android.email")) {
                emailIntent.setPackage("com.android.email");
            }

            try {
                context.startActivity(emailIntent);
                return true;
            } catch (ActivityNotFoundException anfe) {
                return false;
            }
        } else if (url.startsWith("market://") || url.startsWith("mimarket://")) {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            if (AppUtils.isPackageInstalled(context, "com.xiaomi.market")) {
                marketIntent.setPackage("com.xiaomi.market");
            }
            try {
                context.startActivity(marketIntent);
                // The download check runs only after startActivity returned without throwing, and
                // only for a non-null tab whose current URL the whitelist trusts.
                if (contextTab != null) {
                    if (urlFilter.isTrustedUrl(contextTab.getUrl())) {
                        handleDownloadLink(context, url);
                    }
                }
                return true;
            } catch (ActivityNotFoundException anfe) {
                return false;
            }
        }
        return false;
    }
}
