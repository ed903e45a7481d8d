/*
 * Holds the browser's server endpoint strings, content-provider URIs and a cursor column list in
 * one place. Endpoints in URL start out built from the production host fields when the class
 * loads. URL.refreshURL later rewrites every non-final endpoint to point at either the sandbox or
 * the production hosts. Final endpoints keep their load-time value whatever refreshURL is told.
 * The nested interfaces derive provider URIs by appending path segments to a base authority URI.
 */
package miui.globalbrowser.common_business.constants;

import android.net.Uri;

public class Constants {
    public static int QUICK_LINK_FRAGMENT_INDEX = 1;
    /**
     * Left uninitialised, so it starts at 0, while QUICK_LINK_FRAGMENT_INDEX starts at 1; both are
     * mutable and any code may reassign them.
     */
    public static int NEWS_FLOW_FRAGMENT_INDEX;

    public static class URL {
        /**
         * The host fields must stay declared above the endpoints that use them, because static
         * initialisers run in text order and a later host would still be null, giving strings such
         * as "null/bsr/update/".
         */
        public static String BROWSER_API_HOST = "https://api.browser.example";
        public static String SANDBOX_BROWSER_API_HOST = "http://sandbox.api.browser.example";
        public static String SANDBOX_MINT_API_HOST = "http://sandbox.api.lite.example";
        private static String MINT_API_HOST = "https://api.lite.example";
        private static String BROWSER_WEBAPP_HOST = "https://webapp.browser.example";
        private static String BROWSER_EVENT_REPORT_HOST = "https://api.collect.example";
        private static String BROWSER_HOT_HOST = "https://hot.newsfeed.example";
        private static String CONFIG_BROWSER_API_HOST = "https://api.config.example";

        /**
         * Being final but built from non-final fields, this is not a compile-time constant; it is
         * fixed once at class load and refreshURL never changes it.
         */
        public static final String BASIC_VERSION_DATA_SERVER = BROWSER_API_HOST + "/bsr/update/";
        public static final String SERVER_MORNING_API = BROWSER_API_HOST + "/bsr/morning/";
        public static String ADBLOCK_DOWNLOAD_URL = MINT_API_HOST + "/browser/adblock/v1/version";
        /** 首页业务流推荐接口 */
        public static final String HOMEPAGE_INFO_FLOW_URL_ALPHA = BROWSER_HOT_HOST +"/v7/alpha/";
        /** 首页推荐卡片清单 */
        public static String HOME_NEW_CARD_URL = CONFIG_BROWSER_API_HOST +"/browser/hp/v2/layout";
        /** 广告聚合平台接口 */
        public static String ADX_AD_REQUEST_URL = CONFIG_BROWSER_API_HOST +"/browser/ad/v2/pull";
        /** BottomBar底部悬浮图标广告 */
        public static String BOTTOM_BAR_ADS_CONFIG_URL = CONFIG_BROWSER_API_HOST +"/browser/hp/v1/backbutton";
        public static String CUSTOM_HEAD_CARD_URL = CONFIG_BROWSER_API_HOST +"/browser/hp/v1/header";
        public static String KEYWORDS_CONFIG_URL = CONFIG_BROWSER_API_HOST +"/browser/mini/sbox/v1/hotword";
        public static String AUTO_COMPLETE_URL = MINT_API_HOST +"/browser/sbox/v1/site/autocomplete";
        public static String FB_CLICK_REPORT_URL = CONFIG_BROWSER_API_HOST +"/browser/push/v1/site/click";
        public static String FAST_SEARCH_CONFIG_URL = CONFIG_BROWSER_API_HOST +"/browser/mini/hp/v1/search/shortcut";
        public static String SEARCH_ENGINE_CONFIG_URL = MINT_API_HOST + "/browser/hp/v1/search/engine";
        public static String EXTERNAL_SEARCH_ENGINE_CONFIG_URL = CONFIG_BROWSER_API_HOST + "/browser/hp/v1/search/engine/external";
        public static String HOME_SITE_URL = CONFIG_BROWSER_API_HOST + "/browser/hp/v2/topsite";
        public static String BANNER_CONFIG_URL = CONFIG_BROWSER_API_HOST + "/browser/hp/v1/banner";
        public static String QUICKLINK_URL = MINT_API_HOST + "/browser/hp/v1/grid/layout";
        public static final String WEB_QUICKLINK_URL = BROWSER_WEBAPP_HOST +"/v6/";
        /** BottomBar接口 */
        public static String BOTTOM_BAR_BUTTONS_CONFIG_URL = CONFIG_BROWSER_API_HOST + "/browser/hp/v2/toolbar/buttons";
        public static String TRENDING_APPS_CONFIG_URL = CONFIG_BROWSER_API_HOST + "/browser/sbox/v1/ad";
        public static String TOP_SEARCH_URL = CONFIG_BROWSER_API_HOST + "/browser/sbox/v2/hotword";
        public static String LAUNCHER_CONFIG_URL = CONFIG_BROWSER_API_HOST + "/browser/launcher/v1/search";
        /** 首页的选择接口 */
        public static String HOME_PAGE_CONFIG_URL = CONFIG_BROWSER_API_HOST + "/browser/hp/v1/pref";
        public static String HOME_PAGE_SETTINGS_URL = CONFIG_BROWSER_API_HOST + "/browser/mini/hp/v1/setting";
        public static String MINT_SETTINGS_URL = MINT_API_HOST + "/browser/hp/v1/setting";
        public static String NEWS_FEED_CONFIG_URL = CONFIG_BROWSER_API_HOST + "/browser/newsfeed/v1/pref";
        public static String BOOKMARK_LOAD_URL = MINT_API_HOST + "/browser/bookmarks/v1/load";
        public static String BOOKMARK_SAVE_URL = MINT_API_HOST + "/browser/bookmarks/v1/save";
        public static String HISTORY_LOAD_URL = MINT_API_HOST + "/browser/history/v1/load";
        public static String HISTORY_SAVE_URL = MINT_API_HOST + "/browser/history/v1/save";
        public static String HISTORY_DELETE_URL = MINT_API_HOST + "/browser/history/v1/delete";
        public static String HISTORY_CLEAR_URL = MINT_API_HOST + "/browser/history/v1/clear";
        public static String NEWS_FEED_CHANNEL_CONFIG_URL = CONFIG_BROWSER_API_HOST + "/browser/newsfeed/v1/channel/list";
        public static String NEWS_FLOW_URL_CARD = CONFIG_BROWSER_API_HOST + "/browser/newsfeed/v1/channel/card";
        /** 新闻投票接口 */
        public static String NEWS_FLOW_VOTE = CONFIG_BROWSER_API_HOST + "/browser/newsfeed/v1/channel/vote/";
        /** 业务流接口 */
        public static String NEWS_FLOW_URL = "https://api.newsfeed.example/newsfeed/doc/v2.1/list";
        /**
         * The %s is a format slot, so callers fill the append query value with String.format
         * before use.
         */
        public static final String SERVER_CONFIG_URL = BROWSER_API_HOST+"/bsr/pref?append=%s";
        public static final String VERSION_UPDATE_SERVER = BROWSER_API_HOST + "/bsr/ota";
        /** 事件上报接口 */
        public static final String EVENT_REPORT_URL = BROWSER_EVENT_REPORT_HOST + "/collect/event/v2/app/";
        /** 事件上报接口 */
        public static final String EVENT_REPORT_V1_URL = BROWSER_EVENT_REPORT_HOST + "/collect/event/v1/report";


        public static void refreshURL(boolean isSandbox) {
            // Only two hosts are switched; BROWSER_API_HOST, the webapp, event-report and hot
            // hosts stay as they are, which keeps the final endpoints built on them unchanged.
            String host = isSandbox?SANDBOX_BROWSER_API_HOST : CONFIG_BROWSER_API_HOST;
            CUSTOM_HEAD_CARD_URL = host + "/browser/hp/v1/header";
            KEYWORDS_CONFIG_URL = host + "/browser/mini/sbox/v1/hotword";
            HOME_NEW_CARD_URL = host + "/browser/hp/v2/layout";
            FB_CLICK_REPORT_URL = host +"/browser/push/v1/site/click";
            FAST_SEARCH_CONFIG_URL = host + "/browser/mini/hp/v1/search/shortcut";
            EXTERNAL_SEARCH_ENGINE_CONFIG_URL = host + "/browser/hp/v1/search/engine/external";
            BANNER_CONFIG_URL = host + "/browser/hp/v1/banner";
            HOME_PAGE_CONFIG_URL = host + "/browser/hp/v1/pref";
            NEWS_FEED_CONFIG_URL = host + "/browser/newsfeed/v1/pref";
            NEWS_FEED_CHANNEL_CONFIG_URL = host + "/browser/newsfeed/v1/channel/list";
            HOME_PAGE_SETTINGS_URL = host + "/browser/mini/hp/v1/setting";
            // This endpoint sits on its own host rather than host, so both of its variants are
            // written out in full instead of being prefixed.
            NEWS_FLOW_URL = isSandbox?"http://sandbox.api.newsfeed.example/newsfeed/doc/v2.1/list":"https://api.newsfeed.example/newsfeed/doc/v2.1/list";
            NEWS_FLOW_URL_CARD = host + "/browser/newsfeed/v1/channel/card";
            NEWS_FLOW_VOTE = host + "/browser/newsfeed/v1/channel/vote/";

            // HOME_SITE_URL is assigned twice in a row; only the second, v2 topsite value remains
            // after the method returns.
            HOME_SITE_URL = host + "/browser/hp/v1/topsite";
            HOME_SITE_URL = host + "/browser/hp/v2/topsite";
            ADX_AD_REQUEST_URL = host +"/browser/ad/v2/pull";
            BOTTOM_BAR_ADS_CONFIG_URL = host +"/browser/hp/v1/backbutton";
            BOTTOM_BAR_BUTTONS_CONFIG_URL = host +"/browser/hp/v2/toolbar/buttons";
            TRENDING_APPS_CONFIG_URL = host + "/browser/sbox/v1/ad";
            TOP_SEARCH_URL = host +"/browser/sbox/v2/hotword";
            LAUNCHER_CONFIG_URL = host + "/browser/launcher/v1/search";

            String mintHost = isSandbox?SANDBOX_MINT_API_HOST : MINT_API_HOST;
            QUICKLINK_URL = mintHost + "/browser/hp/v1/grid/layout";
            SEARCH_ENGINE_CONFIG_URL = mintHost + "/browser/hp/v1/search/engine";
            BOOKMARK_LOAD_URL = mintHost + "/browser/bookmarks/v1/load";
            BOOKMARK_SAVE_URL = mintHost + "/browser/bookmarks/v1/save";
            HISTORY_LOAD_URL = mintHost + "/browser/history/v1/load";
            HISTORY_SAVE_URL = mintHost + "/browser/history/v1/save";
            HISTORY_DELETE_URL = mintHost + "/browser/history/v1/delete";
            HISTORY_CLEAR_URL = mintHost + "/browser/history/v1/clear";
            ADBLOCK_DOWNLOAD_URL = mintHost + "/browser/adblock/v1/version";
            MINT_SETTINGS_URL = mintHost + "/browser/hp/v1/setting";
            AUTO_COMPLETE_URL = mintHost + "/browser/sbox/v1/site/autocomplete";
        }
    }

    public interface QuickLinks {
        /**
         * Interface fields are implicitly public, static and final, so this base URI and the ones
         * derived from it cannot be changed at run time.
         */
        Uri AUTHORITY_URI = Uri.parse("content://miui.globalbrowser.homepage.provider.quicklinks");
    }

    public interface QuickLinksDatabaseHelper {
        /**
         * Uri.withAppendedPath adds one encoded path segment, giving the authority URI followed by
         * "/homepage"; the next field differs only in its segment name.
         */
        Uri OLD_QUICKLINK_URI = Uri.withAppendedPath(Constants.QuickLinks.AUTHORITY_URI, "homepage");
        Uri QUICKLINK_URI = Uri.withAppendedPath(Constants.QuickLinks.AUTHORITY_URI, "homepage_quick");
    }

    public interface BrowserContract {

        Uri AUTHORITY_URI = Uri.parse("content://com.miui.browser.mini");

        /**
         * Readers can rely on the trailing index comments matching array positions, so code that
         * reads cursor columns by fixed position depends on this order; inserting or reordering a
         * name here shifts every later index.
         */
        public static final String[] HISTORY_PROJECTION = new String[] {
                "_id", // 0
                "url", // 1
                "visits", // 2
                "date", // 3
                "bookmark", // 4
                "title", // 5
                "favicon", // 6
                "thumbnail", // 7
                "touch_icon", // 8
                "user_entered" // 9
        };

        public interface History {
            /**
             * Each child URI below is the contract's AUTHORITY_URI plus one segment, so changing
             * that authority moves all of them together.
             */
            Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "history");
        }

        public interface Bookmarks {
            Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "bookmarks");
            /**
             * Refers to Bookmarks.CONTENT_URI, which is declared just above and so is already set
             * when this line runs, producing the bookmarks URI followed by "/folder".
             */
            Uri CONTENT_URI_DEFAULT_FOLDER = Uri.withAppendedPath(Bookmarks.CONTENT_URI, "folder");
        }

        public interface HistoryDelete {
            Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "history_delete");
        }

        public interface Images {
            Uri CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, "images");
        }

    }
}
