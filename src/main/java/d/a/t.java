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
     * Clock-drift tolerance in nanoseconds. It is read from rx2.scheduler.drift-tolerance in
     * minutes, default 15.
     */
    static final long a;

    public static abstract class c_2 implements Disposable {
        public abstract Disposable c(Runnable run, long delay, TimeUnit unit);

        public Disposable b(Runnable run) {
            return c(run, 0, TimeUnit.NANOSECONDS);
        }

        /**
         * Periodic scheduling built by repeatedly rescheduling a_2. If the first schedule is
         * rejected (EmptyDisposable), that is returned as is.
         */
        public Disposable d(Runnable run, long initialDelay, long period, TimeUnit unit) {

            SequentialDisposable first = new SequentialDisposable();

            // sd wraps first, so disposing sd before the first run still cancels it. Later runs
            // swap their own disposable into sd.
            final SequentialDisposable sd = new SequentialDisposable(first);

            Runnable decoratedRun = RxJavaPlugins.onSchedule(run);

            final long periodInNanoseconds = unit.toNanos(period);
            final long firstNowNanoseconds = a(TimeUnit.NANOSECONDS);
            final long firstStartInNanoseconds = firstNowNanoseconds + unit.toNanos(initialDelay);

            a_2 periodicTask = new a_2(firstStartInNanoseconds, decoratedRun, firstNowNanoseconds, sd, periodInNanoseconds);

            Disposable d = c(periodicTask, initialDelay, unit);
            if (d == EmptyDisposable.INSTANCE) {
                return d;
            }

            first.replace(d);

            return sd;
        }

        final class a_2 implements Runnable {
            long i;
            final Runnable d_4;
            final SequentialDisposable e;
            final long f;

            long g;
            long h;

            a_2(long nextTime, Runnable action, long now, SequentialDisposable resource, long periodInNanoseconds) {
                this.d_4 = action;
                this.e = resource;
                this.f = periodInNanoseconds;
                this.h = now;
                this.i = nextTime;
            }

            @Override
            public void run() {
                d_4.run();

                if (!e.isDisposed()) {

                    long nextTick;

                    long nowNanoseconds = a(TimeUnit.NANOSECONDS);
                    // Restart the schedule when the clock drifted beyond the tolerance in either direction.
                    if (nowNanoseconds + t.a < h
                            || nowNanoseconds >= h + f + t.a) {

                        nextTick = nowNanoseconds + f;

                        // Rebase on now so that i + g * f equals nextTick for the following ticks.
                        i = nextTick - (f * (++g));
                    } else {
                        // Ticks are computed from the fixed start, so run time does not add up as
                        // drift. For example, i = 0, f = 100 ms and g = 3 give 300 ms.
                        nextTick = i + (++g) * f;
                    }

                    h = nowNanoseconds;

                    e.replace(c(this, nextTick - nowNanoseconds, TimeUnit.NANOSECONDS));
                }
            }
        }

        public long a(TimeUnit tu) {
            // The clock has millisecond precision even when nanoseconds are asked for.
            return tu.convert(System.currentTimeMillis(), TimeUnit.MILLISECONDS);
        }
    }

    static final class b_2 implements Disposable, Runnable {
        final Runnable d_4;
        final c_2 e;

        volatile boolean f;

        b_2(Runnable task, c_2 worker) {
            this.d_4 = task;
            this.e = worker;
        }

        @Override
        public void dispose() {
            f = true;
            e.dispose();
        }

        @Override
        public boolean isDisposed() {
            return f;
        }

        @Override
        public void run() {
            // After dispose, runs are skipped. A throwing task disposes the worker, so no further
            // periods run.
            if (!f) {
                try {
                    d_4.run();
                } catch (Throwable ex) {
                    Exceptions.throwIfFatal(ex);
                    e.dispose();
                    throw ExceptionHelper.wrapOrThrow(ex);
                }
            }
        }
    }

    public long b(TimeUnit unit) {
        return unit.convert(System.currentTimeMillis(), TimeUnit.MILLISECONDS);
    }

    public Disposable c(Runnable run) {
        return d(run, 0L, TimeUnit.NANOSECONDS);
    }

    public Disposable d(Runnable run, long delay, TimeUnit unit) {

        final c_2 w = a();

        final Runnable decoratedRun = RxJavaPlugins.onSchedule(run);

        a_2 tbRun = new a_2(decoratedRun, w);

        // The worker is used for this single task; a_2 disposes it after the run.
        w.c(tbRun, delay, unit);

        return tbRun;
    }

    public Disposable e(Runnable run, long initialDelay, long period, TimeUnit unit) {

        final c_2 w = a();

        final Runnable decoratedRun = RxJavaPlugins.onSchedule(run);

        b_2 periodicTask = new b_2(decoratedRun, w);

        Disposable delayed = w.d(periodicTask, initialDelay, period, unit);
        // When the worker rejects the task, EmptyDisposable is returned instead of the task.
        if (delayed == EmptyDisposable.INSTANCE) {
            return delayed;
        }
        return periodicTask;
    }

    public abstract c_2 a();

    static {
        long next = TimeUnit.MINUTES.toNanos(Long.getLong("rx2.scheduler.drift-tolerance", 15));
        a = next;
    }


    static final class a_2 implements Disposable, Runnable {
        final Runnable d;
        final Disposable e;

        Thread f;

        a_2(Runnable task, c_2 worker) {
            this.d = task;
            this.e = worker;
        }

        @Override
        public void run() {
            // The running thread is recorded so that dispose can tell when it is called from
            // inside the task.
            f = Thread.currentThread();
            try {
                d.run();
            } finally {
                dispose();
                f = null;
            }
        }

        @Override
        public void dispose() {
            // Disposing from inside the task on a NewThreadWorker uses shutdown, so the running
            // thread is not interrupted by its own disposal.
            if (f == Thread.currentThread() && e instanceof NewThreadWorker) {
                ((NewThreadWorker) e).shutdown();
            } else {
                e.dispose();
            }
        }

        @Override
        public boolean isDisposed() {
            return e.isDisposed();
        }
    }
}
