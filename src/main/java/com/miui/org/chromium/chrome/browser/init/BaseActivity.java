/*
 * Base activity that connects the Android lifecycle to the start-up sequences. onCreate runs
 * runLayoutSequence, which calls initLayout, creates and starts a LifecycleDeferrer, and registers
 * a pre-draw listener whose first frame calls notifyReady. After that, lifecycle events are
 * forwarded to that delegate once it exists. runStartupTasks starts the async chain, whose last
 * step, onLayoutReady, begins watching rotation and resumes the delegate. The class also turns FCM
 * intents into VIEW intents, and on API 21 only uses PreDrawGuard to manage decor visibility
 * around pause and resume.
 */
package com.miui.org.chromium.chrome.browser.init;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.miui.org.chromium.chrome.browser.privacy.PrivacyNavigator;

import java.lang.reflect.Field;

import miui.globalbrowser.common.util.CompatUtils;
import miui.globalbrowser.common.util.ExceptionReporter;
import miui.globalbrowser.common_business.intent.UrlUtils;

public abstract class BaseActivity extends AppCompatActivity implements ActivityCallbacks, InitCallbacks {
   /**
    * Created on the thread that builds the activity. onDestroy removes all of its pending posts,
    * so queued notifyReady and PreDrawGuard tasks do not run after destruction.
    */
   protected final Handler handler = new Handler();
   /**
    * Null until initialize() runs, and it stays null when onCreate skips the layout sequence.
    * Every forwarding method therefore checks for null.
    */
   private LifecycleDeferrer delegate;
   /**
    * Created only when SDK_INT is exactly 21. It is null on every other version, and each use
    * checks for that.
    */
   private final BaseActivity.PreDrawGuard preDrawGuard = Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP ? new BaseActivity.PreDrawGuard() : null;
   /**
    * Holds the last rotation seen. Because it starts at 0, a first check that reads 0 raises no
    * callback, while a first reading of 1 does.
    */
   private int rotation = 0;
   private Bundle savedState;
   private boolean destroyed;
   private boolean initialized;

   private void handleFcmUrl(Intent intent) {
      if (intent == null) {
         return;
      }

      String url = null;
      // Intents without this extra are left completely unchanged.
      if (intent.hasExtra("extra_key_url_fcm")) {
         url = intent.getStringExtra("extra_key_url_fcm");
      } else {
         return;
      }

      url = UrlUtils.normalizeUrl(url, false);
      // startsWith("http") already covers "https". On a match the intent is rewritten into a VIEW
      // intent carrying the URL as its data.
      if (!TextUtils.isEmpty(url) && (url.startsWith("http") || url.startsWith("https"))) {
         intent.setData(Uri.parse(url));
         intent.putExtra("com.android.browser.application_id", this.getPackageName());
         intent.setAction("android.intent.action.VIEW");
      }
   }

   private void checkRotation() {
      WindowManager wm = this.getWindowManager();
      if (wm == null) {
         return;
      }

      Display display = wm.getDefaultDisplay();
      if (display == null) {
         return;
      }

      int old = this.rotation;
      this.rotation = display.getRotation();
      // The callback fires only on change: a stored 0 and a display reading of 1 calls
      // onRotationChanged(1) and stores 1.
      if (old != this.rotation) {
         this.onRotationChanged(this.rotation);
      }

   }

   protected abstract void initLayout();

   @Override
   public void onFirstDraw() {
      final View view = this.getContentView();
      ViewTreeObserver.OnPreDrawListener listener = new ViewTreeObserver.OnPreDrawListener() {
         @Override
         public boolean onPreDraw() {
            // The listener removes itself on the first pre-draw, so notifyReady runs once per
            // onFirstDraw call. Returning true lets that frame draw.
            view.getViewTreeObserver().removeOnPreDrawListener(this);
            BaseActivity.this.notifyReady();
            return true;
         }
      };
      view.getViewTreeObserver().addOnPreDrawListener(listener);
   }

   @Override
   public boolean isActivityDestroyed() {
      return this.destroyed;
   }

   protected Bundle getSavedState() {
      return this.savedState;
   }

   protected View getContentView() {
      return this.findViewById(android.R.id.content);
   }

   public boolean isInitialized() {
      return this.initialized;
   }

   public final void notifyReady() {
      // Posting defers markReady until the current message, such as the draw traversal that
      // triggered it, has finished.
      this.handler.post(new Runnable() {
         @Override
         public void run() {
            if (BaseActivity.this.delegate != null) {
               BaseActivity.this.delegate.markReady();
            }

         }
      });
   }

   @Override
   public void onLayoutReady() {
      this.checkRotation();
      // This listener is never removed. It rechecks rotation on every layout change of the content
      // view.
      this.findViewById(android.R.id.content).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
         @Override
         public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            BaseActivity.this.checkRotation();
         }
      });
      if (this.delegate != null) {
         this.delegate.onResume();
      }

   }

   protected void onRotationChanged(int rotation) {
   }

   protected void onPreInit() {
   }

   // Keeps the window background while screen magnification is on.
   protected void clearBackgroundUnlessMagnified() {
      boolean magnified = false;

      try {
         // The constant is looked up by reflection. Any lookup failure, or a setting that has
         // never been written, leaves magnified false, so the background is cleared.
         Field field = Settings.Secure.class.getField("ACCESSIBILITY_DISPLAY_MAGNIFICATION_ENABLED");
         field.setAccessible(true);
         if (field.getType() == String.class) {
            String key = (String)field.get(null);
            int enabled = 0;
            int value = Settings.Secure.getInt(this.getContentResolver(), key);
            // Only a stored value of exactly 1 counts as magnification enabled.
            if (value == 1) {
               enabled = 1;
            }

            magnified = enabled != 0;
         }
      } catch (IllegalArgumentException e) {
      } catch (Settings.SettingNotFoundException e) {
      } catch (IllegalAccessException e) {
      } catch (NoSuchFieldException e) {
      }

      if (!magnified) {
         this.getWindow().setBackgroundDrawable(null);
      }

   }

   protected void clearSavedState() {
      this.savedState = null;
   }

   @Override
   public final void initialize() {
      // The layout is built first so the content view exists before the guard is attached and
      // before the delegate starts.
      this.initLayout();
      if (this.preDrawGuard != null) {
         this.preDrawGuard.attachListener();
      }

      this.delegate = new LifecycleDeferrer(this, this);
      this.delegate.onStart();
   }

   @Override
   public final void runStartupTasks() {
      try {
         // Starts the async chain. Any exception from scheduling is swallowed here, so start-up
         // silently does not begin.
         AppInitializer.getInstance(this).runStartupSequence(true, this);
      } catch (Exception e) {
      }

   }

   @Override
   public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
      return false;
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      if (this.delegate != null) {
         this.delegate.onActivityResult(requestCode, resultCode, data);
      }

   }

   @Override
   protected final void onCreate(Bundle savedInstanceState) {
      // When the intent is refused, saved state is dropped by passing null and nothing else runs.
      // No layout sequence runs and delegate stays null.
      if (!this.shouldHandleIntent(this.getIntent())) {
         super.onCreate(null);
      } else {
         super.onCreate(savedInstanceState);
         // If the privacy navigator consumes the intent, the activity finishes without running the
         // layout sequence.
         if (PrivacyNavigator.navigateAfterPrivacy(this, this.getIntent())) {
            this.finish();
         } else {
            CompatUtils.setActivityNoAutofill(this);
            SystemClock.elapsedRealtime();
            SystemClock.uptimeMillis();
            // Kept for subclasses through getSavedState until clearSavedState releases it.
            this.savedState = savedInstanceState;
            this.handleFcmUrl(this.getIntent());
            AppInitializer.getInstance(this).runLayoutSequence(this);
         }
      }
   }

   @Override
   protected void onDestroy() {
      // The start-up steps read this flag and skip their activity callbacks once it is set.
      this.destroyed = true;
      if (this.handler != null) {
         this.handler.removeCallbacksAndMessages(null);
      }

      super.onDestroy();
   }

   @Override
   public void onDeferredInit() {
   }

   @Override
   public void onCoreInit() {
   }

   @Override
   public void onSecondaryInit() {
   }

   @Override
   public void onLateInit() {
   }

   @Override
   public void onLowMemory() {
      super.onLowMemory();
   }

   @Override
   protected void onNewIntent(Intent intent) {
      if (intent != null) {
         this.handleFcmUrl(intent);
         if (this.delegate != null) {
            this.delegate.onNewIntent(intent);
         }

         // setIntent runs after the delegate has seen the intent, so getIntent returns the new
         // intent only from that point on.
         this.setIntent(intent);
      }
   }

   @Override
   public void onPause() {
      if (this.delegate != null) {
         this.delegate.onPause();
      }

      super.onPause();
      if (this.preDrawGuard != null) {
         // Marking the hide as pending matters only while the guard's listener is still attached,
         // which lasts until its first posted task runs.
         this.preDrawGuard.setHidePending();
      }

   }

   @Override
   public void onResume() {
      try {
         // If the framework resume throws, the exception is reported and the process is killed
         // instead of continuing in a half-resumed state.
         super.onResume();
      } catch (Exception e) {
         ExceptionReporter.report(e);
         android.os.Process.killProcess(android.os.Process.myPid());
      }

      if (this.delegate != null) {
         this.delegate.showOrDefer();
      }

      if (this.preDrawGuard != null) {
         this.preDrawGuard.restoreVisibility();
      }

   }

   @Override
   public void onStart() {
      super.onStart();
      if (this.delegate != null) {
         this.delegate.flushOrDefer();
      }

   }

   @Override
   public void onStop() {
      super.onStop();
      if (this.delegate != null) {
         this.delegate.cancelPendingFlush();
      }

   }

   @Override
   public void onTrimMemory(int level) {
      super.onTrimMemory(level);
   }

   @Override
   public void onUserInteraction() {
      SystemClock.elapsedRealtime();
   }

   /**
    * Attached once, in initialize(). After onPause sets pending, the next pre-draw posts a task
    * that sets the decor view's visibility to GONE. onResume resets the flag and restores visibility.
    */
   private class PreDrawGuard {
      private boolean pending;
      private final ViewTreeObserver.OnPreDrawListener listener;

      private PreDrawGuard() {
         this.listener = new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
               // The work is posted so the visibility change happens after the pre-draw pass
               // rather than inside it.
               BaseActivity.this.handler.post(new Runnable() {
                  @Override
                  public void run() {
                     if (PreDrawGuard.this.pending) {
                        PreDrawGuard.this.getDecorView().setVisibility(View.GONE);
                     }

                     // The listener is removed on its first run whether or not a hide was pending,
                     // so it acts on a single frame only.
                     PreDrawGuard.this.getViewTreeObserver().removeOnPreDrawListener(PreDrawGuard.this.listener);
                  }
               });
               return true;
            }
         };
      }

      private View getDecorView() {
         return BaseActivity.this.getWindow().getDecorView();
      }

      private ViewTreeObserver getViewTreeObserver() {
         return this.getDecorView().getViewTreeObserver();
      }

      private void setHidePending() {
         this.pending = true;
      }

      public void restoreVisibility() {
         // pending is cleared before the view is made visible, so a queued hide task that runs
         // later sees false and leaves the view visible.
         this.pending = false;
         this.getDecorView().setVisibility(View.VISIBLE);
      }

      public void attachListener() {
         this.getViewTreeObserver().addOnPreDrawListener(this.listener);
      }
   }

   @Override
   public void onPostStart() {
   }

   protected boolean shouldHandleIntent(Intent intent) {
      return true;
   }

   @Override
   public void onBrowserReady() {
   }

   @Override
   public void onResumeDelayed() {
   }

   @Override
   public void onSettled() {
   }

   @Override
   public void handleNewIntent(Intent intent) {
   }
}
