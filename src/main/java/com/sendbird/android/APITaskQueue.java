/*
 * Runs JobResultTask work off the caller's thread on a shared cached pool, which grows with
 * demand, then posts the outcome to the UI thread through onResultForUiThread. Any Exception is
 * wrapped as a SendBirdException. The UI callback gets a non-null error only when call threw;
 * otherwise it gets the result, which may itself be null.
 */
package com.sendbird.android;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class APITaskQueue {
    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private APITaskQueue() {}

    static <T> void addTask(final JobResultTask<T> task) {
        executor.submit(new Runnable() {
            @Override
            public void run() {
                T result = null;
                SendBirdException error = null;
                try {
                    result = task.call();
                } catch (SendBirdException e) {
                    error = e;
                } catch (Exception e) {
                    error = new SendBirdException(e);
                }
                final T finalResult = result;
                final SendBirdException finalError = error;
                SendBird.runOnUIThread(new Runnable() {
                    @Override
                    public void run() {
                        task.onResultForUiThread(finalResult, finalError);
                    }
                });
            }
        });
    }
}
