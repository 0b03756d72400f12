/*
 * Holds loaded messages, whether they came from cache, and optional upsert results, which default
 * to empty.
 */
package com.sendbird.android.repository

import com.sendbird.android.BaseMessage
import com.sendbird.android.MessageUpsertResult
import com.sendbird.android.utils.filterMapToSentMessages

internal class RepositoryMessageLoadResult @JvmOverloads constructor(
    val fromCache: Boolean,
    val messages: List<BaseMessage>,
    val upsertResults: List<MessageUpsertResult> = emptyList()
) {
    /**
     * Keeps upserted messages that moved from pending or failed to succeeded.
     */
    fun upsertedToSentMessages(): List<BaseMessage> = upsertResults.filterMapToSentMessages()
}
