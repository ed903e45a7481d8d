package com.google.android.gms.tasks;

import android.app.Activity;

/**
 * Stand-in for Google Play services Tasks (com.google.android.gms:play-services-tasks): a task that
 * is already complete when it is made, so listeners run at once on the caller's thread.
 */
public class Task<TResult> {
    private final boolean successful;
    private final TResult result;
    private Exception exception;

    private Task(boolean successful, TResult result) {
        this.successful = successful;
        this.result = result;
    }

    /** A failed task carrying the exception that getResult(Class) throws. */
    public static <T> Task<T> forException(Exception exception) {
        Task<T> task = new Task<>(false, null);
        task.exception = exception;
        return task;
    }

    public Exception getException() {
        return exception;
    }

    /** The result, or the task's exception when it is of the given type. */
    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        // When the failure is of another type, this gives null, where the real getResult(Class)
        // throws a RuntimeExecutionException.
        if (exception != null && exceptionType.isInstance(exception)) {
            throw exceptionType.cast(exception);
        }
        return result;
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<>(true, result);
    }

    public static <T> Task<T> forFailure() {
        return new Task<>(false, null);
    }

    public boolean isSuccessful() {
        return successful;
    }

    public boolean isComplete() {
        return true;
    }

    /**
     * A failed task gives null here, where the real getResult() throws a RuntimeExecutionException
     * wrapping the failure.
     */
    public TResult getResult() {
        return result;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }

    public Task<TResult> addOnCompleteListener(Activity activity, OnCompleteListener<TResult> listener) {
        return addOnCompleteListener(listener);
    }
}
