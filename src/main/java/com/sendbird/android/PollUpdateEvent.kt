/*
 * Builds a poll update event from a server JSON object by pairing a parsed poll with its status.
 * create reads the status string and the poll id from the object, logs the payload if it looks
 * malformed, and still returns an event either way.
 */
package com.sendbird.android

import com.sendbird.android.log.Logger
import com.sendbird.android.shadow.com.google.gson.JsonObject
import com.sendbird.android.utils.getOrDefault
import com.sendbird.android.utils.getOrNull

/**
 * Represents a poll event.
 */
public class PollUpdateEvent internal constructor(public val poll: Poll, public val status: Poll.Status) {
    override fun toString(): String {
        return "PollUpdateEvent(poll=$poll, status=$status)"
    }

    public companion object {
        @JvmStatic
        internal fun create(obj: JsonObject): PollUpdateEvent {
            val state = obj.getOrNull<String>("status")
            val status = Poll.Status.from(state)
            val pollId = obj.getOrDefault("id", Poll.POLL_DEFAULT_ID)
            // The payload counts as malformed when the status key is not recognised or the id
            // equals the default id, as happens when the id is absent. It is only logged, never
            // rejected.
            val isInvalid = !Poll.Status.isValidKey(state) || pollId == Poll.POLL_DEFAULT_ID
            if (isInvalid) {
                Logger.e("malformed data from server:$obj")
            }
            return when (status) {
                // A removed poll is not parsed from the object: it becomes a placeholder Poll
                // holding only the id, with an empty string and null for its other arguments.
                Poll.Status.REMOVED -> PollUpdateEvent(Poll(pollId, "", null), status)
                else -> PollUpdateEvent(Poll.newInstance(obj), status)
            }
        }
    }
}
