package com.huawei.hmf.tasks;

/**
 * Stand-in for Huawei's Task (HMS is not served here): the stand-ins only make tasks that have
 * already completed successfully, so a listener added to one is called at once, on the caller's
 * thread.
 */
public class Task<T> {

    private Task() {
    }

    /** A task that completed successfully (its result is not kept: nothing reads it). */
    public static <T> Task<T> forResult(T result) {
        return new Task<>();
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }

    public boolean isSuccessful() {
        return true;
    }

    /** The failure: always null, as every task succeeded. */
    public Exception getException() {
        return null;
    }
}
