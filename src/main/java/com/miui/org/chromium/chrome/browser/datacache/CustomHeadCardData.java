/*
 * Fetches the custom head card payload from the header endpoint, stores each accepted payload as a
 * JSON file in a directory named after its hash, and prunes old entries. fetchRemoteVersion sends
 * device and app details through ApiRequestHelper.requestDecrypted with the anonymous identity.
 * applyRemoteUpdate checks and writes the returned text and records its hash as the local version
 * through the ResourceProviderBase helpers. clearCache runs the base clearing and then, on a
 * background thread, deletes entries of the versioned directory that are over 30 days old. A
 * single lazily created instance is shared.
 */
package com.miui.org.chromium.chrome.browser.datacache;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import miui.globalbrowser.common.threadpool.BrowserExecutorManager;
import miui.globalbrowser.common.util.AppConstants;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common.util.Md5Util;
import miui.globalbrowser.common_business.constants.ApiUrls;
import miui.globalbrowser.common_business.identity.provider.AnonymousIdentity;
import miui.globalbrowser.common_business.intent.ApiRequestHelper;
import miui.globalbrowser.common_business.intent.DeviceInfo;
import miui.globalbrowser.common_business.provider.ResourceProviderBase;
import miui.globalbrowser.common_business.provider.VersionableData;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomHeadCardData extends ResourceProviderBase {
   private static final String LOG_TAG;
   private static CustomHeadCardData sInstance;

   protected String getFileName() {
      return "customheadcard.json";
   }

   /**
    * Deletes every direct entry of cacheDir whose last-modified time is more than 2592000000 ms
    * (30 days) old, recursing into directories. Example: an entry last changed 31 days ago is
    * removed, and one changed 29 days ago is kept. A missing or non-directory cacheDir is a no-op,
    * and a SecurityException stops the sweep and is only logged.
    */
   private void deleteExpiredFiles(final Context context, File cacheDir) {
      try {
         LogUtil.d(LOG_TAG, "start delete files");
         if (!cacheDir.exists() || !cacheDir.isDirectory()) {
            return;
         }

         File[] files = cacheDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
               File file = new File(dir.getAbsolutePath(), name);
               // 如果是一个月之前创建的，则可以删除
               return System.currentTimeMillis() - file.lastModified() > 2592000000L;
            }
         });
         // listFiles returns null when the directory cannot be read.
         if (files == null) {
            return;
         }

         for (File childDir : files) {
            if (!childDir.exists()) {
               continue;
            }
            VersionableData.deleteRecursively(context, childDir);
         }

         return;
      } catch (SecurityException e) {
         LogUtil.e(LOG_TAG, "error in cleaning up cache...", e);
         return;
      }

   }


   /**
    * Double-checked creation guarded by the LOG_TAG string, which the static block assigns before
    * any call can reach here.
    */
   public static CustomHeadCardData getInstance() {
      if (sInstance == null) {
         synchronized (LOG_TAG) {
            if (sInstance == null) {
               sInstance = new CustomHeadCardData();
            }
         }
      }

      return sInstance;
   }

   /**
    * Returns true only after the whole payload is written and recorded. Empty text, text that is
    * not a JSON object, an object without an img key, or a failure while writing all return false
    * before the version is recorded.
    */
   @Override
   public boolean applyRemoteUpdate(Context context, String remoteData) {
      if (TextUtils.isEmpty(remoteData)) {
         return false;
      }

      FileWriter fl = null;
      PrintWriter pw = null;

      try {
         JSONObject json = new JSONObject(remoteData);
         if (!json.has("img")) {
            return false;
         }

         // The version is a hash of the raw text, so an identical payload maps to the same
         // directory and file and is overwritten in place.
         String data = Md5Util.md5Mid16(remoteData);
         File baseDir = this.getDataDir(context, "/" + this.getPrefixedVersion(data));
         File file = new File(baseDir, this.getFileName());
         fl = new FileWriter(file);
         pw = new PrintWriter(fl);
         pw.write(remoteData);
         pw.flush();
         // PrintWriter swallows IOExceptions, so checkError is the only way to detect a failed
         // write here; turning it into an IOException keeps the version from being recorded.
         if (pw.checkError()) {
            throw new IOException("error in writing " + file.getAbsolutePath());
         }
         this.saveVersionHash(context, data);
         this.persistLocalVersion(context, data);
         this.saveVersionHash(context, data);
         this.onUpdateReset();
         this.clearCacheAsync(context);
         return true;
      } catch (JSONException e) {
         LogUtil.e(LOG_TAG, "error in update data...", e);
      } catch (SecurityException e) {
         LogUtil.e(LOG_TAG, "error in update data...", e);
      } catch (IOException e) {
         LogUtil.e(LOG_TAG, "error in update data...", e);
      } finally {
         // Closing in finally covers the early false return for a missing img key as well as the
         // exception paths.
         if (fl != null) {
            try {
               fl.close();
            } catch (IOException ex) {
            }
         }

         if (pw != null) {
            pw.close();
         }

      }

      return false;
   }

   public String getUpdateUrl(final Context context) {
      return ApiUrls.headerUrl;
   }

   /**
    * Each request carries a fresh millisecond timestamp along with fixed app version values,
    * region, language, package name, build type and the system incremental build; the response
    * text is returned unchanged.
    */
   @Override
   public String fetchRemoteVersion(final Context context) {
      String timeStamp = String.valueOf(System.currentTimeMillis());
      Map<String, String> params = new HashMap<String, String>();
      params.put("timestamp", timeStamp);
      params.put("version_code", String.valueOf(20210915));
      params.put("server_code", "100");
      params.put("r", AppConstants.REGION);
      params.put("l", AppConstants.LANGUAGE);
      params.put("version_name", "3.8.1");
      params.put("pkg", context.getPackageName());
      params.put("t", DeviceInfo.getBuildType());
      params.put("miui_version", Build.VERSION.INCREMENTAL);
      String result = ApiRequestHelper.requestDecrypted(this.getUpdateUrl(context), params, AnonymousIdentity.INSTANCE.get());
      LogUtil.v(LOG_TAG, "checkUpdate, ret: " + result);
      return result;
   }

   @Override
   public void clearCache(final Context context) {
      super.clearCache(context);
      // 异步清除过期一个月的文件
      BrowserExecutorManager.postForBackgroundTasks(new Runnable() {
         @Override
         public void run() {
            deleteExpiredFiles(context, getVersionedDir(context));
         }
      });
   }

   @Override
   public String getDataType() {
      return "data";
   }

   @Override
   public String getTimestampKey() {
      return "custom_head_card_last_update_time";
   }

   @Override
   public String getDataName() {
      return "topcontentv6n";
   }

   static {
      LOG_TAG = "com.miui.org.chromium.chrome.browser.datacache.CustomHeadCardData";
   }
}
