// Stand-in for Google Play services' Task (served only as an AAR): a task that is already
// complete when it is made, so each listener runs as soon as it is added.
package com.google.android.gms.tasks;

public class Task<T> {
    private final T mResult;
    private final Exception mException;

    public Task(T result, Exception exception) {
        mResult = result;
        mException = exception;
    }

    public boolean isSuccessful() { return mException == null; }

    /**
     * Calls the listener straight away on the caller's thread, whereas Play services' Task calls
     * it on the main thread.
     */
    public Task<T> addOnSuccessListener(OnSuccessListener<? super T> listener) {
        if (isSuccessful()) listener.onSuccess(mResult);
        return this;
    }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
