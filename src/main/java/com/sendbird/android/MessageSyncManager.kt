/*
 * Schedules message synchronization for each channel while local caching is on. Channels wait in
 * syncQueue, and a single consumer thread takes each MessageSync, reserves API-call permits from
 * semaApiCall and hands it to a pooled worker. The worker registers the sync in syncWorkerMap by
 * channel URL, runs it, then gives back its permits and leaves the map, telling lifecycle
 * callbacks on the UI thread before and after. start sizes the permits and rebuilds the executors,
 * and stop tears everything down. runFirst lets one channel jump ahead by interrupting the
 * consumer and, when permits are short, evicting a running sync.
 */
package com.sendbird.android

import com.sendbird.android.log.Logger
import com.sendbird.android.log.Tag.MESSAGE_SYNC
import java.util.Collections
import java.util.concurrent.BlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.PriorityBlockingQueue
import java.util.concurrent.Semaphore
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.min

object MessageSyncManager {
    /**
     * Upper bound on permits; start() clamps the configured back-sync call count to it, so a
     * configured 6 gives 4.
     */
    private const val MAX_CONCURRENT_CALL_LIMIT = 4

    internal var disabled = false
    /**
     * Permit count the current semaphore was built with, and 0 after stop; start(maxApiCall)
     * compares against it to skip rebuilding when the value is unchanged.
     */
    private val currentMaxApiCall = AtomicInteger(0)

    /**
     * Reverse natural ordering puts the greatest MessageSync at the head, so take() returns it
     * first; 11 is only the initial capacity and the queue grows without bound.
     */
    private val syncQueue: BlockingQueue<MessageSync> = PriorityBlockingQueue(11, Collections.reverseOrder())
    private var consumer: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Kept so runFirst can interrupt the consumer while it blocks in take() or acquire(), making
     * it read the queue head again.
     */
    private var consumerThread = AtomicReference<Thread>()
    private var workerExecutor: ExecutorService = Executors.newCachedThreadPool()

    /**
     * Starts with zero permits, so nothing can be acquired until start(maxApiCall) replaces it
     * with one sized to the limit.
     */
    private var semaApiCall: Semaphore = Semaphore(0)
    /**
     * Set when a consumer is launched and cleared by stop; restartIfNotRunning only acts while it
     * is true.
     */
    private val active = AtomicBoolean()

    /**
     * Running syncs keyed by channel URL; used to skip duplicates, to prioritize a live sync in
     * place, and to requeue work when the executors are rebuilt.
     */
    private val syncWorkerMap: MutableMap<String, MessageSync> = ConcurrentHashMap()

    /**
     * Keyed by identifier, so adding under an existing identifier replaces the earlier callback.
     */
    private val messageSyncLifecycleCallback = mutableMapOf<String, MessageSyncLifecycleCallback>()

    fun addLifecycleCallback(identifier: String, callback: MessageSyncLifecycleCallback) {
        Logger.dt(MESSAGE_SYNC, "addLifecycleCallback: $identifier")
        messageSyncLifecycleCallback[identifier] = callback
    }

    fun removeLifecycleCallback(identifier: String) {
        Logger.dt(MESSAGE_SYNC, "removeLifecycleCallback: $identifier")
        messageSyncLifecycleCallback.remove(identifier)
    }

    /**
     * if isUsingLocalCaching, initialize workers
     * if isUsingLocalCaching is off, stop all worker
     */
    fun start() {
        if (SendBird.isUsingLocalCaching() && !disabled) {
            // Uses the configured count capped at MAX_CONCURRENT_CALL_LIMIT; a configured 0
            // reaches start(0), which ends in stop().
            start(min(Connection.getConnectionConfig().backSyncApiCallCount, MAX_CONCURRENT_CALL_LIMIT))
        } else {
            stop()
        }
    }

    /**
     * Start immediately with this value.
     */
    @Synchronized
    fun start(maxApiCall: Int) {
        if (!SendBird.isUsingLocalCaching()) {
            stop()
            return
        }

        Logger.dt(MESSAGE_SYNC, "start synchronizer. maxApiCall: $maxApiCall")
        // The new limit is stored first; the old value returned here decides whether anything must
        // be rebuilt.
        val before = currentMaxApiCall.getAndSet(maxApiCall)

        if (before == maxApiCall) {
            Logger.dt(MESSAGE_SYNC, "same number of workers")
            return
        }

        // need to rebuild
        for (sync in syncWorkerMap.values) {
            // Running syncs are requeued as fresh copies before the executors are shut down, so
            // their channels resume under the new limit instead of being dropped.
            syncQueue.offer(MessageSync.from(sync))
        }

        // disable the consumer
        consumer.shutdownNow()
        // shutdownNow interrupts running workers; each worker returns its permits to the semaphore
        // it captured, not to the one created below.
        workerExecutor.shutdownNow()
        syncWorkerMap.clear()

        val count = currentMaxApiCall.get()
        if (count <= 0) {
            // A non-positive limit leaves no permits to acquire, so everything is torn down
            // instead.
            stop()
            return
        }

        semaApiCall = Semaphore(count)
        consumer = Executors.newSingleThreadExecutor()
        workerExecutor = Executors.newCachedThreadPool()
        // New executors are created because a shut-down ExecutorService cannot take tasks again.
        startConsumer(consumer)
    }

    @Synchronized
    internal fun restartIfNotRunning() {
        Logger.dt(MESSAGE_SYNC, "active: ${active.get()}, enabled: ${consumer.isEnabled()}")
        if (active.get() && !consumer.isEnabled()) {
            // recover
            start(currentMaxApiCall.get())
        }
    }

    /**
     * Stop and dispose all workers.
     */
    fun stop() {
        // stop receiving
        Logger.dt(MESSAGE_SYNC, "disposing message syncmanager")
        // Clearing active keeps restartIfNotRunning, which the exiting consumer calls, from acting
        // after a stop.
        active.compareAndSet(true, false)
        currentMaxApiCall.set(0)
        consumer.shutdownNow()
        workerExecutor.shutdownNow()
        syncWorkerMap.clear()
        // Queued syncs are discarded as well, so channels must be added again after a later start.
        syncQueue.clear()
    }

    /**
     * Add channels to the synchronizer. sync will be started if capacity is available.
     */
    @JvmOverloads
    @Synchronized
    fun add(channels: Collection<GroupChannel>, fetchCount: Int = MessageSync.FETCH_COUNT) {
        if (!SendBird.isUsingLocalCaching()) return
        if (channels.isEmpty()) return

        Logger.dt(MESSAGE_SYNC, "add ${channels.size} channels")

        // filter channels that is local cache supported
        val validChannels = channels.filter { it.isLocalCachingSupported }

        // add channels to queue first. dequeue & run
        for (channel in validChannels) {
            // Only queued here; the consumer decides when it runs. lowPriorityLoopCounts picks the
            // repeat counts from the channel type.
            syncQueue.offer(MessageSync(channel, lowPriorityLoopCounts(channel), fetchCount = fetchCount))
        }

        restartIfNotRunning()
    }

    /**
     * Prioritize synchronizing the given channel.
     */
    @Synchronized
    fun runFirst(channel: GroupChannel) {
        if (!SendBird.isUsingLocalCaching()) return
        if (!channel.isLocalCachingSupported) return

        Logger.dt(MESSAGE_SYNC, "runFirst : ${channel.url}")

        // A sync already running for this URL is prioritized in place rather than queued a second
        // time.
        val messageSync = syncWorkerMap[channel.url]
        if (messageSync != null) {
            messageSync.prioritize()
            Logger.dt(MESSAGE_SYNC, "already running : $messageSync")
            return
        }

        val statefulMessageSync = MessageSync(channel)
        statefulMessageSync.prioritize()

        val requiredApiCall = getRequiredApiCall(channel)
        Logger.dt(MESSAGE_SYNC, "requiredApiCall: $requiredApiCall, available: ${semaApiCall.availablePermits()}")
        // Tests whether enough permits are free right now; on success they are handed straight
        // back below, so this only probes capacity.
        val acquired = semaApiCall.tryAcquire(requiredApiCall)
        Logger.dt(MESSAGE_SYNC, "acquired: $acquired")
        Logger.dt(MESSAGE_SYNC, "offer: $statefulMessageSync")
        syncQueue.offer(statefulMessageSync)

        // Wakes the consumer so it stops waiting on its current item, which its catch block
        // requeues, and takes again with the prioritized sync in the queue.
        consumerThread.get()?.interrupt()

        if (acquired) {
            semaApiCall.release(requiredApiCall)
        } else {
            // interrupt others
            Logger.dt(MESSAGE_SYNC, "not enough api call. removing other")
            // With too few free permits, the least running sync by natural ordering is disposed so
            // its permits come back, and a copy is requeued to continue later.
            val toBeRemoved = syncWorkerMap.values.minOrNull()
            if (toBeRemoved != null) {
                Logger.dt(MESSAGE_SYNC, "force dispose : $toBeRemoved and add again")
                toBeRemoved.dispose()
                syncQueue.offer(MessageSync.from(toBeRemoved))
            }
        }
        restartIfNotRunning()
    }

    fun dispose(channels: List<GroupChannel>) {
        Logger.dt(MESSAGE_SYNC, "dispose ${channels.size} channels.")
        channels.forEach {
            dispose(it)
        }
    }

    /**
     * Disposes the running sync for this channel, if any, and drops queued entries matched by
     * channel equality.
     */
    fun dispose(channel: GroupChannel) {
        // todo: if outdated, it should dispose
        Logger.dt(MESSAGE_SYNC, "disposing ${channel.url}. messageSync: ${syncWorkerMap[channel.url]}")
        syncWorkerMap[channel.url]?.dispose()
        syncQueue.removeAll {
            channel == it.channel
        }
    }

    fun delete(channelUrls: Collection<String>) {
        if (channelUrls.isEmpty()) return

        Logger.dt(MESSAGE_SYNC, "delete ${channelUrls.size} channels")
        channelUrls.forEach {
            delete(it)
        }
    }

    /**
     * Like dispose(channel) but matches queued entries by URL, so only the URL is needed.
     */
    fun delete(channelUrl: String) {
        Logger.dt(MESSAGE_SYNC, "delete $channelUrl")
        syncQueue.removeAll {
            it.channel.url == channelUrl
        }
        syncWorkerMap[channelUrl]?.dispose()
    }

    /**
     * The launcher that will run the worker to fulfill the messages for the given a channel.
     */
    private fun startConsumer(consumer: ExecutorService) {
        if (!SendBird.isUsingLocalCaching()) return

        Logger.dt(MESSAGE_SYNC, "createConsumer. max permit : ${semaApiCall.availablePermits()}")

        // Set before the task runs, so restartIfNotRunning sees a started manager at once.
        active.set(true)

        val task = Runnable {
            // Recorded for runFirst; on exit it is cleared with compareAndSet so the thread of a
            // newer consumer is not wiped.
            consumerThread.set(Thread.currentThread())

            while (consumer.isEnabled()) {
                // consume
                var messageSync: MessageSync? = null
                try {
                    messageSync = syncQueue.take()
                    Logger.dt(MESSAGE_SYNC, "consumer take $messageSync, queueSize: ${syncQueue.size}")

                    // A duplicate entry for a channel that is already live is dropped, and the
                    // running sync carries on.
                    if (syncWorkerMap[messageSync.channel.url]?.isLive == true) {
                        Logger.dt(MESSAGE_SYNC, "already running : $messageSync")
                        continue
                    }

                    // check api count
                    val requiredApiCall = getRequiredApiCall(messageSync.channel)

                    // do not overload waiting with more than required api call
                    val apiCallCount = min(requiredApiCall, currentMaxApiCall.get())
                    Logger.dt(MESSAGE_SYNC, "requiredApiCall: $apiCallCount")

                    // A sync needing 1 permit waits for it; one needing 2 takes both if free, and
                    // otherwise waits for a single permit and runs with 1 rather than blocking
                    // until two are free.
                    val acquired = if (apiCallCount == 1) {
                        semaApiCall.acquire(apiCallCount)
                        apiCallCount
                    } else {
                        if (!semaApiCall.tryAcquire(apiCallCount)) {
                            semaApiCall.acquire(1)
                            1
                        } else {
                            // acquired
                            apiCallCount
                        }
                    }

                    Logger.dt(MESSAGE_SYNC, "api call count acquired : $acquired")
                    startWorker(messageSync, acquired)
                } catch (ie: Exception) {
                    // interrupt
                    if (messageSync != null) {
                        // Any exception here, including an interrupt from runFirst or shutdownNow,
                        // puts a fresh copy of the taken sync back in the queue; the loop then
                        // checks consumer.isEnabled() again.
                        syncQueue.offer(MessageSync.from(messageSync))
                    }
                    Logger.dt(MESSAGE_SYNC, "consumer interrupted. messageSync: $messageSync")
                }
            }

            Logger.dt(MESSAGE_SYNC, "consumer enabled: ${consumer.isEnabled()}")
            consumerThread.compareAndSet(Thread.currentThread(), null)
            // Lets the manager recover after the loop ends; stop() has already cleared active, so
            // it has no effect after a stop.
            restartIfNotRunning()
        }

        consumer.submit(task)
    }

    /**
     * Launch chain of network call for the MessageSync.
     */
    internal fun startWorker(messageSync: MessageSync, apiCallCount: Int) {
        Logger.dt(MESSAGE_SYNC, "apiCallCount: $apiCallCount")

        // Registered before submitting, so the consumer and runFirst see this channel as running
        // immediately.
        syncWorkerMap[messageSync.channel.url] = messageSync
        // Captured so permits go back to the semaphore they came from even if start replaces
        // semaApiCall in the meantime.
        val semaphore = semaApiCall

        val task = Runnable {
            Logger.dt(MESSAGE_SYNC, "starting worker $messageSync")

            SendBird.runOnUIThread {
                messageSyncLifecycleCallback.entries.forEach {
                    it.value.started(messageSync.channel)
                }
            }

            var failureCause: Exception? = null

            try {
                Logger.dt(MESSAGE_SYNC, "start for $messageSync")
                messageSync.run(apiCallCount)
                Logger.dt(MESSAGE_SYNC, "run done for $messageSync")
            } catch (e: Exception) {
                // Handed to the finished callbacks; it stays null when run returns normally.
                failureCause = e
                Logger.dt(MESSAGE_SYNC, "interrupted $messageSync")
            } finally {
                // Runs on every outcome, so the URL is freed for a later sync and exactly
                // apiCallCount permits are returned.
                messageSync.dispose()
                syncWorkerMap.remove(messageSync.channel.url)
                semaphore.release(apiCallCount)
            }

            SendBird.runOnUIThread {
                messageSyncLifecycleCallback.entries.forEach {
                    it.value.finished(messageSync.channel, failureCause)
                }
            }
        }

        workerExecutor.submit(task)
    }

    /**
     * Decide how long to keep on synchronizing the channel.
     * Super channels are limited to 4 loops, other channels are synchronized entirely (-1).
     */
    private fun lowPriorityLoopCounts(channel: GroupChannel): Pair<Int, Int> {
        return if (channel.isSuper) {
            MessageSync.REPEAT_ONCE to MessageSync.REPEAT_LIMIT_SUPER_CHANNEL
        } else {
            MessageSync.REPEAT_ONCE to MessageSync.REPEAT_UNTIL_END
        }
    }

    internal fun getRequiredApiCall(channel: GroupChannel): Int {
        // if there is unsynced chunk, then -> 2
        // if there is no unsynced chunk, -> 1
        Logger.dt(MESSAGE_SYNC, "getting required apicall for ${channel.url}")

        // if there is unsynced chunk
        val chunk = channel.messageChunk
        // Two calls are needed only for an unfinished chunk whose latestTs differs from the last
        // message's createdAt; chunk latestTs 100 with a last message at 150 gives 2, while equal
        // values or a finished chunk give 1.
        if (chunk != null && !chunk.prevSyncDone) {
            val chunkCursor = chunk.latestTs
            val lastMessageCursor = channel.lastMessage?.createdAt

            if (chunkCursor != lastMessageCursor) {
                return 2
            }
        }
        return 1
    }

    /**
     * started fires before a worker runs a sync and finished after its cleanup, with the exception
     * or null; both are posted to the UI thread.
     */
    interface MessageSyncLifecycleCallback {
        fun started(channel: GroupChannel)

        fun finished(channel: GroupChannel, exception: Exception?)
    }
}
