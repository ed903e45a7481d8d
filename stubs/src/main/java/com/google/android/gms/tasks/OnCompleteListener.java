package com.google.android.gms.tasks;

/**
 * Stand-in for Google Play services Tasks (com.google.android.gms:play-services-tasks): told when
 * a stand-in Task completes.
 */
public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
