package com.huawei.hmf.tasks;

/**
 * Stand-in for Huawei's Task (HMS is not served here): the stand-ins only make tasks that have
 * already completed, so a listener added to one is called at once, on the caller's thread.
 */
public class Task<T> {
    private final T result;
    private final Exception exception;

    private Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    /** A task that completed successfully with the given result. */
    public static <T> Task<T> forResult(T result) {
        return new Task<>(result, null);
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    /** The failure, or null for a successful task. */
    public Exception getException() {
        return exception;
    }
}
