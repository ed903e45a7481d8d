/*
 * Holds back activity callbacks until the delegate is ready for them, then replays them. Start
 * handling waits for markReady. New intents, activity results and show/flush requests are queued
 * until onResume sets the active flag. On resume, any pending flush runs before any pending show,
 * so queued intents and results reach the delegate before onPostStart. The boolean flags and the
 * two lazily created lists are the only shared state, and every public method reads or changes
 * them.
 */
package com.miui.org.chromium.chrome.browser.init;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Holds back activity callbacks until the delegate is active and replays them afterwards.
 */
class LifecycleDeferrer
{
    /**
     * Created on first use and reset to null after replay, so null means nothing is queued.
     */
    private List<Intent> pendingIntents;
    private List<PendingResult> pendingResults;
    private final ActivityCallbacks delegate;
    private final Handler mainHandler;
    private boolean started;
    /**
     * Records that onStart arrived before markReady, so markReady must run the start later.
     */
    private boolean pendingStart;
    private boolean active;
    private boolean hasPendingShow;
    private boolean hasPendingFlush;

    public LifecycleDeferrer(Context context, ActivityCallbacks delegate)
    {
        context.getApplicationContext();
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.delegate = delegate;
    }

    /**
     * If onStart came first, the start is posted to the main looper instead of run inline. Several
     * onStart calls before this collapse into one deferred start.
     */
    public void markReady()
    {
        this.started = true;
        if (this.pendingStart)
        {
            this.pendingStart = false;
            // startDelegate checks isActivityDestroyed again when the post runs, so a teardown before
            // then skips the startup tasks.
            this.mainHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    startDelegate();
                }
            });
        }
    }

    /**
     * Runs the start right away once markReady has been called; otherwise it only sets a flag, and
     * markReady posts the start later.
     */
    private void dispatchStartIfReady()
    {
        if (this.started)
        {
            startDelegate();
        }
        else
        {
            this.pendingStart = true;
        }
    }

    private void startDelegate()
    {
        if (this.delegate.isActivityDestroyed())
        {
            return;
        }
        this.delegate.runStartupTasks();
    }

    /**
     * Results that arrive while inactive keep their arrival order and are replayed by
     * flushPending, not here.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (this.active)
        {
            this.delegate.handleActivityResult(requestCode, resultCode, data);
        }
        else
        {
            if (this.pendingResults == null)
            {
                this.pendingResults = new ArrayList<>(1);
            }
            this.pendingResults.add(new PendingResult(requestCode, resultCode, data));
        }
    }

    public void onResume()
    {
        this.active = true;
        if (this.hasPendingFlush)
        {
            this.hasPendingFlush = false;
            flushPending();
        }
        if (this.hasPendingShow)
        {
            this.hasPendingShow = false;
            showOrDefer();
        }
    }

    // Replays the intents and activity results queued while inactive.
    private void flushPending()
    {
        // Called on every flush, even when both queues are empty.
        this.delegate.onResumeDelayed();
        // Intents are replayed before results, each in arrival order. Each list is nulled
        // afterwards so a later flush cannot deliver the same entries twice.
        if (this.pendingIntents != null)
        {
            Iterator iterator = this.pendingIntents.iterator();
            while (iterator.hasNext())
            {
                Intent intent = (Intent) iterator.next();
                this.delegate.handleNewIntent(intent);
            }
            this.pendingIntents = null;
        }
        if (this.pendingResults != null)
        {
            for (int i = 0; i < this.pendingResults.size(); i++)
            {
                PendingResult entry = this.pendingResults.get(i);
                this.delegate.handleActivityResult(entry.requestCode, entry.resultCode, entry.data);
            }
            this.pendingResults = null;
        }
    }

    public void onNewIntent(Intent intent)
    {
        if (this.active)
        {
            this.delegate.handleNewIntent(intent);
        }
        else
        {
            if (this.pendingIntents == null)
            {
                this.pendingIntents = new ArrayList<>(1);
            }
            this.pendingIntents.add(intent);
        }
    }

    /**
     * Clearing hasPendingShow drops a show that was requested while inactive, so a pause that
     * comes before resume discards it.
     */
    public void onPause()
    {
        this.hasPendingShow = false;
        if (this.active)
        {
            this.delegate.onBrowserReady();
        }
    }

    public void showOrDefer()
    {
        if (this.active)
        {
            this.delegate.onPostStart();
        }
        else
        {
            this.hasPendingShow = true;
        }
    }

    public void flushOrDefer()
    {
        if (this.active)
        {
            flushPending();
        }
        else
        {
            this.hasPendingFlush = true;
        }
    }

    /**
     * Only clears the flag. Queued intents and results stay queued until a later flushPending.
     */
    public void cancelPendingFlush()
    {
        this.hasPendingFlush = false;
        if (!this.active)
        {
            return;
        }
        this.delegate.onSettled();
    }

    public void onStart()
    {
        dispatchStartIfReady();
    }

    /**
     * One deferred onActivityResult call, stored as given, data included.
     */
    static class PendingResult
    {
        public final int requestCode;
        public final int resultCode;
        public final Intent data;

        public PendingResult(int requestCode, int resultCode, Intent data)
        {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }
    }

}
