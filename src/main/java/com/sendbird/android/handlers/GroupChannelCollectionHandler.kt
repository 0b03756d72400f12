package com.sendbird.android.handlers

import com.sendbird.android.GroupChannel

/**
 * Deletions arrive as channel URLs rather than channel objects, and every context or list argument
 * may be null.
 */
interface GroupChannelCollectionHandler {
    /**
     * A callback when [this] added or updated with [channels].
     *
     * @param context The context of this collection.
     */
    fun onChannelsAdded(context: GroupChannelContext?, channels: List<GroupChannel>?)

    /**
     * A callback when [this] updated with [channels].
     *
     * @param context The context of this collection.
     */
    fun onChannelsUpdated(context: GroupChannelContext?, channels: List<GroupChannel>?)

    /**
     * A callback when [this] deleted with [deletedChannelUrls].
     *
     * @param context             The context of this collection.
     */
    fun onChannelsDeleted(context: GroupChannelContext?, deletedChannelUrls: List<String>?)
}
