/*
 * Keeps group channels in a local SQLite table and reads them back. A few scalar columns are kept
 * for filtering and sorting, and the whole channel is kept as a serialized blob. Writes go through
 * toContentValues, which flattens a channel and its synced message range into columns; reads go
 * through cursorToEntity, which rebuilds the channel from the blob and restores that range.
 * fetchFromQuery turns a list query into a WHERE clause, then pages through rows from a given
 * offset, applying the query's own belongsTo check, and returns the next offset together with the
 * matches. Batch upserts and deletes each run inside one writer transaction.
 */
package com.sendbird.android

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteQueryBuilder
import android.util.Pair
import com.sendbird.android.GroupChannelListQuery.MemberStateFilter
import com.sendbird.android.GroupChannelListQuery.Order
import com.sendbird.android.db.GroupChannelDao
import com.sendbird.android.log.Logger
import com.sendbird.android.log.Tag.DB

/**
 * Both database handles go to ContentProvider; fetchFromQuery reads through reader, and the batch
 * methods open their transactions on writer.
 */
internal class GroupChannelDaoImpl internal constructor(
    writer: SQLiteDatabase,
    reader: SQLiteDatabase,
) : ContentProvider<GroupChannel>(writer, reader),
    GroupChannelDao {
    override fun getTableName() = CHANNEL_TABLE

    /**
     * Returns null when the blob does not deserialize to a GroupChannel, so callers must tolerate
     * null rows. The cursor must contain the columns listed in CHANNEL_COLUMNS_SERIALIZE.
     */
    override fun cursorToEntity(cursor: Cursor): GroupChannel? {
        val groupChannel = BaseChannel.buildFromSerializedData(
            cursor.getBlob(cursor.getColumnIndex(COLUMN_SERIALIZED_DATA))
        ) as? GroupChannel

        val oldest = cursor.getLong(cursor.getColumnIndex(COLUMN_SYNCED_RANGE_OLDEST))
        // toContentValues writes 0 when a channel has no message chunk, so an oldest value of 0
        // means there is no synced range and the channel's chunk is left as deserialized.
        if (oldest > 0) {
            val latest = cursor.getLong(cursor.getColumnIndex(COLUMN_SYNCED_RANGE_LATEST))
            val prevDone =
                cursor.getInt(cursor.getColumnIndex(COLUMN_SYNCED_RANGE_PREV_DONE)) == 1
            groupChannel?.updateMessageChunk(
                MessageChunk(oldest, latest, prevDone)
            )
        }

        // Every channel built from a row is marked with setDirty(true) before it is returned.
        return groupChannel?.also {
            it.setDirty(true)
        }
    }

    /**
     * Booleans are stored as 1/0 so the WHERE clauses in fetchFromQuery can compare them against
     * integers.
     */
    override fun toContentValues(channel: GroupChannel): ContentValues = ContentValues().apply {
        put(COLUMN_CHANNEL_URL, channel.url)
        put(COLUMN_CREATED_AT, channel.createdAt)
        put(COLUMN_HAS_LAST_MESSAGE, if (channel.lastMessage != null) 1 else 0)
        put(COLUMN_IS_FROZEN, if (channel.isFrozen) 1 else 0)
        put(COLUMN_IS_SUPER, if (channel.isSuper) 1 else 0)
        put(COLUMN_IS_BROADCAST, if (channel.isBroadcast) 1 else 0)
        put(COLUMN_IS_PUBLIC, if (channel.isPublic) 1 else 0)
        put(COLUMN_CUSTOM_TYPE, channel.customType)
        put(COLUMN_MEMBER_COUNT, channel.memberCount)
        put(COLUMN_MEMBER_STATE, channel.myMemberState.value)
        put(COLUMN_CHANNEL_NAME, channel.name)
        // A channel with no last message falls back to its creation time. For example, a channel
        // created at 1000 with no messages stores 1000, so it still gets a place when sorting by
        // LATEST_LAST_MESSAGE.
        put(COLUMN_LAST_MESSAGE_TS, channel.lastMessage?.createdAt ?: channel.createdAt)
        put(COLUMN_SERIALIZED_DATA, channel.serialize())
        // A null chunk is written as 0, 0, 0, which cursorToEntity reads back as "no range".
        with(channel.messageChunk) {
            put(COLUMN_SYNCED_RANGE_OLDEST, this?.oldestTs ?: 0L)
            put(COLUMN_SYNCED_RANGE_LATEST, this?.latestTs ?: 0L)
            put(COLUMN_SYNCED_RANGE_PREV_DONE, if (this != null && this.prevSyncDone) 1 else 0)
        }
    }

    /**
     * Reads every row and returns the cursor's row count, or 0 when query returns no cursor.
     */
    override fun count(): Int {
        Logger.dt(DB, ">> GroupChannelDaoImpl::count()")
        return query(
            CHANNEL_TABLE,
            CHANNEL_COLUMNS,
            null,
            null,
            null,
            null
        )?.use { it.count } ?: 0
    }

    override fun clear() {
        Logger.dt(DB, ">> clear")
        delete(CHANNEL_TABLE, null, null)
    }

    override fun get(channelUrl: String): GroupChannel? {
        Logger.dt(DB, ">> GroupChannelDaoImpl::get(), channelUrl=$channelUrl")
        return query(
            CHANNEL_TABLE,
            CHANNEL_COLUMNS_SERIALIZE,
            "$COLUMN_CHANNEL_URL = ?",
            arrayOf(channelUrl),
            null,
        )?.use {
            // channel_url is the primary key, so at most one row matches and only the first is
            // used.
            return if (it.moveToFirst()) {
                cursorToEntity(it)
            } else {
                null
            }
        }
    }

    override fun upsert(channel: GroupChannel): Long {
        Logger.dt(DB, ">> GroupChannelDaoImpl::upsert() [${channel.url}]")
        return super.upsert(CHANNEL_TABLE, toContentValues(channel))
    }

    /**
     * Returns the number of rows changed, so the result is 0 when no row has this channel's url.
     * Unlike upsert, it never inserts.
     */
    override fun update(channel: GroupChannel): Long {
        Logger.dt(DB, ">> GroupChannelDaoImpl::update() [${channel.url}]")
        return super.update(
            CHANNEL_TABLE,
            toContentValues(channel),
            "$COLUMN_CHANNEL_URL = ?",
            arrayOf(channel.url),
        ).toLong()
    }

    override fun upsertAll(channels: Collection<GroupChannel>): Boolean {
        Logger.dt(DB, ">> GroupChannelDaoImpl::upsertAll(). channels: ${channels.size}")
        // An empty input returns false without opening a transaction; otherwise the result is
        // true.
        if (channels.isEmpty()) return false

        // All upserts share one transaction. If any upsert throws, endTransaction runs without
        // setTransactionSuccessful and the whole batch is rolled back.
        writer.beginTransaction()
        try {
            channels.filterNotNull().forEach {
                upsert(it)
            }
            writer.setTransactionSuccessful()
        } finally {
            writer.endTransaction()
        }
        return true
    }

    override fun delete(channelUrl: String): Int {
        Logger.dt(DB, ">> GroupChannelDaoImpl::delete(), channelUrl=$channelUrl")
        return delete(
            CHANNEL_TABLE,
            "$COLUMN_CHANNEL_URL = ?",
            arrayOf(channelUrl),
        )
    }

    /**
     * Sums the rows deleted for each url inside one transaction, so urls that are missing or
     * repeated add 0. An empty list returns 0.
     */
    override fun deleteAll(channelUrls: List<String>): Int {
        Logger.dt(DB, ">> GroupChannelDaoImpl::deleteAll(), size=${channelUrls.size}")
        if (channelUrls.isEmpty()) return 0

        var rowsAffected = 0
        try {
            writer.beginTransaction()
            channelUrls.forEach {
                rowsAffected += delete(it)
            }
            writer.setTransactionSuccessful()
        } finally {
            writer.endTransaction()
        }
        return rowsAffected
    }

    override fun fetchFromQuery(
        query: GroupChannelListQuery,
        offset: Int,
    ): Pair<Int, List<GroupChannel>> {
        Logger.dt(DB, ">> GroupChannelDaoImpl::fetchFromQuery()")
        var fetchedOffset = offset
        val channels = ArrayList<GroupChannel>()
        SQLiteQueryBuilder().apply {
            tables = CHANNEL_TABLE

            // channel
            appendWhere("$COLUMN_CHANNEL_URL IS NOT NULL")

            // includeEmpty
            if (!query.isIncludeEmpty) {
                appendWhere(" AND ")
                appendWhere("$COLUMN_HAS_LAST_MESSAGE = 1")
            }

            // includeFrozen
            if (!query.isIncludeFrozen) {
                appendWhere(" AND ")
                appendWhere("$COLUMN_IS_FROZEN = 0")
            }

            // superChannelFilter
            query.superChannelFilter?.let {
                when (it) {
                    GroupChannelListQuery.SuperChannelFilter.SUPER_CHANNEL_ONLY -> {
                        appendWhere(" AND ")
                        appendWhere("$COLUMN_IS_SUPER = 1")
                    }
                    GroupChannelListQuery.SuperChannelFilter.BROADCAST_CHANNEL_ONLY -> {
                        appendWhere(" AND ")
                        appendWhere("$COLUMN_IS_BROADCAST = 1")
                    }
                    GroupChannelListQuery.SuperChannelFilter.NONSUPER_CHANNEL_ONLY -> {
                        appendWhere(" AND ")
                        appendWhere("$COLUMN_IS_SUPER = 0")
                        appendWhere(" AND ")
                        appendWhere("$COLUMN_IS_BROADCAST = 0")
                    }
                    else -> {}
                }
            }

            // publicChannelFilter
            query.publicChannelFilter?.let {
                when (it) {
                    GroupChannelListQuery.PublicChannelFilter.PUBLIC -> {
                        appendWhere(" AND ")
                        appendWhere("$COLUMN_IS_PUBLIC = 1")
                    }
                    GroupChannelListQuery.PublicChannelFilter.PRIVATE -> {
                        appendWhere(" AND ")
                        appendWhere("$COLUMN_IS_PUBLIC = 0")
                    }
                    else -> {}
                }
            }

            // custom_type starts with filter
            query.customTypeStartsWithFilter?.let {
                appendWhere(" AND ")
                appendWhere("$COLUMN_CUSTOM_TYPE LIKE ")
                // appendWhereEscapeString adds the value as a quoted SQL literal, so the prefix
                // "sale" becomes LIKE 'sale%'.
                appendWhereEscapeString("$it%")
            }

            // custom_type filter
            query.customTypesFilter?.let {
                appendWhere(" AND ")
                // The IN list text is built by ContentProvider.toQueryString from the filter's
                // values.
                appendWhere("$COLUMN_CUSTOM_TYPE IS NOT NULL AND $COLUMN_CUSTOM_TYPE IN " + ContentProvider.toQueryString(it))
            }

            // userIdsExactFilter
            query.userIdsExactFilter?.let {
                appendWhere(" AND ")
                // Here the exact-members filter only narrows rows by member count, so three user
                // ids give member_count = 3. Rows are then checked further by query.belongsTo
                // below.
                appendWhere("$COLUMN_MEMBER_COUNT = ${it.size}")
            }

            // channelNameContains filter
            query.channelNameContainsFilter?.let {
                appendWhere(" AND ")
                appendWhere("$COLUMN_CHANNEL_NAME LIKE ")
                appendWhereEscapeString("%$it%")
            }

            // member state filter
            if (query.memberStateFilter != MemberStateFilter.ALL) {
                // Any filter other than ALL and JOINED selects invited channels.
                if (query.memberStateFilter == MemberStateFilter.JOINED) {
                    appendWhere(" AND ")
                    appendWhere("$COLUMN_MEMBER_STATE = ${Member.MemberState.JOINED.value}")
                } else {
                    appendWhere(" AND ")
                    appendWhere("$COLUMN_MEMBER_STATE = ${Member.MemberState.INVITED.value}")
                }
            }
        }.also { queryBuilder ->
            while (channels.size < query.limit) {
                val cursor = queryBuilder.query(
                    reader,
                    CHANNEL_COLUMNS_SERIALIZE,
                    null,
                    null,
                    null,
                    null,
                    getOrderBy(query.order),
                    "$fetchedOffset, ${query.limit}"
                )
                val count = cursor?.count ?: 0
                cursor?.use {
                    if (it.moveToFirst()) {
                        // Stops mid-page once the list is full, so fetchedOffset points at the
                        // first row not yet consumed, and the caller can resume from there.
                        while (!it.isAfterLast && channels.size < query.limit) {
                            cursorToEntity(it)?.run {
                                if (query.belongsTo(this)) {
                                    channels.add(this)
                                }
                            }
                            // The offset advances even when cursorToEntity returns null, so a row
                            // that cannot be rebuilt is skipped rather than read again.
                            fetchedOffset++
                            it.moveToNext()
                        }
                    }
                }
                Logger.dt(
                    DB,
                    "++ total fetched count=$count, hasNext=${count != 0}, fetched channel size=${channels.size}"
                )

                // no more channels stored in the db
                if (count == 0) break
            }
        }
        // first is the offset to pass on the next call, and second holds at most query.limit
        // channels.
        return Pair(fetchedOffset, channels)
    }

    /**
     * Returns the first row under the given sort order, or null when the table is empty. No
     * filters apply here.
     */
    override fun getLatestChannel(order: GroupChannelListQuery.Order): GroupChannel? {
        Logger.dt(DB, ">> GroupChannelDaoImpl::getLatestChannel(). order: $order")
        return query(
            CHANNEL_TABLE,
            CHANNEL_COLUMNS_SERIALIZE,
            null,
            null,
            getOrderBy(order),
            "1",
        )?.use {
            if (it.count == 0) return null

            it.moveToFirst()
            return cursorToEntity(it)
        }
    }

    /**
     * The read runs inside a transaction on reader. The empty-table early return still passes
     * through finally, which ends the transaction without marking it successful.
     */
    override fun fetchAll(): List<GroupChannel> {
        Logger.dt(DB, ">> GroupChannelDaoImpl::fetchAll()")
        val channels = ArrayList<GroupChannel>()
        try {
            reader.beginTransaction()
            val cursor = query(
                CHANNEL_TABLE,
                CHANNEL_COLUMNS_SERIALIZE,
                null,
                null,
                null
            )
            if ((cursor?.count ?: 0) == 0) {
                cursor?.close()
                return emptyList()
            }
            cursor?.use {
                it.moveToFirst()
                while (!it.isAfterLast) {
                    // Rows whose blob is not a GroupChannel are skipped.
                    cursorToEntity(it)?.let(channels::add)
                    it.moveToNext()
                }
            }
            reader.setTransactionSuccessful()
        } finally {
            reader.endTransaction()
        }
        return channels
    }

    companion object {
        /**
         * The columns mirror those written by toContentValues, and channel_url is the primary key
         * that get, update and delete match on.
         */
        const val CHANNEL_TABLE_CREATE =
            "CREATE TABLE IF NOT EXISTS $CHANNEL_TABLE (" +
                "$COLUMN_CHANNEL_URL TEXT PRIMARY KEY, " +
                "$COLUMN_CREATED_AT INTEGER, " +
                "$COLUMN_HAS_LAST_MESSAGE INTEGER DEFAULT 0, " +
                "$COLUMN_IS_FROZEN INTEGER DEFAULT 0, " +
                "$COLUMN_IS_SUPER INTEGER DEFAULT 0, " +
                "$COLUMN_IS_BROADCAST INTEGER DEFAULT 0, " +
                "$COLUMN_IS_PUBLIC INTEGER DEFAULT 0, " +
                "$COLUMN_CUSTOM_TYPE TEXT, " +
                "$COLUMN_MEMBER_COUNT INTEGER, " +
                "$COLUMN_MEMBER_STATE TEXT, " +
                "$COLUMN_CHANNEL_NAME TEXT, " +
                "$COLUMN_LAST_MESSAGE_TS INTEGER, " +
                "$COLUMN_SYNCED_RANGE_OLDEST INTEGER, " +
                "$COLUMN_SYNCED_RANGE_LATEST INTEGER, " +
                "$COLUMN_SYNCED_RANGE_PREV_DONE INTEGER DEFAULT 0, " +
                "$COLUMN_SERIALIZED_DATA BLOB)"
    }
}

private const val CHANNEL_TABLE = "sendbird_channel_table"

internal const val CHANNEL_TABLE_DROP = "DROP TABLE IF EXISTS $CHANNEL_TABLE"

private const val COLUMN_CHANNEL_URL = "channel_url"
private const val COLUMN_CREATED_AT = "created_at"
private const val COLUMN_HAS_LAST_MESSAGE = "has_last_message"
private const val COLUMN_IS_FROZEN = "is_frozen"
private const val COLUMN_IS_SUPER = "is_super"
private const val COLUMN_IS_BROADCAST = "is_broadcast"
private const val COLUMN_IS_PUBLIC = "is_public"
private const val COLUMN_CUSTOM_TYPE = "custom_type"
private const val COLUMN_MEMBER_COUNT = "member_count"
private const val COLUMN_MEMBER_STATE = "member_state"
private const val COLUMN_CHANNEL_NAME = "channel_name"
private const val COLUMN_LAST_MESSAGE_TS = "last_message_ts"
private const val COLUMN_SYNCED_RANGE_OLDEST = "synced_range_oldest"
private const val COLUMN_SYNCED_RANGE_LATEST = "synced_range_latest"
private const val COLUMN_SYNCED_RANGE_PREV_DONE = "synced_range_prev_done"
private const val COLUMN_SERIALIZED_DATA = "serialized_data"

/**
 * This is the full projection, used here only by count.
 */
internal val CHANNEL_COLUMNS = arrayOf(
    COLUMN_CHANNEL_URL,
    COLUMN_CREATED_AT,
    COLUMN_HAS_LAST_MESSAGE,
    COLUMN_IS_FROZEN,
    COLUMN_IS_SUPER,
    COLUMN_IS_BROADCAST,
    COLUMN_IS_PUBLIC,
    COLUMN_CUSTOM_TYPE,
    COLUMN_MEMBER_COUNT,
    COLUMN_MEMBER_STATE,
    COLUMN_CHANNEL_NAME,
    COLUMN_LAST_MESSAGE_TS,
    COLUMN_SYNCED_RANGE_OLDEST,
    COLUMN_SYNCED_RANGE_LATEST,
    COLUMN_SYNCED_RANGE_PREV_DONE,
    COLUMN_SERIALIZED_DATA,
)

/**
 * These are exactly the columns cursorToEntity reads, so any cursor passed to it must be opened
 * with at least this projection.
 */
internal val CHANNEL_COLUMNS_SERIALIZE = arrayOf(
    COLUMN_SYNCED_RANGE_OLDEST,
    COLUMN_SYNCED_RANGE_LATEST,
    COLUMN_SYNCED_RANGE_PREV_DONE,
    COLUMN_SERIALIZED_DATA,
)

/**
 * Pairs the column for the chosen order with the name of order.channelSortOrder. Any order not
 * listed sorts by last message timestamp.
 */
internal fun getOrderBy(order: Order) = order.channelSortOrder.run {
    when (order) {
        Order.LATEST_LAST_MESSAGE ->
            "$COLUMN_LAST_MESSAGE_TS $name"
        Order.CHRONOLOGICAL ->
            "$COLUMN_CREATED_AT $name"
        Order.CHANNEL_NAME_ALPHABETICAL ->
            "$COLUMN_CHANNEL_NAME $name"
        else ->
            "$COLUMN_LAST_MESSAGE_TS $name"
    }
}
