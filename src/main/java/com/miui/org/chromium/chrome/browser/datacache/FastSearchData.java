/*
 * Keeps the fast search shortcut payload cached on disk. fetchRemoteVersion queries the search
 * shortcut endpoint with app and locale details through a plain ApiRequestHelper.request.
 * applyRemoteUpdate writes any non-empty response to fastsearch.json in a directory named by its
 * hash and records that hash as the local version, and openData opens the stored file. A static
 * ready flag is kept alongside for other code to set and read; nothing in this class changes it.
 */
package com.miui.org.chromium.chrome.browser.datacache;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import miui.globalbrowser.common.util.AppConstants;
import miui.globalbrowser.common.util.LogUtil;
import miui.globalbrowser.common.util.Md5Util;
import miui.globalbrowser.common_business.constants.ApiUrls;
import miui.globalbrowser.common_business.intent.ApiRequestHelper;
import miui.globalbrowser.common_business.provider.ResourceProviderBase;

public class FastSearchData extends ResourceProviderBase {
   private static FastSearchData sInstance = new FastSearchData();
   /**
    * Static, so it is shared across the process and starts false; only setReady changes it.
    */
   private static boolean sReady = false;

   public static FastSearchData getInstance() {
      return sInstance;
   }

   public static boolean isReady() {
      return sReady;
   }

   public static void setReady(boolean ready) {
      sReady = ready;
   }

   /**
    * The payload is written unparsed; true means the file was written completely and its hash
    * recorded. Example: the same text fetched twice hashes to the same version, so the second
    * write replaces the first file in the same directory.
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
         LogUtil.e("FastSearchVersionableData", "error in update data...", e);
      } catch (IOException e) {
         LogUtil.e("FastSearchVersionableData", "error in update data...", e);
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

   /**
    * Returns null instead of falling back when no local version is recorded or the file cannot be
    * opened, so callers must handle null. An empty fileName means fastsearch.json, and
    * useDefaultName reads from the versioned directory rather than the hash-named subdirectory of
    * the cache directory.
    */
   public ZipStreamHolder openData(Context context, String fileName, boolean useDefaultName) throws IOException {
      if (TextUtils.isEmpty(fileName)) {
         fileName = this.getFileName();
      }

      if (!TextUtils.isEmpty(this.getLocalVersion(context))) {
         File dir = this.getCacheDir(context);
         File file = new File(dir.getAbsolutePath() + File.separator + this.getPrefixedVersion(this.getLocalVersion(context)), fileName);
         if (useDefaultName) {
            dir = this.getVersionedDir(context);
            file = new File(dir.getAbsolutePath() + File.separator + fileName);
         }

         try {
            return new ZipStreamHolder(new FileInputStream(file), null, "file://" + file.getParent() + "/", false);
         } catch (Exception e) {
            if (LogUtil.enable()) {
               LogUtil.w("FastSearchVersionableData", "Warning: can not open file: " + file.getAbsolutePath());
            }

            return null;
         }
      } else {
         return null;
      }
   }

   protected String getUpdateUrl(Context context) {
      return ApiUrls.searchShortcutUrl;
   }

   /**
    * Unlike CustomHeadCardData, the response is not decrypted, and the request sends no build
    * type, system build or identity; a new millisecond timestamp is added on each call.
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
      return ApiRequestHelper.request(this.getUpdateUrl(context), params);
   }

   protected String getFileName() {
      return "fastsearch.json";
   }

   @Override
   public String getDataType() {
      return "fastsearch";
   }

   @Override
   public String getTimestampKey() {
      return "fast_search_last_update_time";
   }

   @Override
   public String getDataName() {
      return "fastsearch";
   }
}
