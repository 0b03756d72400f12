/*
 * Keeps a group channel's locally cached message chunk growing by paging messages from the server
 * in both directions, each direction on its own single-thread executor. run reads the current
 * chunk and submits a backward task from its oldest timestamp and a forward task from its latest,
 * then blocks until both finish. Each task fetches a page, stores the messages, widens the
 * channel's chunk and saves the channel, then sleeps before the next page. It stops at the end of
 * history, at the loop limit, on a failed chunk update, or once its executor is shut down or local
 * caching no longer applies.
 */
package com.sendbird.android

import com.sendbird.android.log.Logger
import com.sendbird.android.log.Tag
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max

/**
 * maxLoopCount.first bounds backward pages and second bounds forward pages, with REPEAT_UNTIL_END
 * (-1) meaning no bound; fetchCount is the page size in both directions.
 */
internal class MessageSync constructor(
    val channel: GroupChannel,
    private val maxLoopCount: Pair<Int, Int> = Pair(REPEAT_UNTIL_END, REPEAT_UNTIL_END),
    private val fetchCount: Int = FETCH_COUNT,
) : Comparable<MessageSync> {
    /**
     * Each direction is serial on its own executor, yet the two directions can run at once;
     * dispose shuts both down and the loops check them between pages.
     */
    private val prevWorker = Executors.newSingleThreadExecutor()
    private val nextWorker = Executors.newSingleThreadExecutor()

    /**
     * Together with createdAt this defines compareTo ordering: priority value first, then
     * createdAt.
     */
    private val priority: AtomicInteger = AtomicInteger(DEFAULT_SYNC_PRIORITY)
    private val createdAt: AtomicLong = AtomicLong(System.currentTimeMillis())

    /**
     * Cleared only by dispose; after that loadPrev and loadNext throw instead of submitting work.
     */
    var isLive = true

    // Navigate chunked local cache gaplessly as much as possible.
    @Synchronized
    @Throws(Exception::class)
    fun run(allowedApiCallCount: Int) {
        Logger.dt(Tag.MESSAGE_SYNC, "run : ${channel.url}. apiCallCount: $allowedApiCallCount")

        // The chunk is read once after the refresh, so both directions start from the same
        // oldestTs and latestTs snapshot.
        channel.refreshMessageChunk()
        val chunk = channel.messageChunk
        // Without a chunk only backward paging runs, starting from STARTING_TS (Long.MAX_VALUE),
        // which is later than any message timestamp.
        if (chunk == null) {
            Logger.dt(Tag.MESSAGE_SYNC, "no chunk. loading only prev from $STARTING_TS")
            loadPrev(STARTING_TS)?.get()
        } else {
            Logger.dt(Tag.MESSAGE_SYNC, "starting chunk : ${chunk.range}")
            var nextFuture: Future<*>? = null
            var prevFuture: Future<*>? = null
            // With a budget of exactly one call, next is awaited before prev is submitted; any
            // other value, including zero or negative, lets both run in parallel.
            if (allowedApiCallCount == 1) {
                val shouldLoadNext = shouldLoadNext()
                Logger.dt(
                    Tag.MESSAGE_SYNC,
                    "loading both one by one. shouldLoadNext: $shouldLoadNext, prevSyncDone: ${chunk.prevSyncDone}"
                )
                if (shouldLoadNext) {
                    loadNext(chunk.latestTs)?.get()
                }
                if (!chunk.prevSyncDone) {
                    loadPrev(chunk.oldestTs)?.get()
                }
            } else {
                val shouldLoadNext = shouldLoadNext()
                Logger.dt(Tag.MESSAGE_SYNC, "loading both simultaneously. shouldLoadNext: $shouldLoadNext")
                if (shouldLoadNext) {
                    nextFuture = loadNext(chunk.latestTs)
                }
                Logger.dt(Tag.MESSAGE_SYNC, "prevSyncDone : ${chunk.prevSyncDone}")
                if (!chunk.prevSyncDone) {
                    prevFuture = loadPrev(chunk.oldestTs)
                }
                // get rethrows a task's failure wrapped in ExecutionException, and @Synchronized
                // makes a concurrent run wait until both directions are done.
                nextFuture?.get()
                prevFuture?.get()
            }
        }
    }

    fun dispose() {
        Logger.dt(Tag.MESSAGE_SYNC, "dispose : $this")
        // A second call returns here, so shutdown happens at most once.
        if (!isLive) {
            return
        }
        isLive = false
        // shutdownNow interrupts a task sleeping in delay, and shouldContinueLoading then ends any
        // loop still running at its next check.
        if (prevWorker.isEnabled()) {
            prevWorker.shutdownNow()
        }
        if (nextWorker.isEnabled()) {
            nextWorker.shutdownNow()
        }
    }

    fun prioritize() {
        priority.set(1)
        // max keeps createdAt from moving backward: if the clock reads earlier than the stored
        // value, the stored value stays.
        createdAt.set(max(System.currentTimeMillis(), createdAt.get()))
    }

    @Throws(SendBirdException::class)
    private fun loadPrev(from: Long): Future<*>? {
        if (!isLive) {
            throw SendBirdException("MessageSync is already disposed: ${channel.url}", 800100)
        }
        return prevWorker.submit(Runnable {
            val chunk = channel.messageChunk
            Logger.dt(
                Tag.MESSAGE_SYNC,
                "loading prev with chunk: ${chunk?.range}, from: $from, prevSyncDone: ${chunk?.prevSyncDone}"
            )
            // Checked again inside the task because the chunk may have changed since run took its
            // snapshot.
            if (chunk?.prevSyncDone == true) {
                return@Runnable
            }

            // Without a chunk no forward pass runs, so when both limits are bounded the backward
            // pass takes both, e.g. (1, 4) gives 5 pages; otherwise the first limit is used, which
            // may be -1.
            val maxPrevLoopCount = if (chunk != null) {
                maxLoopCount.first
            } else if (maxLoopCount.first != REPEAT_UNTIL_END && maxLoopCount.second != REPEAT_UNTIL_END) {
                // repeat (first) and (second) time
                maxLoopCount.first + maxLoopCount.second
            } else {
                maxLoopCount.first
            }
            Logger.dt(Tag.MESSAGE_SYNC, "prevLoopCount: $maxPrevLoopCount")

            if (chunk != null) {
                val cachedCount = MessageDataSource.getInstance().getCountInChunk(channel)
                // Skips fetching when the cache already holds a full quota, e.g. fetchCount 100
                // and 4 loops means 400 cached messages are enough; an unbounded count never
                // skips.
                if (maxPrevLoopCount != REPEAT_UNTIL_END && cachedCount >= fetchCount * maxPrevLoopCount) {
                    Logger.dt(Tag.MESSAGE_SYNC, "prev already loaded. maxPrevLoopCount: $maxPrevLoopCount, fetchCount: $fetchCount, cachedCount: $cachedCount")
                    return@Runnable
                }
            }

            var loopCount = 0
            var nextStartTs = from
            // Asks for fetchCount messages before the start timestamp and none after it.
            val params = MessageListParams.createMessageListParamsWithoutFilter(fetchCount, 0)

            do {
                Logger.dt(Tag.MESSAGE_SYNC, "loading from: $nextStartTs")
                // A null response ends the loop quietly, while exceptions from loadMessages escape
                // the task and surface through its Future.
                val messages = loadMessages(channel, nextStartTs, params) ?: break
                Logger.dt(Tag.MESSAGE_SYNC, "messages : ${messages.size}")
                // A full page by countExceptSameTsMessages means older messages may remain; with
                // fetchCount 100, a count of 60 marks the start of history in the new chunk.
                val hasPrev = params.countExceptSameTsMessages(messages, nextStartTs) >= params.previousResultSize
                if (!channel.updateMessageChunk(MessageChunk.from(messages, hasPrev))) {
                    Logger.dt(Tag.MESSAGE_SYNC, "updateMessageChunk failed. stopping worker")
                    break
                }
                // A missing chunk is treated as having more to load.
                val hasMorePrev = channel.messageChunk?.prevSyncDone?.not() ?: true
                ChannelDataSource.getInstance().upsert(channel)
                // The next page starts at the widened chunk's oldest message; if the chunk is
                // gone, paging restarts from the newest.
                nextStartTs = channel.messageChunk?.oldestTs ?: Long.MAX_VALUE
                Logger.dt(Tag.MESSAGE_SYNC, "hasPrev: $hasMorePrev, chunk: ${channel.messageChunk}, nextStartTs: $nextStartTs")
                // loopCount only advances when bounded; with a limit of 1 the loop exits after one
                // page without sleeping.
                if (maxPrevLoopCount != REPEAT_UNTIL_END && ++loopCount >= maxPrevLoopCount) {
                    break
                }
                delay()
            } while (hasMorePrev && prevWorker.shouldContinueLoading())

            Logger.dt(Tag.MESSAGE_SYNC, "loopCount: $loopCount, enabled: ${prevWorker.isEnabled()}")
        })
    }

    @Throws(SendBirdException::class)
    private fun loadNext(from: Long): Future<*>? {
        if (!isLive) {
            throw SendBirdException("MessageSync is already disposed: ${channel.url}", 800100)
        }
        return nextWorker.submit(Runnable {
            // Rechecked on the worker because the chunk may have changed since run decided to
            // submit this task.
            val shouldLoadNext = shouldLoadNext()
            Logger.dt(Tag.MESSAGE_SYNC, "loading next with ${channel.messageChunk?.range}, from: $from, shouldLoadNext: $shouldLoadNext")
            if (!shouldLoadNext) {
                return@Runnable
            }
            val maxNextLoopCount = maxLoopCount.second
            var loopCount = 0
            var nextStartTs = from
            val params = MessageListParams.createMessageListParamsWithoutFilter(0, fetchCount)
            do {
                Logger.dt(Tag.MESSAGE_SYNC, "loading from: $nextStartTs")
                val messages = loadMessages(channel, nextStartTs, params) ?: break
                Logger.dt(Tag.MESSAGE_SYNC, "messages : ${messages.size}")

                // A full page after the start timestamp means newer messages may remain; a page
                // shorter than nextResultSize ends the forward pass.
                var hasNext = params.countExceptSameTsMessages(messages, nextStartTs) >= params.nextResultSize
                if (!channel.updateMessageChunk(MessageChunk.from(messages))) {
                    Logger.dt(Tag.MESSAGE_SYNC, "updateMessageChunk failed. stopping worker")
                    break
                }
                hasNext = hasNext && channel.messageChunk != null
                ChannelDataSource.getInstance().upsert(channel)

                // Without a chunk there is no latest timestamp to continue from, so the loop ends.
                nextStartTs = channel.messageChunk?.latestTs ?: break
                Logger.dt(Tag.MESSAGE_SYNC, "hasNext: $hasNext, chunk: ${channel.messageChunk}, nextStartTs: $nextStartTs")
                if (maxNextLoopCount != REPEAT_UNTIL_END && ++loopCount >= maxNextLoopCount) {
                    break
                }
                delay()
            } while (hasNext && nextWorker.shouldContinueLoading())
            Logger.dt(Tag.MESSAGE_SYNC, "loopCount: $loopCount, isEnabled: ${nextWorker.isEnabled()}")
        })
    }

    private fun shouldLoadNext(): Boolean {
        // With no last message there is nothing to compare, so forward loading runs; otherwise it
        // runs unless the chunk already ends at the last message's createdAt, which includes
        // having no chunk.
        val messageTs = channel.lastMessage?.createdAt ?: return true
        return messageTs != channel.messageChunk?.latestTs
    }

    // Returns true if the worker is still enabled, local caching is in use and the channel supports it
    private fun ExecutorService.shouldContinueLoading(): Boolean {
        return isEnabled()
            && SendBird.isUsingLocalCaching()
            && channel.isLocalCachingSupported()
    }

    /**
     * Identity is the channel URL alone, so two instances for one channel are equal whatever their
     * limits, priority or liveness; hashCode uses the same URL.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as MessageSync

        if (channel.url != other.channel.url) return false

        return true
    }

    override fun hashCode(): Int {
        return HashUtils.generateHashCode(channel.url)
    }

    override fun toString(): String {
        return "MessageSync(channel=${channel.url}, isLive=$isLive, priority=$priority, createdAt=$createdAt)"
    }

    /**
     * Ascending: priority 0 sorts before a prioritized 1, and equal priorities put the earlier
     * createdAt first.
     */
    override fun compareTo(other: MessageSync): Int {
        val compare = priority.get().compareTo(other.priority.get())
        return if (compare == 0) createdAt.get().compareTo(other.createdAt.get()) else compare
    }

    companion object {
        const val STARTING_TS = Long.MAX_VALUE
        const val FETCH_COUNT = 100
        const val REPEAT_ONCE = 1
        const val REPEAT_LIMIT_SUPER_CHANNEL = 4
        const val REPEAT_UNTIL_END = -1

        // Default priority is 0.
        const val DEFAULT_SYNC_PRIORITY = 0

        /**
         * The copy keeps configuration and ordering state but gets new executors and isLive true,
         * so it can run after the source was disposed.
         */
        fun from(messageSync: MessageSync): MessageSync {
            return MessageSync(messageSync.channel, messageSync.maxLoopCount, messageSync.fetchCount).also {
                it.priority.set(messageSync.priority.get())
                it.createdAt.set(messageSync.createdAt.get())
            }
        }

        /**
         * Blocks the worker thread for the configured backSyncApiDelayMs between pages.
         */
        private fun delay() {
            Thread.sleep(Connection.getConnectionConfig().backSyncApiDelayMs)
        }

        @Throws(SendBirdException::class)
        private fun loadMessages(
            channel: GroupChannel,
            ts: Long,
            params: MessageListParams,
        ): List<BaseMessage>? {
            Logger.dt(Tag.MESSAGE_SYNC, "loadFrom $ts, limit=(${params.previousResultSize},${params.nextResultSize})")
            val messages: List<BaseMessage>
            try {
                // The ALL message type filter is sent as null, and sender IDs are copied into a
                // LinkedHashSet, which keeps their order.
                val response = APIClient.getInstance().messageList(
                    false,
                    channel.url,
                    0L,
                    null,
                    ts,
                    params.previousResultSize,
                    params.nextResultSize,
                    params.isInclusive,
                    params.reverse,
                    params.messageType?.takeIf { it != BaseChannel.MessageTypeFilter.ALL }?.value(),
                    params.customTypes,
                    params.senderUserIds?.let { LinkedHashSet<String>(it) },
                    params.showSubchannelMessagesOnly,
                    params.messagePayloadFilter,
                    params.replyTypeFilter,
                    false
                ).asJsonObject ?: return null
                // A missing or non-array "messages" field throws here and is rethrown below as
                // SendBirdException.
                val array = response.get("messages").asJsonArray

                // Entries for which createMessage returns null are dropped from the page.
                messages = array.mapNotNull {
                    BaseMessage.createMessage(it, channel.url, BaseChannel.ChannelType.GROUP)
                }
            } catch (e: Exception) {
                throw SendBirdException(e)
            }
            // Messages are persisted only when the channel supports local caching, but they are
            // returned either way so the caller can update the chunk.
            if (channel.isLocalCachingSupported() && messages.isNotEmpty()) {
                MessageDataSource.getInstance().upsertAll(messages)
            }
            return messages
        }
    }
}
