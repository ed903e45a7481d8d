/*
 * Keeps app-wide flags, timestamps, strings and string sets in one private preferences file named
 * "kv_prefs", each behind a getter with a fixed key and a fallback value for when the key was
 * never written. The shared `prefs` field is set only by initPrefs, so that call must come before
 * any other method here, or every accessor throws NullPointerException. All writes use apply(),
 * which updates the in-memory values at once and saves them to disk later. The generic put/get
 * methods accept any key. A few methods combine stored values: the version-update check and the JS
 * downloader whitelist, which seeds itself with a built-in default.
 */
package miui.globalbrowser.common_business.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Base64;

import java.util.HashSet;
import java.util.Set;

import miui.globalbrowser.common_business.intent.PrefKeys;

import org.json.JSONArray;
import org.json.JSONObject;

public class KvPrefs implements PrefKeys {
  /**
   * Static and shared by every caller; it stays null until initPrefs runs, and calling initPrefs
   * again replaces it.
   */
  private static SharedPreferences prefs;

  public static void initPrefs(Context context) {
    // MODE_PRIVATE keeps the file to this app; MODE_MULTI_PROCESS is a deprecated flag that only
    // asks for a reload check when another process has written the file.
    prefs = context.getSharedPreferences("kv_prefs", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
  }

  public static boolean isAutoShowTranslateTips() {
    return prefs.getBoolean("auto_show_translate_tips", true);
  }

  public static long getBackgroundCheckTime() {
    // The key's spelling is part of the stored data; changing it would lose every saved value.
    // Returns 0 when no check was ever recorded, so isVersionUpdateDue is then true.
    return prefs.getLong("pref_key_backgroud_check_time", 0);
  }

  public static long getVersionUpdateInterval() {
    // Falls back to one day (86,400,000 ms) until setVersionUpdateInterval stores another value.
    return prefs.getLong("pref_key_version_update_interval", DateUtils.DAY_IN_MILLIS);
  }

  /**
   * Due when more than the interval has passed, or when the stored time lies in the future, for
   * example after the device clock was set back. Example: last check 1,000 and now 86,401,001 with
   * the default interval gives 86,400,001 > 86,400,000, so it is due. Nothing here records the
   * check time except a putLongValue call with this key.
   */
  public static boolean isVersionUpdateDue() {
    long interval = System.currentTimeMillis() - getBackgroundCheckTime();
    return interval > getVersionUpdateInterval()
        || getBackgroundCheckTime() > System.currentTimeMillis();
  }

  public static boolean isHomeTabInLast() {
    return prefs.getBoolean("home_tab_in_last", true);
  }

  public static boolean isIncognitoHasClicked() {
    // The key is spelled "incongnito" on disk; it must match setIncognitoHasClicked, which can
    // only ever write true.
    return prefs.getBoolean("incongnito_has_clicked", false);
  }

  public static boolean isJsDownloaderConfigEnabled() {
    return prefs.getBoolean("js_downloader_config_enable", true);
  }

  public static boolean isLastTabNavModeGrid() {
    return prefs.getBoolean("is_last_tab_nav_mode_grid", false);
  }

  public static boolean isLocalQuicklinkUpdated() {
    return prefs.getBoolean("local_quicklink_has_updated", false);
  }

  public static boolean isNeedShowGuidePage() {
    return prefs.getBoolean("need_show_guide_page", true);
  }

  public static boolean isShowIncognitoTip() {
    return prefs.getBoolean("pref_show_incognito_tip", true);
  }

  public static boolean isShowDefaultBrowserGuideForDownload() {
    return prefs.getBoolean("show_default_browser_guide_for_download", false);
  }

  public static boolean isDownListRefreshGuide() {
    return prefs.getBoolean("down_list_refresh_guide", true);
  }

  /**
   * A null or empty key is silently ignored, and nothing is written. The same rule holds for
   * putIntValue and putLongValue.
   */
  public static void putBooleanValue(String key, boolean value) {
    if (TextUtils.isEmpty(key)) {
      return;
    }
    prefs.edit().putBoolean(key, value).apply();
  }

  public static void putIntValue(String key, int value) {
    if (TextUtils.isEmpty(key)) {
      return;
    }
    prefs.edit().putInt(key, value).apply();
  }

  public static void putLongValue(String key, long value) {
    if (TextUtils.isEmpty(key)) {
      return;
    }
    prefs.edit().putLong(key, value).apply();
  }

  /**
   * Unlike the other put methods, only a null key is rejected, so an empty key is still written.
   * The value is not trimmed: " a " is stored as it is. A blank value such as "  " becomes null,
   * and putString(key, null) removes the key, so a later getStringValue returns the caller's
   * default.
   */
  public static void putTrimmedString(String key, String value) {
    if (key == null) {
      return;
    }
    if (value != null && value.trim().length() == 0) {
      value = null;
    }
    prefs.edit().putString(key, value).apply();
  }

  public static void setAdblockStatisticsCounts(int value) {
    prefs.edit().putInt("adblock_statistics_counts", value).apply();
  }

  public static void setForwardBlackList(Set<String> value) {
    prefs.edit().putStringSet("pref_app_forward_black_list", value).apply();
  }

  public static void setForwardWhiteList(Set<String> value) {
    prefs.edit().putStringSet("pref_app_forward_white_list", value).apply();
  }

  public static void setAutoShowTranslateTips(boolean value) {
    prefs.edit().putBoolean("auto_show_translate_tips", value).apply();
  }

  public static void setDomainPattern(String value) {
    prefs.edit().putString("pref_domain_pattern", value).apply();
  }

  public static void setDownloadRedDotIdList(Set<String> value) {
    prefs.edit().putStringSet("download_reddot_id_list", value).apply();
  }

  /**
   * A one-way switch: only putBooleanValue with this key can turn the guide back on.
   */
  public static void dismissDownListRefreshGuide() {
    prefs.edit().putBoolean("down_list_refresh_guide", false).apply();
  }

  /**
   * Stores the inverse of its argument. setDownloaderGuideHidden(true) writes
   * need_show_downloader_guide=false, which isNeedShowDownloaderGuide (default true) then reads
   * back.
   */
  public static void setDownloaderGuideHidden(boolean value) {
    prefs.edit().putBoolean("need_show_downloader_guide", !value).apply();
  }

  public static void setFullscreenHostWhiteList(String value) {
    prefs.edit().putString("pref_fullscreen_host_white_list", value).apply();
  }

  public static boolean isFirstOpenForDefaultBrowser() {
    return prefs.getBoolean("first_open_for_default_browser", true);
  }

  public static void setH123Whitelist(Set<String> value) {
    prefs.edit().putStringSet("h123_whitelist", value).apply();
  }

  public static int getAdblockStatisticsCounts() {
    return prefs.getInt("adblock_statistics_counts", 0);
  }

  public static void setHomeTabInLast(boolean value) {
    prefs.edit().putBoolean("home_tab_in_last", value).apply();
  }

  public static Set<String> getForwardBlackList() {
    // Returns null when never stored. A set returned by getStringSet must not be modified by the
    // caller; copy it before making changes.
    return prefs.getStringSet("pref_app_forward_black_list", null);
  }

  public static void setIframeHijackWhiteList(String value) {
    prefs.edit().putString("pref_iframe_hijack_white_list", value).apply();
  }

  public static Set<String> getForwardWhiteList() {
    return prefs.getStringSet("pref_app_forward_white_list", null);
  }

  public static void setIncognitoHasClicked() {
    prefs.edit().putBoolean("incongnito_has_clicked", true).apply();
  }

  /**
   * Unlike the put methods, the get methods do not check the key; they pass it straight to the
   * preferences.
   */
  public static boolean getBooleanValue(String key, boolean defaultVal) {
    return prefs.getBoolean(key, defaultVal);
  }

  public static void setJsDownloaderConfigEnabled(boolean value) {
    prefs.edit().putBoolean("js_downloader_config_enable", value).apply();
  }

  public static void setJsDownloaderVersion(int value) {
    prefs.edit().putInt("js_downloader_version", value).apply();
  }

  public static String getDomainPattern() {
    return prefs.getString("pref_domain_pattern", null);
  }

  public static void setJsDownloaderWhiteList(Set<String> value) {
    prefs.edit().putStringSet("js_downloader_white_list", value).apply();
  }

  public static Set<String> getDownloadRedDotIdList() {
    return prefs.getStringSet("download_reddot_id_list", null);
  }

  public static void setLastLanguage(String value) {
    prefs.edit().putString("last_language", value).apply();
  }

  public static String getFullscreenHostWhiteList() {
    return prefs.getString("pref_fullscreen_host_white_list", null);
  }

  public static void setLastTabMiuihome(boolean value) {
    prefs.edit().putBoolean("last_tab_miuihome", value).apply();
  }

  public static Set<String> getH123Whitelist() {
    return prefs.getStringSet("h123_whitelist", null);
  }

  public static void setLocalQuicklinkUpdated(boolean value) {
    prefs.edit().putBoolean("local_quicklink_has_updated", value).apply();
  }

  public static String getIframeHijackWhiteList() {
    return prefs.getString("pref_iframe_hijack_white_list", null);
  }

  public static void setNeedShowGuidePage(boolean value) {
    prefs.edit().putBoolean("need_show_guide_page", value).apply();
  }

  public static int getIntValue(String key, int defaultVal) {
    return prefs.getInt(key, defaultVal);
  }

  public static void setShowIncognitoTip(boolean value) {
    prefs.edit().putBoolean("pref_show_incognito_tip", value).apply();
  }

  public static int getJsDownloaderVersion() {
    return prefs.getInt("js_downloader_version", 0);
  }

  public static void setReadmodeOrientation(int value) {
    prefs.edit().putInt("pref_readmode_orientation", value).apply();
  }

  public static Set<String> getJsDownloaderWhiteList() {
    // When no whitelist is stored, or it is empty, a default list is built from an embedded Base64
    // JSON object whose "whiteList" array gives the entries. That list is then saved, so later
    // calls read the stored set.
    Set<String> stringSet = prefs.getStringSet("js_downloader_white_list", null);
    if (stringSet == null || stringSet.size() == 0) {
      stringSet = new HashSet<>();
      try {
        // Base64.DEFAULT accepts the embedded "\n" line breaks in the encoded text.
        String whitelistJsonstr = new String(Base64.decode("eyJ3aGl0ZUxpc3QiOlsiaW5zdGFncmFtLmNvbSIsImZhY2Vib29rLmNvbSIsInR3aXR0ZXIuY29t\nIiwidmsuY29tIiwieG54eC50diIsInhueHguY29tIiwieHZpZGVvcy5jb20iLCJwcm9uaHViLmNv\nbSIsInBvcm5odWIuY29tIiwicG9ybmFkb28uY29tIiwiZGFpbHltb3Rpb24uY29tIl19\n",
                Base64.DEFAULT));
        JSONObject whitelistJson = new JSONObject(whitelistJsonstr);
        // optJSONArray returns null if the key is missing; the loop below would then throw, and
        // the catch would handle it.
        JSONArray jsonArray = whitelistJson.optJSONArray("whiteList");
        for (int i = 0; i < jsonArray.length(); i++) {
          stringSet.add(jsonArray.getString(i));
        }
        // Saving happens only after every entry has been added. If any step throws, nothing is
        // saved and the caller gets the set as far as it was filled, which may be empty.
        setJsDownloaderWhiteList(stringSet);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return stringSet;
  }

  public static void setReadmodeTextSize(int value) {
    prefs.edit().putInt("pref_readmode_text_size", value).apply();
  }

  public static String getLastLanguage() {
    // Defaults to an empty string, while the other string getters here default to null.
    return prefs.getString("last_language", "");
  }

  public static void setReadmodeThemePosition(int value) {
    prefs.edit().putInt("pref_readmode_theme_position", value).apply();
  }

  public static long getLongValue(String key, long defaultVal) {
    return prefs.getLong(key, defaultVal);
  }

  public static void setReportNewsFeedType(String value) {
    prefs.edit().putString("report_news_feed_type", value).apply();
  }

  public static int getReadmodeOrientation() {
    // Falls back to portrait orientation until setReadmodeOrientation is called.
    return prefs.getInt("pref_readmode_orientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
  }

  public static void setShowDefaultBrowserGuideForDownload(boolean value) {
    prefs.edit().putBoolean("show_default_browser_guide_for_download", value).apply();
  }

  public static int getReadmodeTextSize() {
    // -1 means no size was ever stored; the same sentinel is used for the theme position below.
    return prefs.getInt("pref_readmode_text_size", -1);
  }

  public static void setFirstOpenForDefaultBrowser(boolean value) {
    prefs.edit().putBoolean("first_open_for_default_browser", value).apply();
  }

  public static int getReadmodeThemePosition() {
    return prefs.getInt("pref_readmode_theme_position", -1);
  }

  public static void setSuggestDeleteIconInterval(long value) {
    prefs.edit().putLong("suggest_delete_icon_interval", value).apply();
  }

  public static String getStringValue(String key, String defaultVal) {
    return prefs.getString(key, defaultVal);
  }

  public static void setSyncConfirmShowed(boolean value) {
    prefs.edit().putBoolean("sync_confirm_showed", value).apply();
  }

  public static long getSuggestDeleteIconInterval() {
    // The fallback 864,000,000 ms equals ten days (864,000,000 / 86,400,000).
    return prefs.getLong("suggest_delete_icon_interval",
        864000000L);
  }

  public static void setVersionUpdateInterval(long value) {
    prefs.edit().putLong("pref_key_version_update_interval", value).apply();
  }

  public static boolean isSwitchSyncBookmark() {
    return prefs.getBoolean("switch_sync_bookmark", true);
  }

  public static void setYoutubeAccountAvatar(String value) {
    prefs.edit().putString("youtube_account_avatar", value).apply();
  }

  public static boolean isSwitchSyncHistory() {
    return prefs.getBoolean("switch_sync_history", true);
  }

  public static void setYoutubeAccountName(String value) {
    prefs.edit().putString("youtube_account_name", value).apply();
  }

  public static void setSwitchSyncBookmark(boolean value) {
    prefs.edit().putBoolean("switch_sync_bookmark", value).apply();
  }

  public static String getYoutubeAccountAvatar() {
    return prefs.getString("youtube_account_avatar", null);
  }

  public static void setSwitchSyncHistory(boolean value) {
    prefs.edit().putBoolean("switch_sync_history", value).apply();
  }

  public static String getYoutubeAccountName() {
    return prefs.getString("youtube_account_name", null);
  }

  public static boolean isNeedShowDownloaderGuide() {
    // Defaults to true, so the guide shows until setDownloaderGuideHidden(true) or a direct write
    // stores false.
    return prefs.getBoolean("need_show_downloader_guide", true);
  }
}
