/*
 * Models a poll received as JSON, writes it back to JSON and bytes, and queues the network
 * operations that act on a poll. Parsing goes through newInstance, which reads id and title, hands
 * the remaining keys to Details.create, and stores the result through PollDataSource when saving
 * is requested and local caching is on. Instance operations wrap one request in a JobResultTask
 * whose onResultForUiThread passes the parsed poll or the exception to the given handler, while
 * the companion create and get validate their params first. merge and firstIsNewer decide whether
 * an incoming poll replaces, combines with or loses to a held one, by comparing the newest
 * timestamp of each poll and its options.
 */
package com.sendbird.android

import android.text.TextUtils
import com.sendbird.android.handlers.PollAddOptionHandler
import com.sendbird.android.handlers.PollCloseHandler
import com.sendbird.android.handlers.PollCreateHandler
import com.sendbird.android.handlers.PollDeleteHandler
import com.sendbird.android.handlers.PollGetHandler
import com.sendbird.android.handlers.PollUpdateHandler
import com.sendbird.android.handlers.PollVoteHandler
import com.sendbird.android.log.Logger
import com.sendbird.android.shadow.com.google.gson.JsonArray
import com.sendbird.android.shadow.com.google.gson.JsonElement
import com.sendbird.android.shadow.com.google.gson.JsonObject
import com.sendbird.android.shadow.com.google.gson.JsonPrimitive

/**
 * details is null when the JSON carried none of the detail keys, so a poll can exist with only an
 * id and a title; data class equality compares id, title and details.
 */
data class Poll internal constructor(
    val id: Long,
    val title: String,
    val details: Details?,
) {
    /**
     * Each status pairs with the lowercase string read from and written to the "status" key.
     */
    enum class Status(internal val key: String) {
        OPEN("open"),
        CLOSED("closed"),
        REMOVED("removed");

        companion object {
            @JvmStatic
            internal fun from(key: String?): Status {
                // Matching ignores case, so "OPEN" gives OPEN; null or unknown strings fall back
                // to REMOVED instead of failing.
                return values().firstOrNull { it.key.equals(key, ignoreCase = true) } ?: REMOVED
            }

            /**
             * from returns REMOVED both for "removed" and for unknown input, but this returns true
             * only for the first; a null key gives false.
             */
            internal fun isValidKey(key: String?): Boolean {
                return values().any { it.key.equals(key, ignoreCase = true) }
            }
        }
    }

    /**
     * The JvmName annotations make Java callers see isAnonymous(), allowsUserSuggestion() and
     * allowsMultipleVotes(). votedOptionIds is null when the JSON had no voted_option_ids, which
     * differs from an empty list.
     */
    data class Details internal constructor(
        val data: PollData?,
        val voterCount: Long,
        val options: List<PollOption>,
        val createdBy: String?,
        @get:JvmName("isAnonymous")
        val anonymous: Boolean,
        @get:JvmName("allowsUserSuggestion")
        val allowUserSuggestion: Boolean,
        @get:JvmName("allowsMultipleVotes")
        val allowMultipleVotes: Boolean,
        val createdAt: Long,
        val updatedAt: Long,
        val closeAt: Long,
        val status: Status,
        val votedOptionIds: List<Long>?,
    ) {
        companion object {
            @JvmStatic
            internal fun create(obj: JsonObject): Details? {
                // For example {"id":1,"title":"t"} yields null details, while a single key such as
                // "status" is enough to build Details with defaults for every other field.
                if (obj.keySet().intersect(keys).isEmpty()) return null

                val data = PollData.create(obj["data"])
                // -1 marks a missing count.
                val voterCount = obj.getOrNull<Long>("voter_count") { it.asLong } ?: -1L
                // Entries that are not objects are skipped and options for which PollOption.create
                // returns null are dropped; a missing array gives an empty list.
                val options = obj.getOrNull<JsonArray>("options") { it.asJsonArray }
                    ?.filter { it.isJsonObject }
                    ?.mapNotNull { PollOption.create(it.asJsonObject) }
                    ?: emptyList()
                val createdBy = obj.getOrNull<String>("created_by") { it.asString } ?: "POLL_DETAILS_DEFAULT_CREATED_BY"
                val isAnonymous = obj.getOrNull<Boolean>("is_anonymous") { it.asBoolean } ?: false
                val allowUserSuggestion = obj.getOrNull<Boolean>("allow_user_suggestion") { it.asBoolean } ?: false
                val allowMultipleVotes = obj.getOrNull<Boolean>("allow_multiple_votes") { it.asBoolean } ?: false
                val createdAt = obj.getOrNull<Long>("created_at") { it.asLong } ?: POLL_DEFAULT_TS
                val updatedAt = obj.getOrNull<Long>("updated_at") { it.asLong } ?: POLL_DEFAULT_TS
                // Long.MIN_VALUE marks a missing close time, unlike the -1 used for the created
                // and updated times.
                val closeAt = obj.getOrNull<Long>("close_at") { it.asLong } ?: Long.MIN_VALUE
                val status = Status.from(obj.getOrNull<String>("status") { it.asString })
                // Each entry that cannot be read as a long is dropped, so [1,"x",3] becomes [1,3].
                val votedOptionIds = obj.getOrNull<JsonArray>("voted_option_ids") { it.asJsonArray }?.mapNotNull {
                    try {
                        it.asLong
                    } catch (e: Exception) {
                        null
                    }
                }

                return Details(data, voterCount, options, createdBy, isAnonymous, allowUserSuggestion, allowMultipleVotes, createdAt, updatedAt, closeAt, status, votedOptionIds)
            }

            /**
             * Presence of any of these keys decides whether create builds Details at all.
             */
            private val keys = setOf(
                "data",
                "voter_count",
                "options",
                "created_by",
                "is_anonymous",
                "allow_user_suggestion",
                "allow_multiple_votes",
                "created_at",
                "updated_at",
                "close_at",
                "status",
                "voted_option_ids",
            )
        }
    }

    /**
     * Writes the same keys that newInstance and Details.create read, so newInstance(toJson())
     * rebuilds the same fields; with null details only id and title are written, which parse back
     * to null details.
     */
    internal fun toJson(): JsonObject {
        return JsonObject().also { obj ->
            obj.addProperty("id", id)
            obj.addProperty("title", title)

            details?.let {
                // Gson stores a null value as JSON null, so "data" is present whenever details
                // exist, which keeps Details.create from returning null on the way back.
                obj.add("data", it.data?.toJson())
                obj.addProperty("voter_count", it.voterCount)
                obj.add("options", JsonArray().also { array -> it.options.forEach { option -> array.add(option.toJson()) } })
                obj.addProperty("created_by", it.createdBy)
                obj.addProperty("is_anonymous", it.anonymous)
                obj.addProperty("allow_user_suggestion", it.allowUserSuggestion)
                obj.addProperty("allow_multiple_votes", it.allowMultipleVotes)
                obj.addProperty("created_at", it.createdAt)
                obj.addProperty("updated_at", it.updatedAt)
                obj.addProperty("close_at", it.closeAt)
                obj.addProperty("status", it.status.key)
                // The key is omitted when the list is null, so parsing the output gives null again
                // rather than an empty list.
                it.votedOptionIds?.let { ids ->
                    obj.add("voted_option_ids", JsonArray().also { array -> ids.forEach { id -> array.add(id) } })
                }
            }
        }
    }

    /**
     * Only the status changes; a poll without details is returned with details still null.
     */
    internal fun removedInstance(): Poll = copy(details = details?.copy(status = Status.REMOVED))

    fun serialize(): ByteArray {
        return serializer.serialize(this)
    }

    /**
     * The request runs inside call() on the queue, and newInstance also upserts the response when
     * local caching is on; the handler gets the poll or the exception.
     */
    fun update(pollParams: PollParams, updateHandler: PollUpdateHandler) {
        APITaskQueue.addTask(object : JobResultTask<Poll>() {
            override fun call(): Poll {
                return newInstance(APIClient.getInstance().updatePoll(id, pollParams).asJsonObject)
            }

            override fun onResultForUiThread(result: Poll?, e: SendBirdException?) = updateHandler.onResult(result, e)
        })
    }

    /**
     * Same flow as update, with the close request.
     */
    fun close(closeHandler: PollCloseHandler) {
        APITaskQueue.addTask(object : JobResultTask<Poll>() {
            override fun call(): Poll {
                return newInstance(APIClient.getInstance().closePoll(id).asJsonObject)
            }

            override fun onResultForUiThread(result: Poll?, e: SendBirdException?) = closeHandler.onResult(result, e)
        })
    }

    fun delete(deleteHandler: PollDeleteHandler) {
        APITaskQueue.addTask(object : JobResultTask<JsonElement>() {
            override fun call(): JsonElement {
                // The local delete runs only after deletePoll returns without throwing; the
                // response body is then discarded and the handler receives only the exception.
                return APIClient.getInstance().deletePoll(id).also { PollDataSource.delete(id) }
            }

            override fun onResultForUiThread(ignore: JsonElement?, e: SendBirdException?) = deleteHandler.onResult(e)
        })
    }

    fun addOption(optionText: String, channelUrl: String, addOptionHandler: PollAddOptionHandler) {
        // The client is fetched when addOption is called, whereas update and close fetch it inside
        // call().
        val api = APIClient.getInstance()

        APITaskQueue.addTask(object : JobResultTask<Poll>() {
            override fun call(): Poll {
                return newInstance(api.addPollOption(id, channelUrl, optionText).asJsonObject)
            }

            override fun onResultForUiThread(result: Poll?, e: SendBirdException?) = addOptionHandler.onResult(result, e)
        })
    }

    /**
     * options are passed unchanged to votePoll; the response is parsed and stored the same way as
     * in update.
     */
    fun vote(options: Iterable<Long>, channelUrl: String, voteHandler: PollVoteHandler) {
        val api = APIClient.getInstance()

        APITaskQueue.addTask(object : JobResultTask<Poll>() {
            override fun call(): Poll {
                return newInstance(api.votePoll(id, options, channelUrl).asJsonObject)
            }

            override fun onResultForUiThread(result: Poll?, e: SendBirdException?) = voteHandler.onResult(result, e)
        })
    }

    companion object {
        /**
         * Used when the JSON has no "id"; get rejects any negative id before a request is made.
         */
        const val POLL_DEFAULT_ID = -1L
        const val POLL_DEFAULT_TS = -1L

        @JvmStatic
        fun buildFromSerializedData(data: ByteArray): Poll {
            return serializer.deserialize(data)
        }

        @JvmStatic
        fun create(pollParams: PollParams, createHandler: PollCreateHandler) {
            // TextUtils.isEmpty is true for null or ""; title is checked before options, and each
            // failure is reported on the UI thread and returns without enqueueing a task.
            if (TextUtils.isEmpty(pollParams.title)) {
                SendBird.runOnUIThread(PollCompanionCreateClosure(createHandler, "title should not be empty in pollParams=$pollParams"))
                return
            }

            if (CollectionUtils.isNullOrEmpty(pollParams.options)) {
                SendBird.runOnUIThread(PollCompanionCreateClosure2(createHandler, "options should be non-empty in pollParams=$pollParams"))
                return
            }

            APITaskQueue.addTask(PollCompanionCreateClosure3(pollParams, createHandler))
        }

        @JvmStatic
        fun get(params: PollRetrievalParams, getHandler: PollGetHandler) {
            // A poll parsed without an id carries -1 and lands here.
            if (params.pollId < 0) {
                SendBird.runOnUIThread(PollCompanionGetClosure(getHandler, params))
                return
            }

            if (TextUtils.isEmpty(params.channelUrl)) {
                SendBird.runOnUIThread(PollCompanionGetClosure2(getHandler, "channelUrl should be non-empty"))
                return
            }

            APITaskQueue.addTask(PollCompanionGetClosure3(params, getHandler))
        }

        @JvmStatic
        internal fun merge(pollToApply: Poll, basePoll: Poll): Poll {
            // With different ids the incoming poll is returned whole and the base is discarded.
            return if (basePoll.id != pollToApply.id) pollToApply else {
                // Only true keeps the base; false, including equal timestamps, and null, when
                // either side lacks details, apply the incoming poll.
                when (firstIsNewer(basePoll, pollToApply)) {
                    true -> basePoll
                    else -> {
                        basePoll.copy(
                            title = pollToApply.title,
                            details = when {
                                basePoll.details == null -> pollToApply.details
                                pollToApply.details == null -> basePoll.details
                                else -> {
                                    Logger.d("pollToApply: $pollToApply\nbasePoll: $basePoll")
                                    // Options come from pollToApply, so options found only in the
                                    // base are dropped; votedOptionIds falls back to the base list
                                    // when the incoming one is null or empty.
                                    pollToApply.details.copy(
                                        options = pollToApply.details.options.map { option ->
                                            val oldOption = basePoll.details.options.find { it.id == option.id } ?: option
                                            when {
                                                // A null incoming voter list, or an empty one while
                                                // the base has a list, keeps the base voters.
                                                option.partialVoters == null -> option.copy(partialVoters = oldOption.partialVoters)
                                                option.partialVoters.isEmpty() && oldOption.partialVoters != null -> option.copy(partialVoters = oldOption.partialVoters)
                                                else -> option
                                            }
                                        },
                                        votedOptionIds = pollToApply.details.votedOptionIds.takeUnless { it.isNullOrEmpty() } ?: basePoll.details.votedOptionIds,
                                    )
                                }
                            }
                        )
                    }
                }
            }
        }

        @JvmStatic
        internal fun firstIsNewer(first: Poll?, second: Poll?): Boolean? {
            val f = first?.details ?: return null
            val s = second?.details ?: return null
            // Each side uses the larger of the poll updatedAt and its newest option updatedAt,
            // with -1 for no options; a poll at 100 with an option at 150 scores 150 and beats one
            // at 120 with an option at 130.
            return maxOf(f.updatedAt, f.options.maxByOrNull { it.updatedAt }?.updatedAt ?: -1L) > maxOf(s.updatedAt, s.options.maxByOrNull { it.updatedAt }?.updatedAt ?: -1L)
        }

        /**
         * Missing id and title get POLL_DEFAULT_ID and "DEFAULT_POLL_TITLE".
         */
        @JvmStatic
        @JvmOverloads
        internal fun newInstance(obj: JsonObject, saveToDb: Boolean = true): Poll {
            val id = obj.getOrNull<Long>("id") { it.asLong } ?: POLL_DEFAULT_ID
            val title = obj.getOrNull<String>("title") { it.asString } ?: "DEFAULT_POLL_TITLE"
            val details = Details.create(obj)
            val poll = Poll(id, title, details)
            // When stored, the value returned by upsert is returned rather than the poll just
            // built.
            return if (saveToDb && SendBird.isUsingLocalCaching()) PollDataSource.upsert(poll) else poll
        }

        private val serializer: ByteSerializer<Poll> = object : ByteSerializer<Poll>() {
            override fun toJson(instance: Poll): JsonObject {
                return instance.toJson()
            }

            override fun fromJson(jsonObject: JsonObject): Poll {
                // false keeps deserializing from writing to the local store.
                return newInstance(jsonObject, false)
            }
        }
    }
}

// Reads a primitive value through [convert]; a nested object or array is returned only when it already is a T.
// Conversion failures of primitives are silently treated as missing, other failures are logged.
private inline fun <reified T> JsonObject.getOrNull(key: String, convert: (JsonElement) -> T): T? {
    if (!has(key)) return null
    val element: JsonElement = try {
        val value = this[key]
        // A JSON null is neither object nor array, so it also yields null.
        if (value !is JsonPrimitive) {
            // If the element is not of type T the cast throws inside the try, so the failure is
            // logged and null returned.
            return if (value is JsonObject || value is JsonArray) value as T else null
        }
        value
    } catch (e: Exception) {
        Logger.e(e)
        return null
    }
    // A failed primitive conversion, such as "abc" read as a long, returns null without logging.
    return try {
        convert(element)
    } catch (e: Exception) {
        null
    }
}
