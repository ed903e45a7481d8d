/*
 * A variant of the search engine data with its own endpoint, data name, file name and singleton,
 * reached through getExternalInstance. applyRemoteUpdate stores the raw payload under a directory
 * named by its hash and records that hash as the local version. openData reads the stored file
 * back and falls back to the parent's openData when no file can be opened.
 */
package com.miui.org.chromium.chrome.browser.datacache;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import com.miui.org.chromium.chrome.browser.BrowserPreferences;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common.util.Md5Util;
import miui.globalbrowser.common_business.constants.ApiUrls;
import miui.globalbrowser.common_business.provider.ResourceProviderBase;

public class ExternalSearchEngineData extends SearchEngineDataUpdater {
   private static final String LOG_TAG = "com.miui.org.chromium.chrome.browser.datacache.ExternalSearchEngineData";
   private static ExternalSearchEngineData sInstance = new ExternalSearchEngineData();

   public static ExternalSearchEngineData getExternalInstance() {
      return sInstance;
   }

   @Override
   public String getDataType() {
      return "external_searchengine";
   }

   @Override
   public String getTimestampKey() {
      return "searchengine_last_update_time";
   }

   @Override
   public String getDataName() {
      return "external_searchengine";
   }

   @Override
   protected String getFileName() {
      return "external_searchengine.json";
   }

   @Override
   protected String getServerUrl(Context context) {
      return ApiUrls.externalSearchEngineUrl;
   }

   /**
    * Unlike CustomHeadCardData, the text is not parsed, so any non-empty payload is accepted. It
    * is rejected only when the write fails, which checkError turns into an IOException so that no
    * version is recorded.
    */
   @Override
   public boolean applyRemoteUpdate(Context context, String remoteData) {
      if (TextUtils.isEmpty(remoteData)) {
         return false;
      }

      FileWriter fl = null;
      PrintWriter pw = null;

      try {
         String data = Md5Util.md5Mid16(remoteData);
         File baseDir = this.getDataDir(context, "/" + this.getPrefixedVersion(data));
         File file = new File(baseDir, this.getFileName());
         fl = new FileWriter(file);
         pw = new PrintWriter(fl);
         pw.write(remoteData);
         pw.flush();
         if (pw.checkError()) {
            throw new IOException("error in writing " + file.getAbsolutePath());
         }
         this.saveVersionHash(context, data);
         this.persistLocalVersion(context, data);
         this.saveVersionHash(context, data);
         this.onUpdateReset();
         this.clearCacheAsync(context);
         return true;
      } catch (SecurityException e) {
         LogUtil.e(LOG_TAG, "error in update data...", e);
      } catch (IOException e) {
         LogUtil.e(LOG_TAG, "error in update data...", e);
      } finally {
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

   @Override
   public ResourceProviderBase.ZipStreamHolder openData(Context context, String fileName, boolean useDefaultName) {
      if (TextUtils.isEmpty(fileName)) {
         fileName = this.getFileName();
      }

      // An empty local version means nothing has been stored yet, so the parent's data is used at
      // once.
      if (!TextUtils.isEmpty(this.getLocalVersion(context))) {
         File dir = this.getCacheDir(context);
         File file = new File(dir.getAbsolutePath() + File.separator + this.getPrefixedVersion(this.getLocalVersion(context)), fileName);
         if (useDefaultName) {
            dir = this.getVersionedDir(context);
            file = new File(dir.getAbsolutePath() + File.separator + fileName);
         }

         try {
            return new ResourceProviderBase.ZipStreamHolder(new FileInputStream(file), null, "file://" + file.getParent() + "/", false);
         } catch (Exception e) {
            if (LogUtil.enable()) {
               LogUtil.w(LOG_TAG, "Warning: can not open file: " + file.getAbsolutePath());
            }
         }
      }

      // Reached when there is no local version or the stored file cannot be opened; sync is
      // switched off in BrowserPreferences before handing over to the parent class.
      BrowserPreferences.setSyncEnabled(false);
      return super.openData(context, fileName, useDefaultName);
   }
}
