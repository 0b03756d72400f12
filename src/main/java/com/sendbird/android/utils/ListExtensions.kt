/*
 * Filters upsert results down to those marking a send success and maps them to their messages.
 */
package com.sendbird.android.utils

import com.sendbird.android.BaseMessage
import com.sendbird.android.MessageUpsertResult
import com.sendbird.android.MessageUpsertResult.UpsertType

/**
 * Only these two transitions count as sent.
 */
private val sentUpsertTypes = setOf(
    UpsertType.PENDING_TO_SUCCEEDED,
    UpsertType.FAILED_TO_SUCCEEDED,
)

internal fun List<MessageUpsertResult>.filterMapToSentMessages(): List<BaseMessage> =
    filter { it.type in sentUpsertTypes }
        .map { it.upsertedMessage }
