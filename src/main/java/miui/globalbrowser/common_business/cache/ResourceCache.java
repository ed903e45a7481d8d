/*
 * Keeps loaded results and per-key load states, guarding both maps with the instance's monitor.
 * load marks the key Loading, runs the loader as a background task, and then records LoadedSuc
 * with the result, or LoadedFail if the result is null.
 */
package miui.globalbrowser.common_business.cache;

import java.util.HashMap;
import java.util.Map;

import miui.globalbrowser.common.threadpool.BrowserExecutorManager;

public class ResourceCache<Key, Result> {

    private Map<Key, Result> results = new HashMap<>();
    private Map<Key, LoadStatus> statuses = new HashMap<>();

    public Result get(Key key) {
        synchronized (this) {
            if (results.containsKey(key)) {
                return results.get(key);
            }
            return null;
        }
    }

    public LoadStatus getStatus(Key key) {
        synchronized (this) {
            if (statuses.containsKey(key)) {
                return statuses.get(key);
            }
            return LoadStatus.None;
        }
    }

    /**
     * Two loads of the same key both run, and the one that finishes last sets the final status. A
     * failed reload sets LoadedFail but leaves the earlier result in place for get.
     */
    public void load(Key key, Loader2<Key, Result> loader) {
        synchronized (this) {
            statuses.put(key, LoadStatus.Loading);
        }
        BrowserExecutorManager.postForBackgroundTasks(() -> {
            // The loader runs outside the lock, so a slow load does not block get or getStatus.
            Result result = loader.load(key);
            synchronized (ResourceCache.this) {
                if (result == null) {
                    statuses.put(key, LoadStatus.LoadedFail);
                } else {
                    statuses.put(key, LoadStatus.LoadedSuc);
                    results.put(key, result);
                }
            }
        });
    }

    /**
     * Removing a key while its load is still running does not stop it; when the load completes,
     * its status and result are stored again.
     */
    public Result remove(Key key) {
        synchronized (this) {
            if (statuses.containsKey(key)) {
                statuses.remove(key);
            }
            if (results.containsKey(key)) {
                return results.remove(key);
            }
        }
        return null;
    }

    public enum LoadStatus {
        None,
        Loading,
        LoadedSuc,
        LoadedFail
    }
}
