/*
 * Process-wide singleton that runs app start-up as a fixed chain of steps, calling back into
 * InitCallbacks. runStartupSequence queues seven tasks in a LinkedList. Each task runs its step,
 * then pops the next task and either posts it to the main-thread handler (async) or calls it
 * directly (sync), so the order never changes. The steps that call activity callbacks after core
 * init skip them once isActivityDestroyed returns true. runLayoutSequence is a separate
 * synchronous sequence used during activity creation.
 */
package com.miui.org.chromium.chrome.browser.init;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.miui.org.chromium.chrome.browser.ChromeApplication;

import java.util.LinkedList;
import java.util.Locale;

public class AppInitializer {
   /**
    * Created lazily with no locking. The first caller's context fixes appContext for the life of
    * the process.
    */
   private static AppInitializer instance;
   private boolean deferred;
   private boolean initialized;
   private final Handler mainHandler;
   private final Context appContext;

   private AppInitializer(Context context) {
      Locale.getDefault();
      // Holding the application context keeps the singleton from holding an Activity. The
      // crash-handler step casts it to ChromeApplication, so any other Application class would
      // throw ClassCastException.
      this.appContext = context.getApplicationContext();
      // This handler is bound to the main looper, so async tasks run on the main thread whichever
      // thread started the sequence.
      this.mainHandler = new Handler(Looper.getMainLooper());
   }

   public static AppInitializer getInstance(Context context) {
      if (instance == null) {
         instance = new AppInitializer(context);
      }

      return instance;
   }

   private void flushDeferred() {
      if (this.deferred) {
      }

   }

   private void markInitialized() {
      if (!this.initialized) {
         this.initialized = true;
      }

   }

   /**
    * new Handler() binds to the calling thread's Looper. On a thread without one, the Handler
    * constructor throws, and the exception propagates out of runStartupSequence.
    */
   private void postCallback(final Callback call) throws Exception {
      (new Handler()).post(new Runnable() {
         @Override
         public void run() {
            call.onResult(true);
         }
      });
   }

   public void runStartupSequence(final boolean async, final InitCallbacks callbacks) throws Exception {
      // pop removes the head, so tasks run in the order they were added.
      final LinkedList tasks = new LinkedList();
      // Each task starts the next one, posted to the main thread when async.
      abstract class StartupTask implements Runnable {
         public abstract void step();

         @Override
         public final void run() {
            this.step();
            // The final task finds the list empty and the chain stops there.
            if (!tasks.isEmpty()) {
               Runnable next = (Runnable)tasks.pop();
               if (async) {
                  AppInitializer.this.mainHandler.post(next);
               } else {
                  next.run();
               }
            }
         }
      }

      tasks.add(new StartupTask() {
         @Override
         public void step() {
            ((ChromeApplication)AppInitializer.this.appContext).installCrashHandler();
         }
      });
      tasks.add(new StartupTask() {
         @Override
         public void step() {
            AppInitializer.setupWebView(AppInitializer.this.appContext);
         }
      });
      tasks.add(new StartupTask() {
         @Override
         public void step() {
            callbacks.onCoreInit();
            AppInitializer.this.prepareEnvironment();
         }
      });
      tasks.add(new StartupTask() {
         @Override
         public void step() {
            if (!callbacks.isActivityDestroyed()) {
               callbacks.onDeferredInit();
            }

         }
      });
      tasks.add(new StartupTask() {
         @Override
         public void step() {
            if (!callbacks.isActivityDestroyed()) {
               callbacks.onSecondaryInit();
            }

         }
      });
      tasks.add(new StartupTask() {
         @Override
         public void step() {
            AppInitializer.this.flushDeferred();
         }
      });
      tasks.add(new StartupTask() {
         @Override
         public void step() {
            if (!callbacks.isActivityDestroyed()) {
               callbacks.onLayoutReady();
            }

         }
      });
      // In async mode nothing runs during this call: the callback fires on a later loop turn and
      // posts the first task to the main thread. In sync mode preloadResources runs first, then
      // the whole chain finishes before this method returns.
      if (async) {
         this.postCallback(new AppInitializer.Callback() {
            @Override
            public void onResult(boolean result) {
               AppInitializer.this.mainHandler.post((Runnable)tasks.pop());
            }
         });
      } else {
         this.preloadResources();
         ((Runnable)tasks.pop()).run();
      }

   }

   /**
    * Runs synchronously in this fixed order. initialize is called before onFirstDraw, so a content
    * view exists when onFirstDraw registers its listener.
    */
   public void runLayoutSequence(InitCallbacks callbacks) {
      this.prepareLayout();
      callbacks.onLateInit();
      this.prepareCallbacks();
      callbacks.initialize();
      this.markInitialized();
      callbacks.onFirstDraw();
   }

   private void prepareEnvironment() {
   }

   private void prepareLayout() {
   }

   private void prepareCallbacks() {
   }

   public static void setupWebView(Context appContext) {
   }

   private void preloadResources() throws Exception {
   }

   public interface Callback {
      void onResult(boolean result);
   }
}
