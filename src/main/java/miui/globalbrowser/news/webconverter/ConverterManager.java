/*
 * Holds the JSON instruction document that describes how to read pages, and hands out plan lists
 * for each url. The singleton reads the document at startup from a downloaded file in app storage,
 * falling back to a bundled asset. Each getter finds the plan whose url prefix matches, caches it
 * by url, and loads the named array into a shared config object. `saveAndReload` downloads a newer
 * document on an io thread, swaps it in on the main thread, and clears the cache.
 */
package miui.globalbrowser.news.webconverter;

import android.text.TextUtils;
import android.util.Log;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import miui.globalbrowser.common.AppInfo;
import miui.globalbrowser.common.util.AssetUtils;
import miui.globalbrowser.common.util.IOUtils;
import miui.globalbrowser.common_business.network.ApiRequest;
import miui.globalbrowser.common_business.network.RetrofitHelper;
import miui.globalbrowser.news.webconverter.youtubedetail.DetailConfig;
import miui.globalbrowser.news.webconverter.loader.YtmListConfig;
import miui.globalbrowser.news.webconverter.youtube.YtmPageInfo;
import miui.globalbrowser.news.webconverter.youtubelist.YoutubeListConfig;
import miui.globalbrowser.news.webconverter.model.SubscribeConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConverterManager {
    /**
     * Created when the class loads, so `AppInfo`'s context must already be available the first
     * time the class is used.
     */
    private static ConverterManager instance = new ConverterManager();
    /**
     * Never null. When neither source has data it is an empty string; parsing then fails and every
     * lookup returns null.
     */
    private String content;
    /**
     * Taken from the document's `version` field. It is 0 when the field is missing or the content
     * does not parse.
     */
    private int version;

    private File dataFile;
    private File dataDir;
    /**
     * Maps a full page url to its matched plan. Only matches are stored, so a url with no match is
     * searched again on every call.
     */
    private volatile Map<String, JSONObject> cache = new HashMap<>();
    /**
     * These config objects are reused: each getter call overwrites the plan count on the same
     * object an earlier caller received.
     */
    private YoutubeListConfig listConfig = new YoutubeListConfig();
    private DetailConfig detailConfig = new DetailConfig();
    private YtmListConfig channelConfig = new YtmListConfig();
    private SubscribeConfig subscribeConfig = new SubscribeConfig();
    private YtmPageInfo searchConfig = new YtmPageInfo();
    private CompositeDisposable disposables = new CompositeDisposable();

    private ConverterManager() {
        dataDir = new File(AppInfo.getAppContext().getFilesDir().getPath() + "/data/feed");
        dataFile = new File(dataDir, "youtube_instructions.data");
        content = readContent();
        readVersion();
    }

    /**
     * Parses the whole document on each call and scans `data` in order. It returns the plan of the
     * first item whose comma-separated url list contains a prefix of `url`. Example: an item
     * listing `a,b` matches `bx` on its second key. It returns null when nothing matches or the
     * content does not parse.
     */
    private JSONObject findPlan(String url) {
        try {
            JSONArray array = new JSONObject(content).optJSONArray("data");
            for (int i = 0; i < array.length(); ++i) {
                JSONObject item = array.optJSONObject(i);
                if (item != null) {
                    String urls = item.optString("url");
                    for (String key : urls.split(",")) {
                        if (!TextUtils.isEmpty(url) && url.startsWith(key)) {
                            Log.d("YTMInstructionsManager", "match key " + url);
                            return item.optJSONObject("plan");
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static ConverterManager getInstance() {
        return instance;
    }

    /**
     * Reads the `channel_videos` array, despite the method's name.
     */
    public YtmListConfig getSearchConfig(String url) {
        JSONArray array = getPlanArray(url, "channel_videos");
        if (array != null) {
            channelConfig.setPlans(array);
            return channelConfig;
        }

        return null;
    }

    /**
     * Returns null when no plan matches or when the matched plan has no array under `keyName`.
     */
    private JSONArray getPlanArray(String url, String keyName) {
        JSONObject plan;
        if (cache.containsKey(url)) {
            plan = cache.get(url);
        } else {
            plan = findPlan(url);
            if (plan == null) {
                return null;
            }
            cache.put(url, plan);
        }
        if (plan != null) {
            return plan.optJSONArray(keyName);
        }
        return null;
    }

    public DetailConfig getDetailConfig(String url) {
        JSONArray array = getPlanArray(url, "detail");
        if (array != null) {
            detailConfig.setPlans(array);
            return detailConfig;
        }
        return null;
    }

    private String readContent() {
        String content = null;

        if (dataFile != null && dataFile.exists()) {
            try {
                Log.d("YTMInstructionsManager", "read from file");
                InputStream is = new FileInputStream(dataFile);
                content = IOUtils.toString(is, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (TextUtils.isEmpty(content)) {
            Log.d("YTMInstructionsManager", "read from asset");
            content = AssetUtils.readAsset(
                    AppInfo.getAppContext(), "feed/youtube_instructions.json");
        }

        // Guarantees a non-null string for the JSON parsing in `findPlan` and `readVersion`.
        if (TextUtils.isEmpty(content)) {
            content = "";
        }
        return content;
    }

    private void readVersion() {
        try {
            JSONObject root = new JSONObject(content);
            version = root.optInt("version");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    public YoutubeListConfig getListConfig(String url) {
        JSONArray array = getPlanArray(url, "list");
        if (array != null) {
            listConfig.setPlans(array);
            return listConfig;
        }
        return null;
    }

    public YtmPageInfo getSearchConfigByUrl(String url) {
        JSONArray array = getPlanArray(url, "search");
        if (array != null) {
            searchConfig.setPlans(array);
            return searchConfig;
        }
        return null;
    }

    public SubscribeConfig getSubscribeConfig(String url) {
        JSONArray array = getPlanArray(url, "subscribe");
        if (array != null) {
            subscribeConfig.setPlans(array);
            return subscribeConfig;
        }

        return null;
    }

    public void saveAndReload(int version, final String url) {
        // Ignores a version that is zero, negative, or not newer than the one loaded at startup.
        if (version <= 0 || version <= this.version) {
            return;
        }
        disposables.add(Observable.<Boolean>create(e -> {
            FileOutputStream fos = null;
            try {
                // If the directory still does not exist, the download is skipped and the stream
                // completes with no value, so nothing changes.
                if (!dataDir.exists()) {
                    dataDir.mkdirs();
                }

                if (dataDir.exists()) {
                    // Overwrites the stored file directly; `readContent` falls back to the asset
                    // if the file ends up empty.
                    fos = new FileOutputStream(dataFile);
                    e.onNext(RetrofitHelper.downloadTo(new ApiRequest.Builder(url).build(), fos));
                }
                e.onComplete();
            } finally {
                if (fos != null) {
                    fos.close();
                }
            }
        }).map((res) -> {
            // A false download result maps to an empty string, which the subscriber ignores.
            if (res) {
                return readContent();
            }
            return "";
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                c -> {
                    // An empty result keeps the old document. New content drops every cached plan,
                    // because those plans came from the old content.
                    if (!TextUtils.isEmpty(c)) {
                        this.content = c;
                        cache.clear();
                    }
                }, throwable -> {
                    // download failures are ignored
                }
        ));
    }
}
