/*
 * Scheduler base in which subclasses supply createWorker and each direct call gets its own worker.
 * Worker adds periodic runs: PeriodicTask reschedules itself after each run and swaps each new
 * handle into one SequentialDisposable, so disposing the returned handle reaches whichever run is
 * pending. Ticks are computed from a fixed start so run time does not accumulate, unless the clock
 * jumps beyond CLOCK_DRIFT_TOLERANCE_NANOSECONDS; then the schedule is rebased on the current
 * time. Direct tasks dispose their worker after running or when disposed.
 */
package d.a;

import io.reactivex.disposables.Disposable;
import io.reactivex.exceptions.Exceptions;
import io.reactivex.internal.disposables.EmptyDisposable;
import io.reactivex.internal.disposables.SequentialDisposable;
import io.reactivex.internal.schedulers.NewThreadWorker;
import io.reactivex.internal.util.ExceptionHelper;
import io.reactivex.plugins.RxJavaPlugins;

import java.util.concurrent.TimeUnit;

public abstract class t {
    /**
     * Read once at class load from the system property rx2.scheduler.drift-tolerance, in minutes
     * with a default of 15, and stored in nanoseconds.
     */
    static final long CLOCK_DRIFT_TOLERANCE_NANOSECONDS;

    public static abstract class Worker implements Disposable {
        public abstract Disposable schedule(Runnable run, long delay, TimeUnit unit);

        public Disposable schedule(Runnable run) {
            return schedule(run, 0, TimeUnit.NANOSECONDS);
        }

        /**
         * Periodic scheduling built by repeatedly rescheduling PeriodicTask. If the first schedule is
         * rejected (EmptyDisposable), that is returned as is.
         */
        public Disposable schedulePeriodically(Runnable run, long initialDelay, long period, TimeUnit unit) {

            SequentialDisposable first = new SequentialDisposable();

            // sd starts out holding first. If sd is disposed before first.replace(d) runs, that
            // replace disposes d at once, so an early cancel is not lost.
            final SequentialDisposable sd = new SequentialDisposable(first);

            // The hook wraps run once, and that wrapper is what every tick executes.
            Runnable decoratedRun = RxJavaPlugins.onSchedule(run);

            final long periodInNanoseconds = unit.toNanos(period);
            final long firstNowNanoseconds = now(TimeUnit.NANOSECONDS);
            // Example: now at 1,000 ms and initialDelay 50 ms put the first start at 1,050 ms,
            // held in nanoseconds.
            final long firstStartInNanoseconds = firstNowNanoseconds + unit.toNanos(initialDelay);

            PeriodicTask periodicTask = new PeriodicTask(firstStartInNanoseconds, decoratedRun, firstNowNanoseconds, sd, periodInNanoseconds);

            Disposable d = schedule(periodicTask, initialDelay, unit);
            if (d == EmptyDisposable.INSTANCE) {
                return d;
            }

            // first now holds the initial run, while later runs are swapped into sd directly by
            // PeriodicTask.
            first.replace(d);

            return sd;
        }

        final class PeriodicTask implements Runnable {
            long startInNanoseconds;
            final Runnable decoratedRun;
            final SequentialDisposable sd;
            final long periodInNanoseconds;

            /**
             * count is the number of ticks scheduled after the first. lastNowNanoseconds is the
             * clock reading at the previous run, used to detect clock jumps.
             */
            long count;
            long lastNowNanoseconds;

            PeriodicTask(long nextTime, Runnable action, long now, SequentialDisposable resource, long periodInNanoseconds) {
                this.decoratedRun = action;
                this.sd = resource;
                this.periodInNanoseconds = periodInNanoseconds;
                this.lastNowNanoseconds = now;
                this.startInNanoseconds = nextTime;
            }

            @Override
            public void run() {
                // The action runs before the disposal check, so disposing during a run stops later
                // ticks. If the action throws, no next tick is scheduled.
                decoratedRun.run();

                if (!sd.isDisposed()) {

                    long nextTick;

                    long nowNanoseconds = now(TimeUnit.NANOSECONDS);
                    // Restart the schedule when the clock drifted beyond the tolerance in either direction.
                    if (nowNanoseconds + t.CLOCK_DRIFT_TOLERANCE_NANOSECONDS < lastNowNanoseconds
                            || nowNanoseconds >= lastNowNanoseconds + periodInNanoseconds + t.CLOCK_DRIFT_TOLERANCE_NANOSECONDS) {

                        // Example: period 100 ms, count 2 before this run and now 10,000 ms give
                        // nextTick 10,100 ms and a new start of 10,100 - 300 = 9,800 ms.
                        nextTick = nowNanoseconds + periodInNanoseconds;

                        // Rebase on now so that start + count * period equals nextTick for the following ticks.
                        startInNanoseconds = nextTick - (periodInNanoseconds * (++count));
                    } else {
                        // Ticks are computed from the fixed start, so run time does not add up as
                        // drift. For example, start 0, period 100 ms and count 3 give 300 ms.
                        nextTick = startInNanoseconds + (++count) * periodInNanoseconds;
                    }

                    lastNowNanoseconds = nowNanoseconds;

                    // The delay is measured from now, so a run that overran its slot gets a zero
                    // or negative delay. replace swaps the handle without disposing the finished
                    // one.
                    sd.replace(schedule(this, nextTick - nowNanoseconds, TimeUnit.NANOSECONDS));
                }
            }
        }

        public long now(TimeUnit tu) {
            // Wall clock in milliseconds, so nanosecond readings only have millisecond
            // granularity.
            return tu.convert(System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        }
    }

    static final class PeriodicDirectTask implements Disposable, Runnable {
        final Runnable run;
        final Worker worker;

        /**
         * Volatile so that a dispose from another thread is seen by the worker thread before the
         * next run.
         */
        volatile boolean disposed;

        PeriodicDirectTask(Runnable task, Worker worker) {
            this.run = task;
            this.worker = worker;
        }

        @Override
        public void dispose() {
            disposed = true;
            worker.dispose();
        }

        @Override
        public boolean isDisposed() {
            return disposed;
        }

        @Override
        public void run() {
            if (!disposed) {
                try {
                    run.run();
                } catch (Throwable ex) {
                    Exceptions.throwIfFatal(ex);
                    worker.dispose();
                    // The worker is disposed first, so no further ticks run. Errors and runtime
                    // exceptions surface unchanged, while checked exceptions come wrapped in a
                    // RuntimeException.
                    throw ExceptionHelper.wrapOrThrow(ex);
                }
            }
        }
    }

    public long now(TimeUnit unit) {
        return unit.convert(System.currentTimeMillis(), TimeUnit.MILLISECONDS);
    }

    public Disposable scheduleDirect(Runnable run) {
        return scheduleDirect(run, 0L, TimeUnit.NANOSECONDS);
    }

    public Disposable scheduleDirect(Runnable run, long delay, TimeUnit unit) {

        // A new worker for each call; DisposeTask owns it from here.
        final Worker w = createWorker();

        final Runnable decoratedRun = RxJavaPlugins.onSchedule(run);

        DisposeTask task = new DisposeTask(decoratedRun, w);

        // The worker is used for this single task; DisposeTask disposes it after the run.
        w.schedule(task, delay, unit);

        return task;
    }

    public Disposable schedulePeriodicallyDirect(Runnable run, long initialDelay, long period, TimeUnit unit) {

        final Worker w = createWorker();

        final Runnable decoratedRun = RxJavaPlugins.onSchedule(run);

        PeriodicDirectTask periodicTask = new PeriodicDirectTask(decoratedRun, w);

        // The returned handle is periodicTask, not the worker's sd. Disposing it makes later ticks
        // skip the action and disposes the worker.
        Disposable delayed = w.schedulePeriodically(periodicTask, initialDelay, period, unit);
        if (delayed == EmptyDisposable.INSTANCE) {
            return delayed;
        }
        return periodicTask;
    }

    public abstract Worker createWorker();

    static {
        CLOCK_DRIFT_TOLERANCE_NANOSECONDS = TimeUnit.MINUTES.toNanos(Long.getLong("rx2.scheduler.drift-tolerance", 15));
    }


    static final class DisposeTask implements Disposable, Runnable {
        final Runnable decoratedRun;
        final Disposable w;

        /**
         * Thread currently executing the task, or null when none is.
         */
        Thread runner;

        DisposeTask(Runnable task, Worker worker) {
            this.decoratedRun = task;
            this.w = worker;
        }

        @Override
        public void run() {
            runner = Thread.currentThread();
            try {
                decoratedRun.run();
            } finally {
                // Runs even when the action throws, so the worker is released after the single
                // run.
                dispose();
                runner = null;
            }
        }

        @Override
        public void dispose() {
            // When the task disposes its own NewThreadWorker from inside the run, shutdown is used
            // instead of dispose so the running thread is not interrupted.
            if (runner == Thread.currentThread() && w instanceof NewThreadWorker) {
                ((NewThreadWorker) w).shutdown();
            } else {
                w.dispose();
            }
        }

        @Override
        public boolean isDisposed() {
            // Reports the worker's state, so the task counts as disposed once its worker is.
            return w.isDisposed();
        }
    }
}
