/*
 * Examines a crash throwable to tell whether it came from constructing a WebView; if so, it
 * reports it with diagnostics and kills the process. reportMissingWebView walks the cause chain.
 * Once a cause carries a WebView.<init> frame, that cause and all deeper ones are tested for
 * Chrome or WebView package messages. A match opens BrowserUncaughtActivity, naming the package
 * the user should upgrade. The reported exception type records whether that guide was shown, and
 * its message includes buildDiagnosticInfo. The return value tells the caller whether the
 * throwable was recognised.
 */
package com.miui.org.chromium.chrome.browser.init;

import android.app.ActivityManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;

import com.miui.org.chromium.chrome.browser.BrowserUncaughtActivity;
import com.miui.org.chromium.chrome.browser.external.ThrowableChecker;

import java.util.Iterator;
import java.util.List;

import miui.globalbrowser.common.AppInfo;
import androidx.annotation.Keep;
import miui.globalbrowser.common.util.ExceptionReporter;

@Keep
public class WebViewMissChecker {
   private static void killCurrentProcess() {
      // Blocks the calling thread for one second before killing the process.
      SystemClock.sleep(1000L);
      android.os.Process.killProcess(android.os.Process.myPid());
   }

   public static String buildDiagnosticInfo() {
      StringBuilder builder = new StringBuilder();
      builder.append("Info: ");
      builder.append("processId: ").append(android.os.Process.myPid());
      // is64Bit needs API 23 and getStartElapsedRealtime needs API 24, so each is guarded by its
      // own version check.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
         boolean is64Bit = android.os.Process.is64Bit();
         builder.append(", is64Bit: ").append(is64Bit);
      }

      Thread thread = Thread.currentThread();
      builder.append(", threadName: ").append(thread.getName());
      builder.append(", threadId: ").append(android.os.Process.myTid());
      long elapsedRealtime;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
         elapsedRealtime = android.os.Process.getStartElapsedRealtime();
         builder.append(", process start elapsedRealtime: ").append(elapsedRealtime);
      }

      // The variable is reused here. getElapsedCpuTime returns CPU time in milliseconds, not
      // wall-clock time.
      elapsedRealtime = android.os.Process.getElapsedCpuTime();
      builder.append(", process run elapsed time: ").append(elapsedRealtime);

      try {
         String packageName = AppInfo.getAppContext().getPackageName();
         ActivityManager am = (ActivityManager)AppInfo.getAppContext().getSystemService("activity");
         List list = am.getRunningAppProcesses();
         if (list != null) {
            Iterator iterator = list.iterator();

            while(iterator.hasNext()) {
               ActivityManager.RunningAppProcessInfo instance = (ActivityManager.RunningAppProcessInfo)iterator.next();
               // The substring test also matches secondary processes named after the package. Each
               // one is labelled current or other by comparing pids.
               if (instance.processName.contains(packageName)) {
                  if (instance.pid == android.os.Process.myPid()) {
                     builder.append(", current pName: ").append(instance.processName);
                  } else {
                     builder.append(", other pName: ").append(instance.processName);
                  }
               }
            }
         }
      } catch (Exception e) {
      }

      try {
         PackageManager pm = AppInfo.getAppContext().getPackageManager();
         // A missing package throws NameNotFoundException, which skips the rest of this block. So
         // when the WebView package is absent, the Chrome version is never appended.
         PackageInfo pi = pm.getPackageInfo("com.google.android.webview", PackageManager.GET_PERMISSIONS);
         if (pi != null) {
            String info = pi.versionName;
            builder.append(", WebView.apk versionName: ").append(info);
         }

         pi = pm.getPackageInfo("com.android.chrome", PackageManager.GET_PERMISSIONS);
         if (pi != null) {
            String info = pi.versionName;
            builder.append(", Chrome.apk versionName: ").append(info);
         }
      } catch (Exception e) {
      }

      try {
         // When the setting is unset, getString returns null and the text "null" is appended.
         String providerName = Settings.Global.getString(AppInfo.getAppContext().getContentResolver(), "webview_provider");
         builder.append(", WebViewProvider: ").append(providerName);
      } catch (Exception e) {
      }

      return builder.toString();
   }

   private static void startUncaughtActivity(String targetPackageName) {
      Intent intent = new Intent(AppInfo.getAppContext(), BrowserUncaughtActivity.class);
      intent.putExtra("targetPackageName", targetPackageName);
      // NEW_TASK is required because the activity is started from the application context, not
      // from an Activity.
      intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      AppInfo.getAppContext().startActivity(intent);
   }

   public static boolean reportMissingWebView(Throwable tr) {
      StringBuilder builder = new StringBuilder();
      boolean found = false;

      Throwable t;
      String prefix = "";
      for(t = tr; t != null; t = t.getCause()) {
         if (!found) {
            // found latches to true. Causes above the first one with a WebView.<init> frame are
            // never checked for package messages.
            found = isWebViewInitError(t);
         }

         if (found) {
            if (hasChromeError(t)) {
               String targetPackageName = "com.google.android.webview";
               prefix = "Missing Chrome and guide user to upgrade. ";
               // When the Chrome check matches and the WebView package is installed, the target
               // becomes Chrome and the Chrome prefix stays. If the WebView package is not
               // installed, the target stays WebView and the prefix switches to the WebView
               // message.
               if (isPackageInstalled(targetPackageName)) {
                  targetPackageName = "com.android.chrome";
               } else {
                  prefix = "Missing WebView and guide user to upgrade. ";
               }

               startUncaughtActivity(targetPackageName);
               break;
            }

            if (hasMissingWebViewError(t)) {
               prefix = "Missing WebView and guide user to upgrade. ";
               startUncaughtActivity("com.google.android.webview");
               break;
            }
         }
      }

      // If a WebView.<init> frame was found but no message matched, prefix stays empty. The report
      // then says "Will kill mint." and uses WebViewInitException instead of
      // WebViewMissingException. The process is killed in both cases.
      if (found) {
         boolean guideLog = !TextUtils.isEmpty(prefix);
         builder.append("WebView init exception. ");
         if (!guideLog) {
            builder.append("Will kill mint. ");
         } else {
            builder.append(prefix);
         }

         builder.append(buildDiagnosticInfo());
         Throwable throwable;
         if (!guideLog) {
            // With writableStackTrace false the wrapper captures no stack of its own, so the
            // report's trace comes from the cause tr.
            throwable = new WebViewInitException(builder.toString(), tr, false, false);
         } else {
            throwable = new WebViewMissingException(builder.toString(), tr, false, false);
         }

         ExceptionReporter.report(throwable);
         killCurrentProcess();
      }

      return found;
   }

   private static boolean hasChromeError(Throwable tr) {
      String message = tr.getMessage();
      if (message == null) {
         return false;
      } else {
         // && binds tighter than ||. A message naming the Chrome package matches on its own, and
         // "chrome" in any case matches only for UnsatisfiedLinkError.
         return message.contains("com.android.chrome") || tr instanceof UnsatisfiedLinkError && message.toLowerCase().contains("chrome");
      }
   }

   private static boolean hasMissingWebViewError(Throwable tr) {
      String message = tr.getMessage();
      if (message == null) {
         return false;
      } else {
         // The Chrome exclusion applies only to the last term. Messages that name the Chrome
         // package are already caught by hasChromeError, which the caller checks first.
         return message.contains("No WebView installed") || message.contains("Unsupported ABI: null") || message.contains("com.google.android.webview") || message.contains("MissingWebViewPackageException") && !message.contains("com.android.chrome");
      }
   }

   private static boolean isPackageInstalled(String targetPackageName) {
      try {
         PackageManager pm = AppInfo.getAppContext().getPackageManager();
         PackageInfo pi = pm.getPackageInfo(targetPackageName, PackageManager.GET_PERMISSIONS);
         // getPackageInfo throws for an uninstalled package rather than returning null, so the
         // catch is what yields false.
         return pi != null;
      } catch (Exception e) {
         return false;
      }
   }

   private static boolean isWebViewInitError(Throwable tr) {
      return ThrowableChecker.hasStackFrame(tr, "android.webkit.WebView.<init>");
   }

   @Keep
   private static class WebViewInitException extends Throwable {
      WebViewInitException(String message, Throwable throwable, boolean enableSuppression, boolean writableStackTrace) {
         super(message, throwable, enableSuppression, writableStackTrace);
      }
   }

   @Keep
   private static class WebViewMissingException extends WebViewInitException {
      WebViewMissingException(String message, Throwable throwable, boolean enableSuppression, boolean writableStackTrace) {
         super(message, throwable, enableSuppression, writableStackTrace);
      }
   }
}
