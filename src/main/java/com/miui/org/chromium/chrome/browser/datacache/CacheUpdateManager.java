/*
 * Keeps two cached data sets, the quick links and the search engines, refreshed from the network,
 * and tells registered DataSetObservable observers when one changes. startUpdate records the
 * application context, then hands each UpdateState to scheduleUpdate, which starts an UpdateTask
 * when the provider is due or forced and not already running. The task calls the provider's update
 * off the main thread. Back on the main thread it clears the running flag and either notifies
 * observers or posts a retry to the main-thread handler five minutes later. Retry counts live in
 * each UpdateState and are reset only when startUpdate finds no usable network.
 */
package com.miui.org.chromium.chrome.browser.datacache;

import android.content.Context;
import android.database.DataSetObservable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import miui.globalbrowser.common.system.SystemUtil;
import miui.globalbrowser.common.threadpool.BrowserExecutorManager;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common.util.NetworkUtil;
import miui.globalbrowser.common_business.provider.ResourceProviderBase;
import miui.globalbrowser.common_business.provider.VersionableData;
import miui.globalbrowser.homepage.provider.QuickLinkDataProvider;

public class CacheUpdateManager extends DataSetObservable {
   private static final String LOG_TAG = CacheUpdateManager.class.getName();
   /**
    * Created eagerly when the class loads, so getInstance never returns null and every caller
    * shares the same two UpdateState objects.
    */
   private static CacheUpdateManager sInstance = new CacheUpdateManager();
   /**
    * Set from the first startUpdate call and reused by every later task and retry, so
    * scheduleUpdate depends on startUpdate having run first.
    */
   private Context appContext;
   private CacheUpdateManager.UpdateState homeState;
   private CacheUpdateManager.UpdateState searchState;
   private Handler handler;

   private CacheUpdateManager() {
      this.homeState = new CacheUpdateManager.UpdateState(QuickLinkDataProvider.getInstance());
      this.searchState = new CacheUpdateManager.UpdateState(SearchEngineDataUpdater.getInstance());
      // Bound to the main looper, so retries run on the same thread as onPostExecute. Each message
      // carries the UpdateState that failed; handling it counts one retry and reschedules with
      // force set, so a retry ignores whether the provider is due.
      this.handler = new Handler(Looper.getMainLooper()) {
         @Override
         public void handleMessage(Message msg) {
            CacheUpdateManager.UpdateState state = (CacheUpdateManager.UpdateState)msg.obj;
            if (state != null) {
               state.incrementRetry();
               CacheUpdateManager.this.scheduleUpdate(state, true);
            }

         }
      };
   }

   /**
    * Called only when the network is unusable, which gives each provider a fresh set of attempts
    * once the network returns.
    */
   private void resetRetryCounts() {
      this.homeState.resetRetry();
      this.searchState.resetRetry();
   }

   public static CacheUpdateManager getInstance() {
      return sInstance;
   }

   /**
    * A 2G connection counts as unavailable, just as having no connection at all does.
    */
   private boolean isNetworkUnavailable() {
      return !NetworkUtil.hasNetwork(this.appContext) || NetworkUtil.is2GNetwork(this.appContext);
   }

   /**
    * Starts at most one task per state. It does nothing if the state or its provider is null, a
    * task is still running, or three retries have already been counted. Example: after the first
    * attempt and two retries fail, retryCount is 3 and no further task starts until
    * resetRetryCounts runs. Without force, the provider's own isUpdateDue decides.
    */
   private void scheduleUpdate(CacheUpdateManager.UpdateState state, boolean force) {
      if (state != null && state.getProvider() != null && !state.isUpdating() && state.getRetryCount() < 3L) {
         VersionableData versionableData = state.getProvider();
         if (force || versionableData.isUpdateDue(this.appContext)) {
            // Set before the task is created so that a second call in the meantime sees the state
            // as busy; onPostExecute clears it.
            state.setUpdating(true);
            (new CacheUpdateManager.UpdateTask(this, state, this.appContext, force)).execute(new Void[0]);
         }
      }

   }

   /**
    * Returns at once; the five clears run one after another on a background executor.
    */
   public void clearAllCaches(final Context context) {
      BrowserExecutorManager.postForBackgroundTasks(new Runnable() {
         @Override
         public void run() {
            QuickLinkDataProvider.getInstance().clearCache(context);
            YellowPageDataUpdater.getInstance().clearCache(context);
            KeywordsDataUpdater.getInstance().clearCache(context);
            CustomHeadCardData.getInstance().clearCache(context);
            SearchEngineDataUpdater.getInstance().clearCache(context);
         }
      });
   }

   /**
    * Each call may start one task per state; force is passed through both scheduleUpdate calls and
    * on to the provider's update.
    */
   public void startUpdate(Context context, boolean force) {
      if (this.appContext == null) {
         this.appContext = context.getApplicationContext();
      }

      // When this check is true nothing is scheduled, although the application context has already
      // been recorded above.
      if (SystemUtil.isDarkModeSupported(context)) {
         return;
      }

      if (this.isNetworkUnavailable()) {
         this.resetRetryCounts();
      } else {
         this.scheduleUpdate(this.homeState, force);
         this.scheduleUpdate(this.searchState, force);
      }

   }

   /**
    * Per-provider bookkeeping shared by scheduleUpdate, the retry handler and the UpdateTask that
    * holds it.
    */
   class UpdateState {
      private int retryCount = 0;
      private boolean updating = false;
      private ResourceProviderBase provider;

      UpdateState(ResourceProviderBase provider) {
         this.provider = provider;
      }

      void resetRetry() {
         this.retryCount = 0;
      }

      int getRetryCount() {
         return this.retryCount;
      }

      ResourceProviderBase getProvider() {
         return this.provider;
      }

      void incrementRetry() {
         ++this.retryCount;
      }

      boolean isUpdating() {
         return this.updating;
      }

      void setUpdating(boolean updating) {
         this.updating = updating;
      }
   }

   /**
    * Holds the manager only weakly; when it has been collected, onPostExecute skips all of its
    * work.
    */
   static class UpdateTask extends AsyncTask<Void, Void, Boolean> {
      WeakReference<CacheUpdateManager> managerRef;
      private Context appContext;
      CacheUpdateManager.UpdateState state;
      ResourceProviderBase provider;
      boolean force;

      UpdateTask(CacheUpdateManager manager, CacheUpdateManager.UpdateState state, Context context, boolean forced) {
         this.managerRef = new WeakReference<>(manager);
         this.appContext = context.getApplicationContext();
         this.state = state;
         this.provider = state.getProvider();
         this.force = forced;
      }

      @Override
      protected Boolean doInBackground(Void... voids) {
         VersionableData versionableData = this.provider;
         // A null provider yields false, which onPostExecute treats as a failed update and
         // schedules a retry for.
         return versionableData != null && versionableData.update(this.appContext, this.force);
      }

      @Override
      protected void onPostExecute(Boolean success) {
         super.onPostExecute(success);
         CacheUpdateManager manager = this.managerRef.get();
         if (manager != null) {
            this.state.setUpdating(false);
            // A failure posts the same state back after 300000 ms (five minutes); the retry count
            // rises only when that message is handled.
            if (!success) {
               LogUtil.e(CacheUpdateManager.LOG_TAG, (this.provider == null ? "" : this.provider.getClass().getSimpleName()) + " failed to update, retry...");
               Message msg = Message.obtain();
               msg.obj = this.state;
               if (manager.handler != null) {
                  manager.handler.sendMessageDelayed(msg, 300000L);
               }
            } else {
               LogUtil.i(CacheUpdateManager.LOG_TAG, (this.provider == null ? "" : this.provider.getClass().getSimpleName()) + " success to update.");
               // Observers are notified for every successful provider except CustomHeadCardData.
               if (!(this.provider instanceof CustomHeadCardData)) {
                  manager.notifyChanged();
               }
            }

            // Runs after both success and failure.
            VersionableData.setNewFileAvailable(this.appContext, false);
            // Maps the provider's type to a label for the result map; a provider not listed leaves
            // the label empty and no map is built.
            String interfaceName = "";
            if (this.provider instanceof QuickLinkDataProvider) {
               interfaceName = "speed_dial";
            } else if (this.provider instanceof YellowPageDataUpdater) {
               interfaceName = "topsite";
            } else if (this.provider instanceof SearchEngineDataUpdater) {
               interfaceName = "search_engine";
            } else if (this.provider instanceof ExternalSearchEngineData) {
               interfaceName = "search_engine_out";
            } else if (this.provider instanceof KeywordsDataUpdater) {
               interfaceName = "hot_word";
            } else if (this.provider instanceof CustomHeadCardData) {
               interfaceName = "head_banner";
            } else if (this.provider instanceof FastSearchData) {
               interfaceName = "quick_search";
            }

            if (!TextUtils.isEmpty(interfaceName)) {
               Map<String, String> params = new HashMap<>();
               params.put("interface_name", interfaceName);
               params.put("update_result", success ? "success" : "fail");
            }

         }
      }
   }
}
