/*
 * Records a message upsert: the message replaced, which may be null, the one stored, and the
 * sending-status transition, NOTHING by default.
 */
package com.sendbird.android

data class MessageUpsertResult(
    val deletedMessage: BaseMessage?,
    val upsertedMessage: BaseMessage,
    val type: UpsertType = UpsertType.NOTHING
) {
    override fun toString(): String {
        return "[$type] ${deletedMessage?.requestId}[${deletedMessage?.sendingStatus}] -> ${upsertedMessage.requestId}[${upsertedMessage.sendingStatus}]"
    }

    enum class UpsertType {
        PENDING_CREATED,
        PENDING_TO_FAILED,
        PENDING_TO_SUCCEEDED,
        FAILED_TO_SUCCEEDED,
        FAILED_TO_PENDING,
        NOTHING,
    }
}
