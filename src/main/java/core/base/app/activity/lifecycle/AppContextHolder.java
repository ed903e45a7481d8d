/*
 * Keeps a static registry of lifecycle listeners and of live activities. Both are fed by one
 * ActivityLifecycleCallbacks, installed on the Application the first time init or register finds
 * AppInfo's context to be an Application. Each callback updates the activity list on create and
 * destroy, then forwards the event code to every listener. A separate volatile flag marks the
 * data-clearing phase, and finishClearing both clears it and finishes every tracked activity.
 */
package core.base.app.activity.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import miui.globalbrowser.common.AppInfo;

/**
 * Holds the application context, tells registered listeners about activity lifecycle changes,
 * and carries the flag that is set while the browser data is being cleared on exit.
 * <p>
 * Lifecycle events are reported as ints: 1 created, 2 started, 3 resumed, 4 paused, 5 stopped,
 * 6 destroyed. The activity callbacks are installed on the application when it starts (init) or the
 * first time a listener registers; only activities created after that are reported and tracked.
 */
public class AppContextHolder {
    public static final int CREATED = 1;
    public static final int STARTED = 2;
    public static final int RESUMED = 3;
    public static final int PAUSED = 4;
    public static final int STOPPED = 5;
    public static final int DESTROYED = 6;

    public interface LifecycleListener {
        void onStateChanged(Activity activity, int event);
    }

    /**
     * Copy-on-write, so notifyListeners can iterate while a listener registers during a callback.
     * Nothing here removes a listener.
     */
    private static final List<LifecycleListener> sListeners = new CopyOnWriteArrayList<>();
    /**
     * Activities created and not yet destroyed since the callbacks were installed, in creation
     * order. Touched only on the main thread, where lifecycle callbacks run.
     */
    private static final List<Activity> sActivities = new ArrayList<>();
    /**
     * Guarded by the synchronized installCallbacks, so the callbacks are registered at most once.
     */
    private static boolean sCallbacksInstalled;
    /**
     * Volatile, so a value set on one thread is seen by readers on other threads.
     */
    private static volatile boolean sClearingData;

    private AppContextHolder() {
    }

    /**
     * The application context, or null before the application has initialised AppInfo.
     */
    public static Context getAppContext() {
        return AppInfo.getAppContext();
    }

    /**
     * Follows the activities from the application's start, so the first window is tracked (and
     * finished by finishClearing) too. Called by the application once AppInfo holds its context.
     */
    public static void init() {
        installCallbacks();
    }

    public static void register(LifecycleListener listener) {
        // Null and duplicate listeners are ignored, so each listener is notified once per event.
        if (listener == null || sListeners.contains(listener)) {
            return;
        }
        sListeners.add(listener);
        // Retries the installation in case init ran before AppInfo had a context.
        installCallbacks();
    }

    public static void setClearingData(boolean clearing) {
        sClearingData = clearing;
    }

    /**
     * True between setClearingData(true) and setClearingData(false), while tabs are being closed
     * and data removed; UI that follows the tab count holds still meanwhile.
     */
    public static boolean isClearingData() {
        return sClearingData;
    }

    /**
     * Ends the clearing: finishes every activity still alive, last created first, so the browser
     * closes once its data has been cleared.
     */
    public static void finishClearing() {
        // The flag drops first, so isClearingData is already false by the time the activities
        // finish.
        sClearingData = false;
        // A copy is walked because finishing may lead to onActivityDestroyed removing entries from
        // sActivities.
        List<Activity> activities = new ArrayList<>(sActivities);
        // Newest first; for example, with A created before B, B finishes before A.
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity activity = activities.get(i);
            // Activities that are already finishing are skipped, so none gets a second finish
            // call.
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
    }

    private static synchronized void installCallbacks() {
        if (sCallbacksInstalled) {
            return;
        }
        Context context = getAppContext();
        // Registering callbacks needs an Application context; anything else, null included, leaves
        // sCallbacksInstalled false.
        if (!(context instanceof Application)) {
            // Not initialised yet: the next register call tries again.
            return;
        }
        // Set before registering and under the class lock, so concurrent callers cannot register
        // twice.
        sCallbacksInstalled = true;
        ((Application) context).registerActivityLifecycleCallbacks(
                new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                        // Added before listeners are told, so a listener reacting to CREATED
                        // already finds the activity tracked.
                        sActivities.add(activity);
                        notifyListeners(activity, CREATED);
                    }

                    @Override
                    public void onActivityStarted(Activity activity) {
                        notifyListeners(activity, STARTED);
                    }

                    @Override
                    public void onActivityResumed(Activity activity) {
                        notifyListeners(activity, RESUMED);
                    }

                    @Override
                    public void onActivityPaused(Activity activity) {
                        notifyListeners(activity, PAUSED);
                    }

                    @Override
                    public void onActivityStopped(Activity activity) {
                        notifyListeners(activity, STOPPED);
                    }

                    @Override
                    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {
                        // Removed before notification, so a finishClearing run from a DESTROYED
                        // listener no longer sees this activity.
                        sActivities.remove(activity);
                        notifyListeners(activity, DESTROYED);
                    }
                });
    }

    /**
     * Listeners run in registration order on the thread that delivered the callback.
     */
    private static void notifyListeners(Activity activity, int event) {
        for (LifecycleListener listener : sListeners) {
            listener.onStateChanged(activity, event);
        }
    }
}
