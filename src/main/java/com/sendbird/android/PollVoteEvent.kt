/*
 * Reads poll_id, defaulting to Poll.POLL_DEFAULT_ID, and builds an option-to-count map from
 * updated_vote_counts, skipping non-object entries. A missing array gives an empty map, a repeated
 * option ID keeps its last count, and a missing option_id maps to -1.
 */
package com.sendbird.android

import com.sendbird.android.shadow.com.google.gson.JsonArray
import com.sendbird.android.shadow.com.google.gson.JsonObject
import com.sendbird.android.utils.getOrDefault
import com.sendbird.android.utils.getOrNull

/**
 * Vote counts of a poll's options after a vote (VOTE frame).
 */
class PollVoteEvent internal constructor(obj: JsonObject) {
    val pollId: Long = obj.getOrDefault("poll_id", Poll.POLL_DEFAULT_ID)

    // option id -> vote count
    internal val updatedVoteCounts: Map<Long, Long> = obj.getOrNull<JsonArray>("updated_vote_counts")
        ?.filter { it.isJsonObject }
        ?.associate { it.asJsonObject.getOrDefault("option_id", -1L) to it.asJsonObject.getOrDefault("vote_count", 0L) }
        ?: emptyMap()

    override fun toString(): String {
        return "PollVoteEvent(pollId=$pollId, updatedVoteCounts=$updatedVoteCounts)"
    }
}
