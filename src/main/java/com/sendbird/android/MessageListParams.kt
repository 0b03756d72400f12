package com.sendbird.android

/**
 * What a message list request asks for: how many messages before and after the anchor
 * timestamp, and the filters.
 */
class MessageListParams {
    var previousResultSize: Int = 0
    var nextResultSize: Int = 0
    var isInclusive: Boolean = false

    @get:JvmName("shouldReverse")
    var reverse: Boolean = false
    var messageType: BaseChannel.MessageTypeFilter = BaseChannel.MessageTypeFilter.ALL
    var customTypes: List<String>? = null
    var senderUserIds: List<String>? = null
    var showSubchannelMessagesOnly: Boolean = false
    var messagePayloadFilter: MessagePayloadFilter? = null

    // Top-level messages only, unless asked otherwise.
    var replyTypeFilter: ReplyTypeFilter = ReplyTypeFilter.NONE

    /**
     * The custom types without empty entries and duplicates; empty means no custom type filter.
     */
    fun getRefinedCustomTypes(): Collection<String> = customTypes.orEmpty().filter { it.isNotEmpty() }.toSet()

    /**
     * Counts the messages not created at [ts], that is those beyond the anchor of an inclusive request.
     */
    fun countExceptSameTsMessages(messages: List<BaseMessage>, ts: Long): Int = messages.count { it.createdAt != ts }

    override fun toString(): String {
        return "MessageListParams(previousResultSize=$previousResultSize, nextResultSize=$nextResultSize, " +
            "isInclusive=$isInclusive, reverse=$reverse, messageType=$messageType, customTypes=$customTypes, " +
            "senderUserIds=$senderUserIds, showSubchannelMessagesOnly=$showSubchannelMessagesOnly, " +
            "messagePayloadFilter=$messagePayloadFilter, replyTypeFilter=$replyTypeFilter)"
    }

    companion object {
        /**
         * Inclusive, so that consecutive chunks meet at their boundary message, and with every
         * reply, so that a synced chunk holds every message of its range.
         */
        @JvmStatic
        fun createMessageListParamsWithoutFilter(previousResultSize: Int, nextResultSize: Int): MessageListParams {
            return MessageListParams().also {
                it.previousResultSize = previousResultSize
                it.nextResultSize = nextResultSize
                it.isInclusive = true
                it.replyTypeFilter = ReplyTypeFilter.ALL
            }
        }
    }
}
