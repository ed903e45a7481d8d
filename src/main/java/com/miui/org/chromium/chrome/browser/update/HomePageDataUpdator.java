/*
 * Coordinates background refreshes of home-page data sets and tells registered DataSetObservable
 * observers when one succeeds. startUpdate checks power-save mode and the network, then hands the
 * quick-link and search-engine agents to update. update starts an UpdateAsyncTask unless that
 * agent is already running or has used its attempts. The task runs doUpgrade off the main thread;
 * on failure, onPostExecute posts the agent to a main-looper handler that retries after a delay,
 * and on success it notifies observers. Each UpdateAgent holds the attempt count and running flag
 * that these steps share.
 */
package com.miui.org.chromium.chrome.browser.update;

import android.content.Context;
import android.database.DataSetObservable;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import miui.globalbrowser.common.os.SystemUtil;
import miui.globalbrowser.common.threadpool.BrowserExecutorManager;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common.util.NetworkUtil;
import miui.globalbrowser.common_business.provider.BasicVersionableData;
import miui.globalbrowser.common_business.provider.ResourceProviderBase.ZipStreamHolder;
import miui.globalbrowser.common_business.utils.DeviceUtils;
import miui.globalbrowser.homepage.provider.QuickLinksVersionableData;

public class HomePageDataUpdator extends DataSetObservable {
    private static final String TAG = HomePageDataUpdator.class.getName();
    private Context mContext;
    /**
     * Eager singleton; the private constructor keeps other instances from being made.
     */
    private static HomePageDataUpdator sInstance = new HomePageDataUpdator();

    private UpdateAgent mQuickLink = new UpdateAgent(QuickLinksVersionableData.getInstance());
    private UpdateAgent mSearchEngine = new UpdateAgent(SearchEngineVersionableData.getInstance());
    /**
     * Retry delay in milliseconds: 5*60*1000 = 300000, which is five minutes.
     */
    private static final int DELAY_RETRY_TIME = 5*60*1000;
    /**
     * Try to request the website for about 3 times.
     */
    private static final int TRY_TIME = 3;
    private HomePageDataUpdator() {
    }
    public static HomePageDataUpdator getInstance() {
        return sInstance;
    }
    /**
     * start async task to update home page data
     */
    public void startUpdate(final Context context, boolean force) {
        // Only the first call's application context is kept; later calls reuse it for every
        // update.
        if (mContext == null) {
            mContext = context.getApplicationContext();
        }
        // Power-save mode skips the update but leaves the retry counts as they are, unlike the
        // network check below.
        if (SystemUtil.isPowerSaveMode(context)) return;// power save model, dont update
        // Missing network info, an unavailable network, or a network class of 1 from NetworkUtil
        // blocks the update and resets both agents' counts, so a later start gets its full
        // attempts again.
        if (networkNotAllowUpdate()) {
            clearRetryCount();
            return;
        }

        // Only the quick-link and search-engine data sets are refreshed here, each on its own.
        update(mQuickLink, force);
        update(mSearchEngine, force);
    }
    /**
     * Per-data-set state shared by update, the retry handler and onPostExecute: the attempts used
     * so far and whether a task is running.
     */
    class UpdateAgent {
        private int mTryCount = 0;
        private BasicVersionableData mVersionableData;
        private boolean mIsInUpdate = false;
        UpdateAgent(BasicVersionableData versionableData) {
            mVersionableData = versionableData;
        }

        int getTryCount() {
            return mTryCount;
        }
        void increaseTryCount() {
            mTryCount ++;
        }
        BasicVersionableData getVersionableData() {
            return mVersionableData;
        }

        boolean isIsInUpdate() {
            return mIsInUpdate;
        }
        void setIsInUpdate(boolean isInUpdate) {
            mIsInUpdate = isInUpdate;
        }

        void clearTryCount() {
            mTryCount = 0;
        }
    }
    /**
     * Retries run on the main looper; each message carries its agent, whose count is raised before
     * a forced update, so a retry bypasses shouldCheckUpdate but still respects the attempt limit.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            UpdateAgent updateAgent = (UpdateAgent) msg.obj;
            if(updateAgent != null){
                updateAgent.increaseTryCount();
                update(updateAgent, true);
            }
        }
    };
    private void update(UpdateAgent updateAgent, boolean force) {
        // Trace of the limit: the count starts at 0 and rises before each retry, so a data set
        // that keeps failing gets its first attempt plus retries at counts 1 and 2; at the third
        // rise the count reaches TRY_TIME and this returns.
        if (updateAgent == null
            || updateAgent.getVersionableData() == null
            || updateAgent.isIsInUpdate()
            || updateAgent.getTryCount() >= TRY_TIME) {
            return;
        }
        BasicVersionableData versionableData = updateAgent.getVersionableData();
        // Without force, a request is made only when the data set reports that a check is due.
        if (force || versionableData.shouldCheckUpdate(mContext)) {
            // The flag is set before the task starts, so a second call for the same agent returns
            // early until onPostExecute clears it.
            updateAgent.setIsInUpdate(true);
            new UpdateAsyncTask(this, updateAgent, mContext, force).execute();
        }
    }

    private void clearRetryCount() {
        mQuickLink.clearTryCount();
        mSearchEngine.clearTryCount();
    }
    private boolean networkNotAllowUpdate() {
        NetworkInfo ni = DeviceUtils.getNetworkInfo();
        return ni == null || !ni.isAvailable() || NetworkUtil.getNetworkClass(ni.getSubtype()) == 1;
    }
    public void cleanOldData(final Context context) {
        // Cleanup covers five data sets on the IO pool, a wider set than startUpdate refreshes.
        BrowserExecutorManager.postForIoTasks(new Runnable() {
            @Override
            public void run() {
                QuickLinksVersionableData.getInstance().cleanOldData(context);
                HomeSiteVersionableData.getInstance().cleanOldData(context);
                KeywordsVersionableData.getInstance().cleanOldData(context);
                CustomHeadCardVersionableData.getInstance().cleanOldData(context);
                SearchEngineVersionableData.getInstance().cleanOldData(context);
            }
        });
    }
    static class UpdateAsyncTask extends AsyncTask<Void, Void, Boolean> {
        UpdateAgent mUpdateAgent;
        BasicVersionableData mVersionableData;
        private Context mContext;
        /**
         * The updater is held weakly so a pending task does not keep it reachable; the agent and
         * data set are held strongly.
         */
        WeakReference<HomePageDataUpdator> mRef;
        boolean mForce;
        UpdateAsyncTask (HomePageDataUpdator ref, UpdateAgent updateAgent, Context context, boolean force) {
            mRef = new WeakReference<>(ref);
            // The application context is kept instead of the one passed in.
            mContext = context.getApplicationContext();
            mUpdateAgent = updateAgent;
            mVersionableData = updateAgent.getVersionableData();
            mForce = force;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // A missing data set counts as a failure and so leads to a retry.
            return mVersionableData != null && mVersionableData.doUpgrade(mContext, mForce);
        }
        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            HomePageDataUpdator ref = mRef.get();
            // Without a live updater, nothing below runs, including clearing the agent's running
            // flag.
            if (ref == null) {
                return;
            }

            mUpdateAgent.setIsInUpdate(false);

            // A failed attempt posts the same agent again after DELAY_RETRY_TIME; a success does
            // not reset the attempt count.
            if (!result) {
                LogUtil.e(TAG, (mVersionableData == null ? "" : mVersionableData.getClass().getSimpleName()) + " failed to update, retry...");

                Message msg = Message.obtain();
                msg.obj = mUpdateAgent;
                if (ref.mHandler != null) {
                    ref.mHandler.sendMessageDelayed(msg, DELAY_RETRY_TIME);
                }
            } else {
                LogUtil.d(TAG, (mVersionableData == null ? "" : mVersionableData.getClass().getSimpleName()) + " success to update.");

                // Custom head-card updates do not notify observers; the other data sets do.
                if (!(mVersionableData instanceof CustomHeadCardVersionableData)) {
                    ref.notifyChanged();
                }
            }
            // The new-file flag is cleared after each finished task, whatever the result.
            BasicVersionableData.setNewFileAvailable(mContext, false);

            String updateType = "";

            if (mVersionableData instanceof QuickLinksVersionableData) {
                updateType = "speed_dial";
            } else if (mVersionableData instanceof HomeSiteVersionableData) {
                updateType = "topsite";
            } else if (mVersionableData instanceof SearchEngineVersionableData) {
                updateType = "search_engine";
            } else if (mVersionableData instanceof ExternalSearchEngineVersionableData) {
                updateType = "search_engine_out";
            } else if (mVersionableData instanceof KeywordsVersionableData) {
                updateType = "hot_word";
            } else if (mVersionableData instanceof CustomHeadCardVersionableData) {
                updateType = "head_banner";
            } else if (mVersionableData instanceof FastSearchVersionableData) {
                updateType = "quick_search";
            } else if (mVersionableData instanceof ToolBarButtonsVersionableData) {
                updateType = "bottom_bar";
            } else if (mVersionableData instanceof BannerVersionableData) {
                updateType = "mid_banner";
            } else if (mVersionableData instanceof TrendingAppsConfigVersionableData) {
                updateType = "trending_apps";
            }

            if (TextUtils.isEmpty(updateType)) return;
            Map<String, String> params = new HashMap<>();
            params.put("interface_name", updateType);
            params.put("update_result", result ? "success" : "fail");
        }
    }
}
