/*
 * Identifies a poll to fetch by id and channel URL, with a flag for partial voters; the builder
 * fixes id and URL when it is made and lets only the flag change.
 */
package com.sendbird.android

/**
 * Params for retrieving a poll.
 */
data class PollRetrievalParams(
    val pollId: Long,
    val channelUrl: String,
    @get:JvmName("showPartialVoters")
    val showPartialVoters: Boolean
) {
    class Builder(
        private val pollId: Long,
        private val channelUrl: String,
        var showPartialVoters: Boolean
    ) {
        /**
         * Starts with showPartialVoters set to false.
         */
        constructor(pollId: Long, channelUrl: String) : this(pollId, channelUrl, false)

        fun showPartialVoters(showPartialVoters: Boolean) = apply {
            this.showPartialVoters = showPartialVoters
        }

        fun build() = PollRetrievalParams(pollId, channelUrl, showPartialVoters)
    }
}
