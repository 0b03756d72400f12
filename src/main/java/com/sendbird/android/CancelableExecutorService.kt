/*
 * Runs tasks on a wrapped executor and keeps the Future of each unfinished one, so cancelAll can
 * cancel every task still pending or running.
 */
package com.sendbird.android

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * An executor whose submitted tasks can all be cancelled at once.
 */
internal class CancelableExecutorService private constructor(private val executor: ExecutorService) {
    private val futures = mutableListOf<Future<*>>()

    @Synchronized
    fun submit(task: Runnable) {
        // Finished futures are pruned here, so the list does not grow with every task ever
        // submitted.
        futures.removeAll { it.isDone }
        futures.add(executor.submit(task))
    }

    @Synchronized
    fun cancelAll(mayInterruptIfRunning: Boolean) {
        futures.forEach { it.cancel(mayInterruptIfRunning) }
        futures.clear()
    }

    /**
     * Queued tasks are still allowed to finish; only cancelAll cancels them.
     */
    fun shutdown() = executor.shutdown()

    companion object {
        fun newSingleThreadExecutor() = CancelableExecutorService(Executors.newSingleThreadExecutor())
    }
}
