/*
 * Pages through the voters of one poll option in a channel and passes each page, with the option's
 * vote count, to a handler on the UI thread. next() checks its inputs, then uses an atomic flag so
 * only one request runs at a time. It queues a background task that fetches a page with the stored
 * cursor, parses the reply and saves the next cursor. getAsOrNull reads typed fields from that
 * reply and returns null instead of throwing.
 */
package com.sendbird.android

import android.text.TextUtils
import com.sendbird.android.handlers.PollVoterListQueryResultHandler
import com.sendbird.android.log.Logger
import com.sendbird.android.shadow.com.google.gson.JsonArray
import com.sendbird.android.shadow.com.google.gson.JsonNull
import com.sendbird.android.shadow.com.google.gson.JsonObject
import com.sendbird.android.shadow.com.google.gson.JsonPrimitive
import com.sendbird.android.utils.messageBuilder
import java.math.BigDecimal
import java.math.BigInteger
import java.util.concurrent.atomic.AtomicBoolean

data class PollVoterListQuery @JvmOverloads constructor(
    val pollId: Long,
    val pollOptionId: Long,
    val channelUrl: String,
    var limit: Int = 100
) {
    /**
     * Cursor sent with each request; it is empty on the first call and then replaced by the
     * reply's "next" value.
     */
    private var token = ""
    private val _isLoading = AtomicBoolean()
    private var hasNext = true

    fun hasNext() = hasNext
    fun isLoading() = _isLoading.get()

    fun next(handler: PollVoterListQueryResultHandler) {
        if (TextUtils.isEmpty(channelUrl)) {
            SendBird.runOnUIThread {
                handler.onResult(
                    null,
                    null,
                    SendBirdException("channelUrl should be non-empty", SendBirdError.ERR_INVALID_PARAMETER)
                )
            }
            return
        }
        // The bounds are inclusive: 1 and 100 pass, while a limit of 0 or 101 makes the handler
        // get ERR_INVALID_PARAMETER.
        if (limit !in 1..100) {
            val message = "Limit should be between 1 and 100. Value given: limit=$limit"
            SendBird.runOnUIThread {
                handler.onResult(null, null, SendBirdException(message, SendBirdError.ERR_INVALID_PARAMETER))
            }
            return
        }
        // Atomically claims the loading flag. If an earlier call still holds it, this call reports
        // ERR_QUERY_IN_PROGRESS and leaves the flag set.
        if (_isLoading.getAndSet(true)) {
            SendBird.runOnUIThread {
                handler.onResult(
                    null,
                    null,
                    SendBirdException("Query in progress.", SendBirdError.ERR_QUERY_IN_PROGRESS)
                )
            }
            return
        }
        // The flag was claimed just above, so it must be released here or every later call would
        // report a query in progress.
        if (!hasNext) {
            _isLoading.set(false)
            SendBird.runOnUIThread {
                handler.onResult(null, emptyList(), null)
            }
            return
        }

        APITaskQueue.addTask(object : JobResultTask<Pair<Long, List<User>>>() {
            @Throws(SendBirdException::class)
            override fun call(): Pair<Long, List<User>> {
                val result = APIClient.getInstance()
                    .getPollOptionVoters(pollId, pollOptionId, channelUrl, token, limit)
                result.asJsonObject.let {
                    // A missing or non-numeric vote_count fails the whole page as malformed data
                    // rather than defaulting to zero.
                    val voteCount = it.getAsOrNull<Long>("vote_count")
                        ?: throw Exceptions.malformedData(
                            messageBuilder(Long::class.javaObjectType.simpleName, "vote_count", it)
                        )
                    val voters = it.getAsOrNull<JsonArray>("voters")?.map { element -> User(element) }
                        ?: throw Exceptions.malformedData(
                            messageBuilder(JsonArray::class.java.simpleName, "voters", it)
                        )
                    // A missing or empty "next" leaves the token empty, which sets hasNext to
                    // false and ends paging.
                    token = it.getAsOrNull<String>("next") ?: ""
                    hasNext = !TextUtils.isEmpty(token)
                    return Pair(voteCount, voters)
                }
            }

            override fun onResultForUiThread(resp: Pair<Long, List<User>>?, e: SendBirdException?) {
                // The flag is cleared before the handler runs, on both success and failure, so the
                // handler can call next() again.
                _isLoading.set(false)
                handler.onResult(resp?.first, resp?.second, e)
            }
        })
    }

    companion object {
        @JvmStatic
        fun create(pollId: Long, pollOptionId: Long, channelUrl: String): PollVoterListQuery {
            return PollVoterListQuery(pollId, pollOptionId, channelUrl)
        }
    }
}

/**
 * Reads [key] as [T]; returns null when the key is missing, is JSON null,
 * or cannot be converted to the requested type.
 */
private inline fun <reified T> JsonObject.getAsOrNull(key: String): T? {
    // Objects and arrays are cast straight to T, and a mismatched cast is caught, logged and gives
    // null. JSON null reaches the else branch and also gives null.
    if (!has(key)) return null
    val element = try {
        when (val value = get(key)) {
            is JsonPrimitive -> value
            is JsonObject, is JsonArray -> return value as T
            else -> return null
        }
    } catch (e: Exception) {
        Logger.e(e)
        return null
    }
    return try {
        // A conversion that fails, such as asLong on non-numeric text, throws and is caught below,
        // giving null. A type not listed here gives null as well.
        when (T::class) {
            Byte::class -> element.asByte as T
            Short::class -> element.asShort as T
            Int::class -> element.asInt as T
            Long::class -> element.asLong as T
            Float::class -> element.asFloat as T
            Double::class -> element.asDouble as T
            BigDecimal::class -> element.asBigDecimal as T
            BigInteger::class -> element.asBigInteger as T
            Char::class -> element.asCharacter as T
            String::class -> element.asString as T
            Boolean::class -> element.asBoolean as T
            JsonObject::class -> element.asJsonObject as T
            JsonPrimitive::class -> element.asJsonPrimitive as T
            JsonArray::class -> element.asJsonArray as T
            JsonNull::class -> element.asJsonNull as T
            else -> null
        }
    } catch (e: Exception) {
        null
    }
}
