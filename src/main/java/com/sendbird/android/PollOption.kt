/*
 * Models one poll option, parsed from server JSON by create and written back by toJson with the
 * same keys. It also holds the queued API calls for a single option. Vote events reach the option
 * only through applyVoteEvent, which is why voteCount is the one var field. update and delete each
 * queue a JobResultTask on APITaskQueue whose call makes the request and builds a Poll from the
 * reply.
 */
package com.sendbird.android

import com.sendbird.android.handlers.PollOptionDeleteHandler
import com.sendbird.android.handlers.PollOptionGetHandler
import com.sendbird.android.handlers.PollOptionUpdateHandler
import com.sendbird.android.shadow.com.google.gson.JsonArray
import com.sendbird.android.shadow.com.google.gson.JsonObject
import com.sendbird.android.utils.getOrDefault
import com.sendbird.android.utils.getOrNull

/**
 * An option of a [Poll]. [voteCount] changes in place when a vote event is applied.
 * [partialVoters] is null unless the voters were asked for.
 */
data class PollOption internal constructor(
    val id: Long,
    val pollId: Long,
    val text: String,
    var voteCount: Long,
    val createdBy: String?,
    val createdAt: Long,
    val updatedAt: Long,
    val partialVoters: List<User>?,
) {
    internal fun toJson(): JsonObject {
        return JsonObject().also { obj ->
            obj.addProperty("id", id)
            obj.addProperty("poll_id", pollId)
            obj.addProperty("text", text)
            obj.addProperty("vote_count", voteCount)
            // A null createdBy is stored as a JSON null, so the key is present either way.
            obj.addProperty("created_by", createdBy)
            obj.addProperty("created_at", createdAt)
            obj.addProperty("updated_at", updatedAt)
            // partial_voters is written only when voters were loaded, so create reads a missing
            // key back as null rather than as an empty list.
            partialVoters?.let { voters ->
                obj.add("partial_voters", JsonArray().also { array -> voters.forEach { array.add(it.toJson()) } })
            }
        }
    }

    /**
     * Takes this option's count from the event; true when it changed.
     */
    internal fun applyVoteEvent(event: PollVoteEvent): Boolean {
        // Example: option 5 of poll 3 has voteCount 2. An event for poll 3 with {5: 4} sets the
        // count to 4 and returns true. Events with {6: 1} or {5: 2} return false and leave the
        // count alone. An event for another poll is rejected first, so option IDs are looked up
        // only within the matching poll.
        if (event.pollId != pollId) return false
        val count = event.updatedVoteCounts[id] ?: return false
        if (count == voteCount) return false
        voteCount = count
        return true
    }

    companion object {
        @JvmStatic
        internal fun create(obj: JsonObject): PollOption {
            // Missing fields fall back to -1 for IDs and times, 0 votes and an empty text, so -1
            // marks an absent ID.
            return PollOption(
                obj.getOrDefault("id", -1L),
                obj.getOrDefault("poll_id", -1L),
                obj.getOrDefault("text", ""),
                obj.getOrDefault("vote_count", 0L),
                obj.getOrNull<String>("created_by"),
                obj.getOrDefault("created_at", -1L),
                obj.getOrDefault("updated_at", -1L),
                obj.getOrNull<JsonArray>("partial_voters")?.map { User(it) },
            )
        }

        @JvmStatic
        fun get(pollId: Long, optionId: Long, channelUrl: String, getHandler: PollOptionGetHandler) {
            APITaskQueue.addTask(PollOptionCompanionGetClosure(pollId, optionId, channelUrl, getHandler))
        }

        /**
         * Changes the option's text; the handler gets the whole poll.
         */
        @JvmStatic
        fun update(pollId: Long, optionId: Long, channelUrl: String, text: String, updateHandler: PollOptionUpdateHandler) {
            APITaskQueue.addTask(object : JobResultTask<Poll>() {
                override fun call(): Poll {
                    return Poll.newInstance(APIClient.getInstance().updatePollOption(pollId, optionId, channelUrl, text).asJsonObject)
                }

                override fun onResultForUiThread(result: Poll?, e: SendBirdException?) = updateHandler.onResult(result, e)
            })
        }

        @JvmStatic
        fun delete(pollId: Long, optionId: Long, channelUrl: String, deleteHandler: PollOptionDeleteHandler) {
            APITaskQueue.addTask(object : JobResultTask<Poll>() {
                override fun call(): Poll {
                    return Poll.newInstance(APIClient.getInstance().deletePollOption(pollId, optionId, channelUrl).asJsonObject)
                }

                // The parsed poll is dropped; deleteHandler receives only the exception.
                override fun onResultForUiThread(result: Poll?, e: SendBirdException?) = deleteHandler.onResult(e)
            })
        }
    }
}
