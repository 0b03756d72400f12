package com.sendbird.android.handlers

import com.sendbird.android.GroupChannel
import com.sendbird.android.SendBirdException

/**
 * Receives one page of group channel change logs, or the error that stopped them.
 */
interface ChannelChangeLogsHandler {
    fun onResult(
        updatedChannels: MutableList<GroupChannel>,
        deletedChannelUrls: MutableList<String>,
        token: String?,
        hasMore: Boolean
    )

    fun onError(e: SendBirdException)
}
