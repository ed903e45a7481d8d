/*
 * Base Application class: onCreate runs the platform's own set-up first, then the subclass's
 * onInit, once each time the process starts.
 */
package base.app;

import android.app.Application;

/**
 * Base of the app's Application: once the platform has created it, onCreate runs the app's own
 * start-up in onInit.
 */
public abstract class BaseApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        onInit();
    }

    /**
     * The app's start-up, run once from onCreate.
     */
    protected abstract void onInit();
}
