/*
 * A process-wide singleton that caches, for each search engine name, its search URI, its title and
 * its lower-cased label. The names come from SearchEngineConfigs when BrowserPreferences reports
 * external search, and from SearchEngineDataProvider otherwise. The constructor runs refresh once,
 * and callers can run it again. refresh loads the names first because each map loader iterates
 * over engineNames.
 */
package com.miui.org.chromium.chrome.browser.search;

import android.content.Context;

import com.miui.org.chromium.chrome.browser.BrowserPreferences;

import java.util.HashMap;
import java.util.Map;

public class SearchEngineManager {
    /**
     * Created lazily on the first getInstance call. Later calls return this instance whatever
     * context they pass.
     */
    private static SearchEngineManager instance;
    protected Context context = null;
    private SearchEngineDataProvider dataProvider = null;
    private String[] engineNames = null;
    private Map<String, String> engineUrls = new HashMap();
    private HashMap<String, String> engineTitles = new HashMap<>();
    private HashMap<String, String> engineLowerLabels = new HashMap<>();

    protected SearchEngineManager(Context context) {
        // The application context is kept rather than the caller's, so the singleton does not hold
        // on to an Activity.
        this.context = context.getApplicationContext();
        this.dataProvider = SearchEngineDataProvider.getInstance(this.context);
        refresh();
    }

    public static SearchEngineManager getInstance(Context context) {
        if (instance == null) {
            instance = new SearchEngineManager(context);
        }
        return instance;
    }

    /**
     * The order matters: engineNames must be assigned before the three maps are filled from it.
     * The maps are added to and never cleared, so a name that drops out of the list keeps its
     * earlier entry.
     */
    public void refresh() {
        this.engineNames = loadEngineNames();
        this.engineUrls = loadEngineUrls();
        this.engineTitles = loadEngineTitles();
        this.engineLowerLabels = loadLowerCaseLabels();
    }

    /**
     * Returns the same map object that is stored in the field, not a copy. A null name list leaves
     * the map unchanged.
     */
    public Map<String, String> loadEngineUrls() {
        String[] strArr = this.engineNames;
        if (strArr != null) {
            for (String str : strArr) {
                this.engineUrls.put(str, this.dataProvider.getSearchUri(str));
            }
        }
        return this.engineUrls;
    }

    private HashMap<String, String> loadEngineTitles() {
        String[] strArr = this.engineNames;
        if (strArr != null) {
            for (String str : strArr) {
                // Each call builds a fresh SearchEngineInfo. Names whose info cannot be created
                // come back as null and get no title.
                SearchEngineInfo createSearchEngineInfo = SearchEngines.createSearchEngineInfo(this.context, str);
                if (createSearchEngineInfo != null) {
                    this.engineTitles.put(str, createSearchEngineInfo.getTitle());
                }
            }
        }
        return this.engineTitles;
    }

    private HashMap<String, String> loadLowerCaseLabels() {
        String label;
        String[] strArr = this.engineNames;
        if (strArr != null) {
            for (String str : strArr) {
                SearchEngineInfo createSearchEngineInfo = SearchEngines.createSearchEngineInfo(this.context, str);
                // A name is skipped if its info cannot be created or if it has no label.
                // toLowerCase uses the default locale.
                if (createSearchEngineInfo != null && (label = createSearchEngineInfo.getLabel()) != null) {
                    String lowerCase = label.toLowerCase();
                    this.engineLowerLabels.put(str, lowerCase);
                }
            }
        }
        return this.engineLowerLabels;
    }

    /**
     * The external-search preference is read at every refresh, so a refresh switches the name
     * source whenever that preference changes.
     */
    private String[] loadEngineNames() {
        if (BrowserPreferences.isExternalSearch()) {
            return SearchEngineConfigs.getInstance(this.context).getSearchEngines();
        }
        return this.dataProvider.getSearchEngines();
    }
}
