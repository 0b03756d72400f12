package com.sendbird.android

/**
 * Defines the criteria to fetch messages by threads.
 */
public enum class ReplyTypeFilter(public val value: String) {
    NONE("none"),

    ALL("all"),

    ONLY_REPLY_TO_CHANNEL("only_reply_to_channel");

    public companion object {
        @JvmStatic
        public fun from(value: String): ReplyTypeFilter {
            // Matching is exact and case-sensitive; any unknown string yields NONE instead of
            // throwing.
            return values().firstOrNull { it.value == value } ?: NONE
        }
    }
}
