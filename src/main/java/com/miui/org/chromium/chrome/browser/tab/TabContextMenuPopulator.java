/*
 * Builds and handles the long-press context menu for a tab's web content, choosing groups and
 * items from the WebView hit-test type and extra string in ContextMenuParams.
 * shouldShowContextMenu filters targets first, buildContextMenu inflates and trims the menu and
 * then lets each tab observer adjust it, and onItemSelected maps the chosen item id to a
 * ContextActions call. For an image inside a link the hit-test extra holds the image source, so
 * the open items ask the WebView for the focused node's href and finish in onFocusNodeHref once
 * the handler gets the reply. A QR decode started while building the menu leaves its result in
 * lastScannedResult for the lens item.
 */
package com.miui.org.chromium.chrome.browser.tab;

import com.miui.org.chromium.chrome.R;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.google.zxing.Result;
import com.miui.org.chromium.chrome.browser.contextmenu.ContextActions;
import com.miui.org.chromium.chrome.browser.contextmenu.ContextMenuHelper;
import com.miui.org.chromium.chrome.browser.contextmenu.ContextMenuParams;
import com.miui.org.chromium.chrome.browser.contextmenu.ContextMenuPopulator;
import com.miui.org.chromium.chrome.browser.slots.TabModel;
import com.miui.org.chromium.chrome.browser.util.PhoneUtils;

import java.net.URLEncoder;
import java.util.Iterator;

import com.miui.org.chromium.content_public.common.Referrer;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common_business.intent.UrlUtils;

public class TabContextMenuPopulator implements ContextMenuPopulator {

    private final Tab tab;
    private final ContextActions actions;
    /**
     * Assigned only by the QR decode callback in buildContextMenu when a URL was found, and never
     * cleared, so it holds the most recent successful decode, not necessarily the one for the
     * image now shown.
     */
    private Result lastScannedResult;
    private Handler handler;

    public TabContextMenuPopulator(Tab tab, ContextActions actions) {
        this.tab = tab;
        this.actions = actions;
        // Tied to the thread that builds the populator. Replies to requestFocusNodeHref arrive
        // here with what == 16, the code set in requestFocusNodeHref.
        this.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 16) {
                    onFocusNodeHref(msg);
                }
            }
        };
    }

    /**
     * Finishes an open action for an image link once the WebView reports the focused node: arg1
     * carries the menu item id and arg2 the hash code of the view that was asked, both set in
     * requestFocusNodeHref.
     */
    private void onFocusNodeHref(Message msg) {
        if (msg == null) {
            return;
        }

        // Ignore replies that belong to another view.
        if (tab == null || tab.getCurrentView() == null || tab.getCurrentView().hashCode() != msg.arg2) {
            return;
        }

        String url = (String) msg.getData().get("url");
        String title = (String) msg.getData().get("title");
        String src = (String) msg.getData().get("src");
        // When the anchor reports no href the image src is used instead; with neither, the action
        // is dropped without feedback.
        if (TextUtils.isEmpty(url)) {
            url = src;
        }

        if (TextUtils.isEmpty(url)) {
            return;
        }

        Referrer referrer = null;

        // The referrer comes from the ContextMenuParams passed as msg.obj; without it the link
        // opens with a null referrer.
        if (msg != null && msg.obj != null && msg.obj instanceof ContextMenuParams) {
            ContextMenuParams info = (ContextMenuParams) msg.obj;
            referrer = info.getReferrer();
        }

        // Only the three open items reach here; any other arg1 does nothing. Background and
        // foreground opening differ only in the OpenReason passed.
        switch (msg.arg1) {
            case R.id.contextmenu_open_in_new_tab:
                actions.openLinkInTab(url, referrer, TabModel.OpenReason.FROM_LONGPRESS_BACKGROUND);
                break;
            case R.id.contextmenu_open_in_new_tab_and_show:
                actions.openLinkInTab(url, referrer, TabModel.OpenReason.FROM_LONGPRESS_FOREGROUND);
                break;
            case R.id.contextmenu_open_in_new_trans_tab:
                actions.openInNewTask(url);
                break;
        }
    }

    // Asks the WebView for the link under the image; the answer comes back to the handler.
    private void requestFocusNodeHref(int itemId, ContextMenuParams info) {
        // Only a WebView can answer the request; for any other view nothing is sent, so the chosen
        // item has no effect.
        if (this.tab != null && this.tab.getCurrentView() != null && (this.tab.getCurrentView() instanceof WebView)) {
            // what 16 routes the reply to onFocusNodeHref, arg1 keeps the item id, arg2 the view's
            // hash code for the view check, and obj the params for the referrer.
            Message msg = this.handler.obtainMessage(16, itemId, this.tab.getCurrentView().hashCode(), info);
            ((WebView) this.tab.getCurrentView()).requestFocusNodeHref(msg);
        }
    }


    /**
     * Returns false for a tap on nothing (UNKNOWN_TYPE) and for an editable text field; every
     * other hit-test type gets a menu.
     */
    @Override
    public boolean shouldShowContextMenu(ContextMenuParams menuInfo) {
        int type = menuInfo.getHitTestResult().getType();

        if (type == WebView.HitTestResult.UNKNOWN_TYPE) {
            LogUtil.i("TabContextMenuPopulator",
                    "We should not show context menu when nothing is touched");
            return false;
        }

        if (type == WebView.HitTestResult.EDIT_TEXT_TYPE) {
            return false;
        }

        return true;
    }

    /**
     * Dispatches on the item id using the hit-test extra, which for a link is its URL and for a
     * phone, email or map target the raw text. It returns false whatever the item.
     */
    @Override
    public boolean onItemSelected(ContextMenuHelper host, ContextMenuParams menuInfo, int item) {

        String extra = menuInfo.getHitTestResult().getExtra();
        int type = menuInfo.getHitTestResult().getType();
        switch (item) {
            case R.id.contextmenu_open_in_new_tab:
                // Here the extra is the image source, so the link's href has to be fetched
                // asynchronously; a plain link opens extra right away in a background tab.
                if (isImageType(type)) {
                    requestFocusNodeHref(R.id.contextmenu_open_in_new_tab, menuInfo);
                } else {
                    actions.openLinkInTab(extra, menuInfo.getReferrer(), TabModel.OpenReason.FROM_LONGPRESS_BACKGROUND);
                }
                break;
            case R.id.contextmenu_open_in_new_tab_and_show:
                if (isImageType(type)) {
                    requestFocusNodeHref(R.id.contextmenu_open_in_new_tab_and_show, menuInfo);
                } else {
                    actions.openLinkInTab(extra, menuInfo.getReferrer(), TabModel.OpenReason.FROM_LONGPRESS_FOREGROUND);
                }
                break;
            case R.id.contextmenu_copy_link:
                actions.copyText(extra, 0);
                break;
            case R.id.contextmenu_dial_url:
                // The number is passed through PhoneUtils.formatNumber before being made a tel:
                // URI.
                actions.openUri("tel:" + PhoneUtils.formatNumber(extra));
                break;
            case R.id.contextmenu_send_mail_url:
                actions.openUri("mailto:" + extra);
                break;
            case R.id.contextmenu_save_link:
                actions.downloadImage(extra, menuInfo.getReferrer());
                break;
            case R.id.contextmenu_share_link:
                actions.shareLink(extra);
                break;
            case R.id.contextmenu_map:
                // The address text is URL-encoded into the query of a geo:0,0 URI, e.g. "1 Main
                // St" becomes geo:0,0?q=1+Main+St.
                actions.openUri("geo:0,0?q=" + URLEncoder.encode(extra));
                break;
            // These raw resource ids share the openInNewTask path with extra as the URL.
            case 2131296524:
            case 2131296526:
            case 2131296527:
                actions.openInNewTask(extra);
                break;
            case R.id.contextmenu_open_in_new_trans_tab:
                if (isImageType(type)) {
                    requestFocusNodeHref(R.id.contextmenu_open_in_new_trans_tab, menuInfo);
                } else {
                    actions.openInNewTask(extra);
                }
                break;
            case R.id.contextmenu_copy_image:
                // buildContextMenu hides this item for phone numbers when canAddContact is false.
                actions.addContact(extra);
                break;
            case R.id.contextmenu_google_lens:
                // Null until some QR decode succeeded; then the decoded text opens in the
                // foreground with the menu's referrer.
                if (lastScannedResult != null) {
                    actions.openInForeground(lastScannedResult.getText(), menuInfo.getReferrer());
                }
                break;
            case R.id.contextmenu_frontend_urls_scan_img:
                actions.openInForeground(extra, menuInfo.getReferrer());
                break;

        }

        return false;
    }

    /**
     * Only an image wrapped in a link counts; a bare IMAGE_TYPE has no href to fetch.
     */
    private boolean isImageType(int type) {
        return type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE;
    }

    /**
     * Inflates the full menu, shows only the groups matching the hit type, adjusts single items
     * per type, then hands the menu to every tab observer. The context must be an Activity,
     * because the inflater is taken from the cast.
     */
    @Override
    public void buildContextMenu(ContextMenu menu,
                  Context context,
                  ContextMenuParams menuInfo) {
        int type = menuInfo.getHitTestResult().getType();
        String extra = menuInfo.getHitTestResult().getExtra();
        ((Activity) context).getMenuInflater().
                inflate(R.menu.chrome_context_menu, menu);

        // Group visibility depends on the type alone, e.g. SRC_IMAGE_ANCHOR_TYPE shows both the
        // image group and the google lens url group, while PHONE_TYPE shows only the link group.
        menu.setGroupVisible(R.id.contextmenu_group_link, type == WebView.HitTestResult.PHONE_TYPE);
        menu.setGroupVisible(R.id.contextmenu_group_email, type == WebView.HitTestResult.EMAIL_TYPE);
        menu.setGroupVisible(R.id.contextmenu_group_map, type == WebView.HitTestResult.GEO_TYPE);
        menu.setGroupVisible(R.id.contextmenu_group_image, type == WebView.HitTestResult.IMAGE_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE);
        menu.setGroupVisible(R.id.context_menu_google_lens_url, type == WebView.HitTestResult.SRC_ANCHOR_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE);

        switch (type) {
            case WebView.HitTestResult.SRC_ANCHOR_TYPE: // anchor tag with url
            case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE: {
                MenuItem openInNewTabItem = menu.findItem(R.id.contextmenu_open_in_new_tab_and_show);
                openInNewTabItem.setVisible(true);

                openInNewTabItem = menu.findItem(R.id.contextmenu_open_in_new_tab);
                openInNewTabItem.setVisible(true);

                // This raw id is hidden for both link types.
                openInNewTabItem = menu.findItem(2131297003);
                openInNewTabItem.setVisible(false);

                if (type == WebView.HitTestResult.SRC_ANCHOR_TYPE) {
                    break;
                }
            }
            // an image inside an anchor also gets the image items
            case WebView.HitTestResult.IMAGE_TYPE: {
                // For restricted URLs the copy-link item is hidden.
                if (UrlUtils.isRestrictedUrl(extra)) {
                    MenuItem item = menu.findItem(R.id.contextmenu_copy_link);
                    item.setVisible(false);
                }

                // The lens item starts hidden; the callback shows it and stores the result only
                // when urlAvailable is true and a result is present, otherwise it stays hidden.
                final MenuItem item = menu.findItem(R.id.contextmenu_google_lens);
                item.setVisible(false);
                actions.decodeQrCode(extra, new ContextActions.ResultCallback() {
                    @Override
                    public void onResult(boolean urlAvailable, Result result) {
                        if (urlAvailable && result != null) {
                            item.setVisible(true);
                            lastScannedResult = result;
                        }
                    }
                });
            }
            break;
            case WebView.HitTestResult.EMAIL_TYPE: // email address
            {
                // The address becomes the menu header, and the send item is dropped when
                // canSendEmail is false.
                menu.setHeaderTitle(extra);
                if (!actions.canSendEmail()) {
                    MenuItem item = menu.findItem(R.id.contextmenu_send_mail_url);
                    item.setVisible(false);
                }
            }
            break;
            case WebView.HitTestResult.GEO_TYPE: // geo address
            {
                menu.setHeaderTitle(extra);
                if (!actions.canOpenMap()) {
                    MenuItem item = menu.findItem(R.id.contextmenu_map);
                    item.setVisible(false);
                }
            }
            break;
            case WebView.HitTestResult.PHONE_TYPE: // phone number
            {
                // The number is URI-decoded first, so a raw %2B1 shows as +1 in the header.
                extra = Uri.decode(extra);
                menu.setHeaderTitle(extra);
                if (!actions.canDial()) {
                    MenuItem item = menu.findItem(R.id.contextmenu_dial_url);
                    item.setVisible(false);
                }
                if (!actions.canAddContact()) {
                    MenuItem item = menu.findItem(R.id.contextmenu_copy_image);
                    item.setVisible(false);
                }
            }
            break;
            default:
                // We should never get here since the menu is not shown when the target is
                // unknown or a text field.
                LogUtil.i("TabContextMenuPopulator", "We should not get here.");
                break;
        }

        // Observers run after the built-in items are settled, so they can add to or change them.
        for (Iterator it = tab.getObservers(); it.hasNext(); ) {
            TabObserver next = (TabObserver) it.next();
            next.onPopulateContextMenu(tab, menu);

        }
    }

}
