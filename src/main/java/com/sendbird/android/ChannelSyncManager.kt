/*
 * Keeps the local channel cache in step with the server, tracked separately for each list order.
 * startSync registers an internal copy of the caller's query per order, then syncChannels either
 * pages through the whole channel list on a single-thread executor per query or, once a full sync
 * has completed, only pulls changelogs for the order recorded at completion. Progress survives
 * restarts in LocalCachePrefs: per-order query and changelog tokens, per-order synced URL sets as
 * CSV, and a completion flag with a shared changelog token and timestamp. Both the full-sync and
 * changelog paths feed syncedChannelUrls through updateSyncedChannels under the object's lock, and
 * results are reported through the two callbacks from worker threads.
 */
package com.sendbird.android

import com.sendbird.android.handlers.ChannelChangeLogsHandler
import com.sendbird.android.handlers.TokenDataSource
import com.sendbird.android.log.Logger
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.max

object ChannelSyncManager {
    /**
     * Lower bound on page size: createQuery takes the larger of the caller's limit and
     * channelQueryLimit, so a caller limit of 20 becomes 40.
     */
    const val DEFAULT_CHANNEL_QUERY_LIMIT = 40

    internal var channelQueryLimit = DEFAULT_CHANNEL_QUERY_LIMIT

    /**
     * When true, syncChannels returns at once, and isSyncStopped reads true as long as the
     * completion flag is unset.
     */
    internal var disabled = false
    /**
     * One internal query per order; the first startSync for an order creates it, and later calls
     * with the same order keep it, so their filter and limit are ignored.
     */
    private val queries = ConcurrentHashMap<GroupChannelListQuery.Order, GroupChannelListQuery>()
    /**
     * Per order, the URLs of channels stored by the full sync or reported by changelogs; every
     * update rewrites the matching CSV in LocalCachePrefs.
     */
    internal val syncedChannelUrls: MutableMap<GroupChannelListQuery.Order, MutableSet<String>> = ConcurrentHashMap()
    private val syncChannelExecutors = mutableListOf<ExecutorService>()

    internal var channelSyncCallback: ChannelSyncCallback? = null
    internal var channelChangelogsCallback: ChannelChangelogsCallback? = null

    /**
     * Restores the URL sets from prefs on the object's first use, before any getter can read them.
     */
    init {
        loadSyncedChannelUrls()
    }

    @Synchronized
    fun getSyncedChannelUrls(order: GroupChannelListQuery.Order): Set<String> {
        // Returns a copy, so callers never see later changes; an order with no entry gives an
        // empty set.
        return syncedChannelUrls[order].orEmpty().toSet()
    }

    @Synchronized
    fun dispose() {
        Logger.d(">> ChannelSyncManager::dispose()")
        queries.clear()
        syncedChannelUrls.clear()
        // shutdownNow interrupts running sync tasks; persisted tokens stay, so a later startSync
        // resumes from the last saved page.
        syncChannelExecutors.forEach { it.shutdownNow() }
        syncChannelExecutors.clear()
    }

    @Synchronized
    fun startSync(query: GroupChannelListQuery) {
        Logger.d(">> ChannelSyncManager::startSync() order=${query.order}")
        if (!queries.containsKey(query.order)) {
            queries[query.order] = createQuery(query)
        }

        if (!syncedChannelUrls.containsKey(query.order)) {
            syncedChannelUrls[query.order] = HashSet()
        }

        // Runs the sync for every registered query, not only the one passed in.
        syncChannels()
    }

    /**
     * A single flag shared by all orders, set by whichever order's full sync finishes.
     */
    val isSyncCompleted: Boolean
        get() = LocalCachePrefs.getBoolean("KEY_CHANNEL_SYNC_COMPLETE")

    // true while syncing is disabled, or once every sync that was started has ended without completing
    // (read after they ended)
    val isSyncStopped: Boolean
        /**
         * The isNotEmpty check keeps an empty executor list from counting as stopped, since all {}
         * on an empty list is true.
         */
        @Synchronized get() = (disabled || syncChannelExecutors.isNotEmpty() && syncChannelExecutors.all { it.isTerminated }) &&
            !isSyncCompleted

    /**
     * Copies this order's changelog token into the shared one and stores the last connection time,
     * so later changelog requests go through the shared token and timestamp; the in-memory URL
     * sets remain and are written back on the next update.
     */
    internal fun setSyncCompleted(order: GroupChannelListQuery.Order) {
        Logger.d(">> ChannelSyncManager::setSyncCompleted() order=$order")
        LocalCachePrefs.putBoolean("KEY_CHANNEL_SYNC_COMPLETE", true)
        LocalCachePrefs.putString("KEY_LAST_CHANNEL_CHANGELOGS_SYNC_TOKEN", getLastChangeLogsToken(order))
        LocalCachePrefs.putInt("KEY_FASTEST_COMPLETED_ORDER", order.value)
        LocalCachePrefs.putLong(
            "KEY_LAST_CHANNEL_CHANGELOGS_SYNC_TS",
            Connection.getConnectionConfig().lastConnectedAt
        )

        LocalCachePrefs.remove("KEY_SYNCED_CHANNEL_URLS_BY_ALPHABETICAL")
        LocalCachePrefs.remove("KEY_SYNCED_CHANNEL_URLS_BY_LASTMESSAGE")
        LocalCachePrefs.remove("KEY_SYNCED_CHANNEL_URLS_BY_CHRONOLOGICAL")
    }

    /**
     * Returns null without starting anything if the query is already loading; otherwise returns
     * the executor running one paging task.
     */
    private fun requestMyGroupChannels(query: GroupChannelListQuery): ExecutorService? {
        Logger.d(">> ChannelSyncManager::requestMyGroupChannels()")
        if (query.isLoading) {
            Logger.d("-- return (channel sync already running)")
            return null
        }

        val executorService = Executors.newSingleThreadExecutor()
        executorService.submit(Runnable {
            // Checked on the worker thread, so a sync completed by another order before this task
            // runs makes it a no-op.
            if (isSyncCompleted) {
                Logger.d("-- return (channel sync already done)")
                return@Runnable
            }

            try {
                while (query.hasNext()) {
                    // Kept so the token can be rolled back if storing this page fails.
                    val previousQueryToken = query.token
                    val list = try {
                        query.nextBlocking()
                    } catch (e: SendBirdException) {
                        // on error 400111, retry the query with an empty sync token.
                        when (e.code) {
                            // Clearing the stored token too means a restarted sync also begins
                            // from the start; forcing hasNext true keeps the loop going after
                            // continue.
                            400111 -> {
                                setLastQuerySyncedToken(query.order, "")
                                query.token = ""
                                query.setHasNext(true)
                                continue
                            }

                            else -> throw e
                        }
                    }

                    channelSyncCallback?.onNext(list)
                    Logger.d("__ [${query.order}] sync result size=${list.size}")
                    // An empty page writes nothing and saves no token; the loop just checks
                    // hasNext again.
                    if (list.isNotEmpty()) {
                        // The token is persisted only after the page is stored, so an interrupted
                        // run resumes at the first unsaved page.
                        if (ChannelDataSource.getInstance().updateChannelsBlocking(list)) {
                            updateSyncedChannels(query.order, list, null)
                            setLastQuerySyncedToken(query.order, query.token)
                        } else {
                            // rollback query token for retry.
                            query.token = previousQueryToken
                            // Restoring the token and hasNext lets the next syncChannels fetch the
                            // same page again; this task ends without setting completion.
                            query.setHasNext(true)
                            Logger.w("-- return (upsertAll failed)")
                            return@Runnable
                        }
                    }
                }

                // Reached only when hasNext turns false with every page stored.
                setSyncCompleted(query.order)
                channelSyncCallback?.onFinished()
            } catch (e: Exception) {
                channelSyncCallback?.onError(e)
                Logger.e(e)
            }
        })
        // shutdown lets the submitted task finish but takes no more work, so isTerminated turns
        // true when the task ends.
        executorService.shutdown()

        return executorService
    }

    @Synchronized
    internal fun syncChannels() {
        Logger.d(">> ChannelSyncManager::syncChannels()")
        // Nothing syncs without local caching, a session key and a current user.
        if (!SendBird.isUsingLocalCaching() || disabled) {
            return
        }

        if (APIClient.getInstance().sessionKey.isNullOrEmpty()) {
            Logger.d("-- return (Sendbird connection must have been made once at least)")
            return
        }

        if (SendBird.getCurrentUser() == null) {
            Logger.d("-- return (A user is not exists. Connection must be made first.)")
            return
        }

        val fastestSyncCompleteOrder = getFastestSyncCompleteOrder()
        // After completion with a recorded order, only changelogs for that order are requested;
        // otherwise each registered query gets a full sync plus its own changelog request.
        if (isSyncCompleted && fastestSyncCompleteOrder != null) {
            requestChangeLogs(fastestSyncCompleteOrder)
        } else {
            for (query in queries.values) {
                // A null result (query still loading) is not added, so that run is not tracked
                // here.
                requestMyGroupChannels(query)?.let { syncChannelExecutors.add(it) }
                requestChangeLogs(query.order)
            }
        }
    }

    private fun requestChangeLogs(order: GroupChannelListQuery.Order) {
        Logger.d(">> ChannelSyncManager::requestChangeLogs()")
        ChannelChangeLogsPager(GroupChannelChangeLogsParams.createGroupChannelChangeLogsParamsWithoutFilter())
            .request(object : TokenDataSource {
                override fun getToken(): String? {
                    // Before completion each order keeps its own changelog token; after it, every
                    // request uses the shared token.
                    return if (isSyncCompleted) {
                        getLastChannelChangeLogsSyncedToken()
                    } else {
                        getLastChangeLogsToken(order)
                    }
                }

                override fun getDefaultTimestamp(): Long {
                    val lastSyncTs = getLastSyncedTs()
                    // After completion with a stored timestamp of 1000, the request starts from
                    // 1000; otherwise the timestamp comes from the latest cached channel for the
                    // order.
                    return if (isSyncCompleted && lastSyncTs != null) lastSyncTs else getDefaultTimestampByOrder(order)
                }

                override fun invalidateToken() {
                    if (isSyncCompleted) {
                        // Clears whichever token getToken would return in the current state.
                        setLastChannelChangeLogsSyncedToken("")
                    } else {
                        setLastChangeLogsToken(order, "")
                    }
                }
            },
                object : ChannelChangeLogsHandler {
                    override fun onResult(
                        updatedChannels: MutableList<GroupChannel>,
                        deletedChannelUrls: MutableList<String>,
                        token: String?,
                        hasMore: Boolean
                    ) {
                        Logger.d("++ updatedChannels size=${updatedChannels.size}, deletedChannelUrls size=${deletedChannelUrls.size}, token=$token")
                        channelChangelogsCallback?.onNext(updatedChannels, deletedChannelUrls, hasMore)

                        // After completion the order passed in is the recorded one, so only its
                        // URL set is updated.
                        if (updatedChannels.isNotEmpty() || deletedChannelUrls.isNotEmpty()) {
                            updateSyncedChannels(order, updatedChannels, deletedChannelUrls)
                        }

                        // A null token leaves the stored token unchanged.
                        if (token == null) return

                        if (isSyncCompleted) {
                            setLastChannelChangeLogsSyncedToken(token)
                        } else {
                            setLastChangeLogsToken(order, token)
                        }
                    }

                    override fun onError(e: SendBirdException) {
                        channelChangelogsCallback?.onError(e)
                    }
                })
    }

    internal fun getDefaultTimestampByOrder(order: GroupChannelListQuery.Order): Long {
        // Starts from Connection's base timestamp, returned as is when no channel is cached for
        // this order.
        var defaultTimestamp = Connection.getChangelogBaseTs()
        val db = DB.getDB()
        val latestChannel = db.channelDao.getLatestChannel(order)
        if (latestChannel == null) {
            Logger.d("__ changeLogs default timestamp(firstConnectedAt)=$defaultTimestamp")
            return defaultTimestamp
        }

        when (order) {
            GroupChannelListQuery.Order.CHRONOLOGICAL -> {
                // For CHRONOLOGICAL, a latest channel created at 500 gives 500; for
                // LATEST_LAST_MESSAGE the last message time is used, falling back to the channel's
                // creation time.
                defaultTimestamp = latestChannel.createdAt
            }

            GroupChannelListQuery.Order.LATEST_LAST_MESSAGE -> {
                defaultTimestamp = latestChannel.lastMessage?.createdAt ?: latestChannel.createdAt
            }

            else -> {
                // A base timestamp of Long.MAX_VALUE is replaced by the current time.
                if (defaultTimestamp == Long.MAX_VALUE) {
                    defaultTimestamp = System.currentTimeMillis()
                }
            }
        }

        Logger.d("__ changeLogs default timestamp=$defaultTimestamp")
        return defaultTimestamp
    }

    private fun getLastSyncedToken(order: GroupChannelListQuery.Order): String? {
        // Orders other than last-message and name-alphabetical share the chronological key.
        return LocalCachePrefs.getString(order.toLastChannelSyncedTokenKey())
    }

    internal fun setLastQuerySyncedToken(order: GroupChannelListQuery.Order, token: String) {
        LocalCachePrefs.putString(order.toLastChannelSyncedTokenKey(), token)
    }

    internal fun getLastChangeLogsToken(order: GroupChannelListQuery.Order): String {
        return LocalCachePrefs.getString(order.toLastChannelChangeLogsSyncTokenKey())
    }

    internal fun setLastChangeLogsToken(order: GroupChannelListQuery.Order, token: String) {
        LocalCachePrefs.putString(order.toLastChannelChangeLogsSyncTokenKey(), token)
    }

    private fun createQuery(query: GroupChannelListQuery): GroupChannelListQuery {
        val order = query.order
        val newQuery =
            GroupChannel.createMyGroupChannelListQueryWithoutFilter(getLastSyncedToken(order))
        newQuery.order = query.order
        newQuery.limit = max(query.limit, channelQueryLimit)
        // Only metadata ordering copies the caller's key filter; other orders drop it.
        if (query.order == GroupChannelListQuery.Order.METADATA_VALUE_ALPHABETICAL) {
            newQuery.metaDataOrderKeyFilter = query.metaDataOrderKeyFilter
        }
        return newQuery
    }

    private fun getFastestSyncCompleteOrder(): GroupChannelListQuery.Order? {
        val fastestCompletedOrder =
            LocalCachePrefs.getInt("KEY_FASTEST_COMPLETED_ORDER", -1).takeIf { it != -1 }
        return fastestCompletedOrder?.let { GroupChannelListQuery.Order.from(it) }
    }

    internal fun setLastChannelChangeLogsSyncedToken(lastChangeLogsToken: String?) {
        LocalCachePrefs.putString("KEY_LAST_CHANNEL_CHANGELOGS_SYNC_TOKEN", lastChangeLogsToken)
    }

    internal fun getLastChannelChangeLogsSyncedToken(): String {
        return LocalCachePrefs.getString("KEY_LAST_CHANNEL_CHANGELOGS_SYNC_TOKEN")
    }

    internal fun getLastSyncedTs(): Long? {
        // -1 means no timestamp has been stored.
        return LocalCachePrefs.getLong("KEY_LAST_CHANNEL_CHANGELOGS_SYNC_TS", -1L).takeIf { it != -1L }
    }

    @Synchronized
    internal fun updateSyncedChannels(
        order: GroupChannelListQuery.Order,
        addedChannelList: List<GroupChannel>,
        deletedChannelUrlList: List<String>?
    ) {
        Logger.d("order : $order, added : ${addedChannelList.size}, deleted : ${deletedChannelUrlList?.size ?: -1}")
        // An order without an entry is skipped, so nothing is recorded for it until startSync or
        // init creates its set.
        syncedChannelUrls[order]?.let {
            for (channel in addedChannelList) {
                it.add(channel.url)
            }

            if (!deletedChannelUrlList.isNullOrEmpty()) {
                // Removal runs after adding, so a URL in both lists ends up removed.
                it.removeAll(deletedChannelUrlList)
            }

            // The whole set is rewritten as CSV on every call.
            LocalCachePrefs.putString(order.toSyncedChannelUrlsKey(), CollectionUtils.toCSV(it))
        }
    }

    /**
     * Loads only the three stored CSVs; an empty string counts as absent, and each value is split
     * on commas into a fresh set.
     */
    private fun loadSyncedChannelUrls() {
        val lastMessage: String? =
            LocalCachePrefs.getString("KEY_SYNCED_CHANNEL_URLS_BY_LASTMESSAGE").takeIf { it.isNotEmpty() }
        lastMessage?.let {
            val splitted = it.split(",")
            Logger.d("last message : " + splitted.joinToString(prefix = "[", postfix = "]"))
            syncedChannelUrls[GroupChannelListQuery.Order.LATEST_LAST_MESSAGE] =
                splitted.toHashSet()
        }

        val chronological: String? =
            LocalCachePrefs.getString("KEY_SYNCED_CHANNEL_URLS_BY_CHRONOLOGICAL").takeIf { it.isNotEmpty() }
        chronological?.let {
            val splitted = it.split(",")
            Logger.d("chronological : " + splitted.joinToString(prefix = "[", postfix = "]"))
            syncedChannelUrls[GroupChannelListQuery.Order.CHRONOLOGICAL] = splitted.toHashSet()
        }

        val alphabetical: String? =
            LocalCachePrefs.getString("KEY_SYNCED_CHANNEL_URLS_BY_ALPHABETICAL").takeIf { it.isNotEmpty() }
        alphabetical?.let {
            val splitted = it.split(",")
            Logger.d("alpha: " + splitted.joinToString(prefix = "[", postfix = "]"))
            syncedChannelUrls[GroupChannelListQuery.Order.CHANNEL_NAME_ALPHABETICAL] =
                splitted.toHashSet()
        }
    }

    /**
     * Called from the executor thread: onNext per fetched page, then onFinished on completion or
     * onError on failure.
     */
    interface ChannelSyncCallback {
        fun onNext(channels: List<GroupChannel>)
        fun onFinished()
        fun onError(exception: Exception)
    }

    /**
     * Called from the changelog pager's handler for each result page or error.
     */
    interface ChannelChangelogsCallback {
        fun onNext(updated: List<GroupChannel>, deleted: List<String>, hasMore: Boolean)
        fun onError(exception: Exception)
    }
}

/**
 * Orders without their own case fall through to the chronological key, so they share one stored
 * token.
 */
internal fun GroupChannelListQuery.Order.toLastChannelSyncedTokenKey(): String {
    return when (this) {
        GroupChannelListQuery.Order.LATEST_LAST_MESSAGE -> "KEY_LAST_CHANNEL_SYNCED_TOKEN_FROM_LASTMESSAGE"
        GroupChannelListQuery.Order.CHANNEL_NAME_ALPHABETICAL -> "KEY_LAST_CHANNEL_SYNCED_TOKEN_FROM_ALPHABETICAL"
        else -> "KEY_LAST_CHANNEL_SYNCED_TOKEN_FROM_CHRONOLOGICAL"
    }
}

/**
 * Same mapping as the query token keys, giving each order its changelog token slot.
 */
internal fun GroupChannelListQuery.Order.toLastChannelChangeLogsSyncTokenKey(): String {
    return when (this) {
        GroupChannelListQuery.Order.LATEST_LAST_MESSAGE -> "KEY_LAST_CHANNEL_CHANGELOGS_SYNC_TOKEN_BY_LASTMESSAGE"
        GroupChannelListQuery.Order.CHANNEL_NAME_ALPHABETICAL -> "KEY_LAST_CHANNEL_CHANGELOGS_SYNC_TOKEN_BY_ALPHABETICAL"
        else -> "KEY_LAST_CHANNEL_CHANGELOGS_SYNC_TOKEN_BY_CHRONOLOGICAL"
    }
}

/**
 * These keys are the ones removed by setSyncCompleted and read back by loadSyncedChannelUrls.
 */
internal fun GroupChannelListQuery.Order.toSyncedChannelUrlsKey(): String {
    return when (this) {
        GroupChannelListQuery.Order.LATEST_LAST_MESSAGE -> "KEY_SYNCED_CHANNEL_URLS_BY_LASTMESSAGE"
        GroupChannelListQuery.Order.CHANNEL_NAME_ALPHABETICAL -> "KEY_SYNCED_CHANNEL_URLS_BY_ALPHABETICAL"
        else -> "KEY_SYNCED_CHANNEL_URLS_BY_CHRONOLOGICAL"
    }
}
