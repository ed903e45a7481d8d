/*
 * Shows a dialog suggesting incognito browsing when the user opens a page whose host ends with one
 * of a watched set of domains, and records an analytics event for each outcome. showWarning
 * returns early if a dialog is already open, if incognito mode is already enabled, or if the URL
 * has no host. Otherwise it matches the host against getWarningDomains, checks a stored global
 * prompt counter, and builds the dialog. Confirming calls selectModel(true) on the activity's tab
 * model selector and adds a bookmark for the matched domain on a background thread. The static
 * dialog field stops warnings from overlapping and is cleared when the dialog is dismissed.
 */
package com.miui.org.chromium.chrome.browser.incognito;

import com.miui.org.chromium.chrome.R;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.miui.org.chromium.chrome.browser.BrowserPreferences;
import com.miui.org.chromium.chrome.browser.ChromeActivity;
import com.miui.org.chromium.chrome.browser.bookmark.util.BookmarkHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import miui.globalbrowser.common.threadpool.BackgroundHandler;
import miui.globalbrowser.common_business.analytics.Analytics;
import miui.globalbrowser.common_business.intent.UrlUtils;
import miui.globalbrowser.common_business.provider.KvPrefs;
import miui.support.app.AlertDialogHelper;

public class AdultSiteWarning {
   private static Set<String> defaultDomains = new HashSet<>(Arrays.asList("pornadoo.com", "xnxx.tv", "pornhub.com", "redtube.com", "pornrio.com", "tubxporn.com", "porntv.com", "anyxxx.pro", "xvideos.com", "indianpornvideos.com", "myindianporn.com", "m.xhamster.com", "bangbros.com"));
   /**
    * Non-null only while a warning is on screen. showWarning bails out while it is set, and the
    * dismiss listener sets it back to null.
    */
   private static AlertDialogHelper dialog;

   static void reportAction(String action) {
      reportEvent(action);
   }

   private static void addBookmark(final ChromeActivity activity, final String domain) {
      // The model switch runs on the caller's thread right away. Only the content-resolver
      // bookmark insert is queued on BackgroundHandler.
      activity.getTabModelSelector().selectModel(true);
      BackgroundHandler.execute(new Runnable() {
         @Override
         public void run() {
            BookmarkHelper.addDomainBookmark(activity.getContentResolver(), domain);
         }
      });
   }

   public static Set<String> getWarningDomains() {
      Set<String> result = KvPrefs.getH123Whitelist();
      // A null or empty remote whitelist falls back to the built-in set, so matching never runs
      // against an empty collection.
      return result != null && result.size() > 0 ? result : defaultDomains;
   }

   /**
    * url and domain are ignored. The counter is one global value for all sites, read with a
    * default of 0 and written back plus one.
    */
   private static void incrementPromptCount(String url, String domain) {
      KvPrefs.putIntValue("h123_total_prompt_count", KvPrefs.getIntValue("h123_total_prompt_count", 0) + 1);
   }

   private static boolean shouldPrompt(String url, String domain) {
      int totalPromptCount = KvPrefs.getIntValue("h123_total_prompt_count", 0);
      // Stored counts 0 and 1 allow a prompt and 2 or more refuse it, so at most two warnings are
      // shown in total.
      return totalPromptCount < 2;
   }

   public static void showWarning(final ChromeActivity activity, String url) {
      if (dialog != null) {
         return;
      }

      if (BrowserPreferences.getInstance().isIncognitoModeEnabled()) {
         return;
      }

      final String host = UrlUtils.getHost(url);
      if (TextUtils.isEmpty(host)) {
         return;
      }

      // The last matching domain wins.
      boolean hitFlag = false;
      String domain = "";
      Iterator it = getWarningDomains().iterator();
      while (it.hasNext()) {
         String item = (String)it.next();
         if (host.endsWith(item)) {
            domain = item;
            hitFlag = true;
         }
      }

      if (hitFlag && shouldPrompt(host, domain)) {
         // The count goes up before the dialog is built, so a prompt counts as used even if the
         // user never answers it.
         incrementPromptCount(host, domain);
         final String matchedDomain = domain;
         AlertDialogHelper.DialogBuilder builder = new AlertDialogHelper.DialogBuilder(activity);
         builder.setTitle(R.string.menu_incognito);
         builder.setMessage(activity.getString(R.string.adult_site_incognito_message));
         builder.setPositiveButton(R.string.common_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               addBookmark(activity, matchedDomain);
               reportAction("agreed");
            }
         });
         builder.setNegativeButton(R.string.common_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
               reportAction("cancel");
            }
         });
         builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
               reportAction("cancel");
            }
         });
         builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
               AdultSiteWarning.dialog = null;
            }
         });
         // The field is assigned before show(), so a second showWarning call made while this one
         // is showing finds it non-null and returns.
         dialog = builder.create();
         dialog.show();
         reportEvent("show");
      }
   }

   private static void reportEvent(String op) {
      // Only the "op" key is sent, with the values "show", "agreed" or "cancel". Back-press and
      // outside-tap cancels report "cancel", the same as the negative button.
      Map params = new HashMap();
      params.put("op", op);
      Analytics.trackWithParams("h123_incognito_remind", params);
   }
}
