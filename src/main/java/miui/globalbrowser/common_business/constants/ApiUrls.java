/*
 * Holds the server endpoints the browser calls as public static strings, most of them non-final,
 * and useSandboxUrls repoints many of them in one call. With true it rebuilds the portal-hosted
 * URLs on sandboxApiBaseUrl, the service-hosted ones on sandboxMintBaseUrl, and the feed and
 * consent URLs on their test hosts; with false it writes the production hosts back. Readers get
 * whatever value was last written, so the switch has to run before any request reads a URL.
 * Strings concatenated at class load, like bsrUpdateUrl, do not follow later changes to the base
 * they were built from.
 */
package miui.globalbrowser.common_business.constants;

public class ApiUrls {

    /**
     * Reassigning this later changes nothing already built from it, because bsrUpdateUrl and the
     * static block's strings are concatenated only once, during class initialization.
     */
    public static String apiBaseUrl = "https://main.example";

    /**
     * Final and fixed at class load to apiBaseUrl plus "/bsr/update/", so useSandboxUrls cannot
     * redirect it.
     */
    public static final String  bsrUpdateUrl = apiBaseUrl + "/bsr/update/";
    /**
     * Starts as the production value; useSandboxUrls overwrites it with the same path on whichever
     * service base it picks.
     */
    public static String        adblockVersionUrl = "https://service.example/browser/adblock/v1/version";

    public static String NewsFeedApiBaseUrl = "https://trending.example";

    public static String  webappBaseUrl = "https://pages.example";

    /** The mobile video site that the home page's video tab and its sign-in pages read. */
    public static String  youtubeUrl = "https://m.youtube.com";

    public static String  homeLayoutUrl = "https://portal.example/browser/hp/v2/layout";
    public static String  headerUrl = "https://portal.example/browser/hp/v1/header";
    public static String  hotwordUrl = "https://portal.example/browser/mini/sbox/v1/hotword";
    public static String  siteAutocompleteUrl = "https://service.example/browser/sbox/v1/site/autocomplete";
	public static String  searchShortcutUrl = "https://portal.example/browser/mini/hp/v1/search/shortcut";
	public static String  searchEngineUrl = "https://service.example/browser/hp/v1/search/engine";
	public static String  externalSearchEngineUrl = "https://portal.example/browser/hp/v1/search/engine/external";
    public static String  topsiteUrl = "https://portal.example/browser/hp/v2/topsite";
	public static String  gridLayoutUrl = "https://service.example/browser/hp/v1/grid/layout";
	public static String  settingUrl = "https://portal.example/browser/hp/v1/setting";
	public static String  hpSettingMintUrl = "https://service.example/browser/hp/v1/setting";
	public static String  bookmarksLoadUrl = "https://service.example/browser/bookmarks/v1/load";
	public static String  bookmarksSaveUrl = "https://service.example/browser/bookmarks/v1/save";
	public static String  historyLoadUrl = "https://service.example/browser/history/v1/load";
	public static String  historySaveUrl = "https://service.example/browser/history/v1/save";
	public static String  historyDeleteUrl = "https://service.example/browser/history/v1/delete";
	public static String  historyClearUrl = "https://service.example/browser/history/v1/clear";
	public static String  userCenterLoadUrl = "https://service.example/browser/user/center/v1/load";
	public static String  userCenterSaveUrl = "https://service.example/browser/user/center/v1/save";
	public static String  privacyAgreeUrl = "https://consent.example/collect/privacy/agree/v1";
	public static String  privacyRevokeUrl = "https://consent.example/collect/privacy/revoke/v1";

	/**
	 * Both sandbox bases are read at each useSandboxUrls call, so a different sandbox host has to
	 * be assigned here before that call to take effect.
	 */
	public static String  sandboxApiBaseUrl = "http://test.main.example";
	public static String  sandboxMintBaseUrl = "http://test.service.example";

    /**
     * Rewrites the shared fields in place and returns nothing; the only way back is calling again
     * with the opposite flag. Fields it never writes, such as settingUrl, youtubeUrl,
     * webappBaseUrl and bsrUpdateUrl, keep their values in both modes.
     */
    public static void useSandboxUrls(boolean useSandbox) {
        String baseUrl = useSandbox ? sandboxApiBaseUrl : "https://portal.example";
        headerUrl = baseUrl + "/browser/hp/v1/header";
		hotwordUrl = baseUrl + "/browser/mini/sbox/v1/hotword";
		homeLayoutUrl = baseUrl + "/browser/hp/v2/layout";
		String siteClickUrl = baseUrl + "/browser/push/v1/site/click";
		searchShortcutUrl = baseUrl + "/browser/mini/hp/v1/search/shortcut";
		externalSearchEngineUrl = baseUrl + "/browser/hp/v1/search/engine/external";
		String bannerUrl = baseUrl + "/browser/hp/v1/banner";
		String hpPrefUrl = baseUrl + "/browser/hp/v1/pref";
		String newsfeedPrefUrl = baseUrl + "/browser/newsfeed/v1/pref";
		String newsfeedChannelListUrl = baseUrl + "/browser/newsfeed/v1/channel/list";
		String settingsUrl = baseUrl + "/browser/mini/hp/v1/setting";;
		// newsfeedListUrl is declared further down, but calling this method first triggers class
		// initialization, so its initializer has already run and cannot overwrite the value set
		// here.
		newsfeedListUrl = useSandbox ? "http://test.feeds.example/newsfeed/doc/v2.1/list" : "https://feeds.example/newsfeed/doc/v2.1/list";
		String newsfeedChannelCardUrl = baseUrl + "/browser/newsfeed/v1/channel/card";
		String newsfeedChannelVoteUrl = baseUrl + "/browser/newsfeed/v1/channel/vote/";
		topsiteUrl = baseUrl + "/browser/hp/v1/topsite";
		topsiteUrl = baseUrl + "/browser/hp/v2/topsite";
		String adPullUrl = baseUrl + "/browser/ad/v2/pull";
		String backButtonUrl = baseUrl + "/browser/hp/v1/backbutton";
        String toolbarButtonsUrl = baseUrl + "/browser/hp/v2/toolbar/buttons";
        String sboxAdUrl = baseUrl + "/browser/sbox/v1/ad";
        String sboxHotwordUrl = baseUrl + "/browser/sbox/v2/hotword";

        // A second base for the service-hosted endpoints, so the portal group and the service
        // group switch together but to different sandbox hosts.
        String mintBaseUrl = useSandbox ? sandboxMintBaseUrl : "https://service.example";
        gridLayoutUrl = mintBaseUrl + "/browser/hp/v1/grid/layout";
        searchEngineUrl = mintBaseUrl + "/browser/hp/v1/search/engine";
        bookmarksLoadUrl = mintBaseUrl + "/browser/bookmarks/v1/load";
        bookmarksSaveUrl = mintBaseUrl + "/browser/bookmarks/v1/save";
        historyLoadUrl = mintBaseUrl + "/browser/history/v1/load";
        historySaveUrl = mintBaseUrl + "/browser/history/v1/save";
        historyDeleteUrl = mintBaseUrl + "/browser/history/v1/delete";
        historyClearUrl = mintBaseUrl + "/browser/history/v1/clear";
        adblockVersionUrl = mintBaseUrl + "/browser/adblock/v1/version";
        hpSettingMintUrl = mintBaseUrl + "/browser/hp/v1/setting";
        siteAutocompleteUrl = mintBaseUrl + "/browser/sbox/v1/site/autocomplete";
        prefUrl = mintBaseUrl + "/browser/hp/v2/pref";

        privacyRevokeUrl = useSandbox ? "http://test.feeds.example/newsfeed/privacy/data/report": privacyRevokeUrl;
        userCenterLoadUrl = mintBaseUrl + "/browser/user/center/v1/load";
        userCenterSaveUrl = mintBaseUrl + "/browser/user/center/v1/save";

        // The consent endpoints use fixed test and production hosts rather than either base.
        privacyAgreeUrl = useSandbox ? "http://test.consent.example/collect/privacy/agree/v1" : "https://consent.example/collect/privacy/agree/v1";
        privacyRevokeUrl = useSandbox ? "http://test.consent.example/collect/privacy/revoke/v1": "https://consent.example/collect/privacy/revoke/v1";
    }

	public static String  newsfeedListUrl = "https://feeds.example/newsfeed/doc/v2.1/list";
    /**
     * Starts on the production service path that useSandboxUrls rebuilds from mintBaseUrl.
     */
    public static String  prefUrl = "https://service.example/browser/hp/v2/pref";

    static {
        // Built but unused endpoints
        String bsrMorningUrl = apiBaseUrl + "/bsr/morning/";
        // Static initializers run in textual order, so NewsFeedApiBaseUrl and webappBaseUrl are
        // already set when these concatenations run.
        String newsfeedUrl = NewsFeedApiBaseUrl + "/v7/alpha/";
        String webappV6Url = webappBaseUrl + "/v6/";
        String bsrOtaUrl = apiBaseUrl + "/bsr/ota";
    }
}
