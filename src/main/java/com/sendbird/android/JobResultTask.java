/*
 * A job in two steps: call computes a T, and onResultForUiThread takes a T together with a
 * SendBirdException.
 */
package com.sendbird.android;

public abstract class JobResultTask<T> {
    public abstract T call() throws Exception;

    public abstract void onResultForUiThread(T result, SendBirdException e);
}
