package com.sendbird.android.handlers

import com.sendbird.android.BaseMessage
import com.sendbird.android.SendBirdException

/**
 *
 * An interface to handle a result of getting message change logs.
 *
 */
fun interface MessageChangeLogsHandler {
    /**
     *
     * A callback for when a list of [BaseMessage] is fetched from the server.
     *
     * @param updated A list of [BaseMessage]s for message change logs.
     * @param deleted A list of a message ID for message change logs.
     * @param token When there are remaining message change logs, the next `token` can be used to
     *              call [GroupChannel.getMessageChangeLogs].
     *
     */
    fun onResult(updated: List<BaseMessage>?, deleted: List<Long>?, token: String?)

    /**
     *
     * A callback for when a list of [BaseMessage] fails to fetch from the server.
     *
     * @param e A standardized exception that this SDK returns.
     */
    fun onError(e: SendBirdException) {}
}
