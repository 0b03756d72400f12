/*
 * Runs database operations against a subclass-supplied Dao and returns a caller-given default
 * whenever the database can't be used. A job runs on the calling thread or, on request, on a
 * single background thread while the caller blocks for the result. Any exception from a job turns
 * local caching off and starts clearing cached data.
 */
package com.sendbird.android;

import android.content.Context;
import android.util.Log;

import com.sendbird.android.handlers.CompletionHandler;
import com.sendbird.android.log.Logger;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

abstract class BaseDataSource<Dao> {

    interface DBJob<Dao, R> {
        R call(Dao dao);
    }

    abstract boolean clearDb();
    abstract Dao getDao();

    abstract void clearMemoryCache();

    /**
     * There is a single thread, so jobs sent to the worker run one at a time in submission order.
     */
    private final ExecutorService dbWorker = Executors.newSingleThreadExecutor();

    protected BaseDataSource() {
    }

    protected <T> T addDBJob(final DBJob<Dao, T> job, final T defaultValue) {
       return addDBJob(job, defaultValue, false);
    }

    protected <T> T addDBJob(final DBJob<Dao, T> job, final T defaultValue, boolean useWorkerThread) {
        Logger.d(
            "BaseDataSource::addDbJob(). useCaching: %s, currentUser: %s, db opened: %s",
            SendBird.isUsingLocalCaching(),
            SendBird.getCurrentUser(),
            DB.getDB().isOpened());
        // If caching is off, the user is logged out or the database is closed, the job is skipped
        // and defaultValue is returned untouched.
        if (!SendBird.isUsingLocalCaching() || SendBird.isLoggedOut() || !DB.getDB().isOpened()) {
            return defaultValue;
        }

        if (useWorkerThread) {
            try {
                return dbWorker.submit(new Callable<T>() {
                    @Override
                    public T call() {
                        return run(job, defaultValue);
                    }
                }).get();
            } catch (Throwable e) {
                Logger.d(e);
            }
        }

        return run(job, defaultValue);
    }

    /**
     * Works like addDBJob but requires only an open database, ignoring the caching setting and
     * logout state.
     */
    protected <T> T addDBJobForced(final DBJob<Dao, T> job, final T defaultValue, boolean useWorkerThread) {
        Logger.d("BaseDataSource::addDbJobForced(). db opened: %s", DB.getDB().isOpened());
        if (!DB.getDB().isOpened()) {
            return defaultValue;
        }

        if (useWorkerThread) {
            try {
                return dbWorker.submit(new Callable<T>() {
                    @Override
                    public T call() {
                        return run(job, defaultValue);
                    }
                }).get();
            } catch (Throwable e) {
                Logger.d(e);
            }
        }

        return run(job, defaultValue);
    }

    private <T> T run(DBJob<Dao, T> op, T defaultValue) {
        try {
            return op.call(getDao());
        } catch (Throwable e) {
            clearUseLocalCaching(e);

            return defaultValue;
        }
    }

    /**
     * Synchronized so concurrent failures run this one at a time. Cached data is cleared only when
     * setUseLocalCaching(false) returns true, and clearing is skipped if there is no app context.
     */
    synchronized private void clearUseLocalCaching(Throwable e) {
        Logger.w("++ Changing to useLocalCache=false mode from exception:\n%s",
            Log.getStackTraceString(e));

        if (SendBird.setUseLocalCaching(false)) {
            Logger.d("clearing cached data");

            Context context = SendBird.getInstance().getAppContext();
            if (context == null)    return;

            SendBird.clearCachedData(context, new CompletionHandler() {
                @Override
                public void onResult(SendBirdException e) {
                    Logger.d("++ clearing cached data finished. e : %s", Log.getStackTraceString(e));
                }
            });
        }
    }
}
