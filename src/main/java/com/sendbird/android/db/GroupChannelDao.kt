/*
 * Contract for storing group channels keyed by URL: counts, single and bulk writes and deletes,
 * whole-table reads, and pages driven by a query.
 */
package com.sendbird.android.db

import android.util.Pair
import com.sendbird.android.GroupChannel
import com.sendbird.android.GroupChannelListQuery

/**
 * Local store of group channels, keyed by channel URL.
 */
internal interface GroupChannelDao {
    fun count(): Int

    fun clear()

    fun get(channelUrl: String): GroupChannel?

    fun upsert(channel: GroupChannel): Long

    fun update(channel: GroupChannel): Long

    fun upsertAll(channels: Collection<GroupChannel>): Boolean

    fun delete(channelUrl: String): Int

    fun deleteAll(channelUrls: List<String>): Int

    /**
     * Returns a pair; the tests pass its first value back as the offset of the next page.
     */
    fun fetchFromQuery(query: GroupChannelListQuery, offset: Int): Pair<Int, List<GroupChannel>>

    fun getLatestChannel(order: GroupChannelListQuery.Order): GroupChannel?

    fun fetchAll(): List<GroupChannel>
}
