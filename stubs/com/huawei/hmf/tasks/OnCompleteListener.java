package com.huawei.hmf.tasks;

/**
 * Stand-in for Huawei's OnCompleteListener (HMS is not served here): told when a Task completes.
 */
public interface OnCompleteListener<T> {

    void onComplete(Task<T> task);
}
