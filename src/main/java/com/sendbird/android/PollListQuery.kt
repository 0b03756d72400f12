package com.sendbird.android

import android.text.TextUtils
import com.sendbird.android.handlers.PollListQueryResultHandler
import com.sendbird.android.shadow.com.google.gson.JsonArray
import com.sendbird.android.utils.getOrThrow
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Poll list query which is used to get a list of poll based on given channel url.
 *
 * @property channelUrl Unique identifier of the [GroupChannel].
 * @property limit Limit for the size of a page of the result.
 */
public data class PollListQuery @JvmOverloads internal constructor(
    val channelUrl: String,
    var limit: Int = DEFAULT_LIMIT
) {

    private var token: String = ""
    private val _isLoading = AtomicBoolean()
    private var hasNext = true

    /** Returns whether there is the following page or not. */
    fun hasNext(): Boolean = hasNext

    /** Returns whether the query is in progress. */
    fun isLoading(): Boolean = _isLoading.get()

    /**
     * Request next page of a list of [Poll].
     * Invalid parameters are reported through the handler.
     *
     * @param pollListQueryResultHandler [PollListQueryResultHandler] which delivers the list of [Poll] and [SendBirdException].
     */
    public fun next(pollListQueryResultHandler: PollListQueryResultHandler) {
        if (channelUrl.isEmpty()) {
            SendBird.runOnUIThread {
                pollListQueryResultHandler.onResult(
                    null,
                    Exceptions.invalidParams("channelUrl should be non-empty")
                )
            }
            return
        }

        if (limit < 1 || limit > 20) {
            val message = "Limit should be between 1 and 20. Value given: limit=$limit"
            SendBird.runOnUIThread {
                pollListQueryResultHandler.onResult(null, Exceptions.invalidParams(message))
            }
            return
        }

        if (_isLoading.getAndSet(true)) {
            SendBird.runOnUIThread {
                pollListQueryResultHandler.onResult(null, Exceptions.queryInProgress())
            }
            return
        }

        if (!hasNext) {
            _isLoading.set(false)
            SendBird.runOnUIThread { pollListQueryResultHandler.onResult(null, null) }
            return
        }

        APITaskQueue.addTask(
            object : JobResultTask<List<Poll>>() {
                override fun call(): List<Poll> {
                    // Build result.
                    val response = APIClient.getInstance().listPolls(channelUrl, token, limit)
                    val obj = response.asJsonObject
                    val jsonArray = obj.getOrThrow<JsonArray>("polls")
                    val pollList = jsonArray.map { Poll.newInstance(it.asJsonObject) }

                    // Update pagination info.
                    token = obj.getOrThrow<String>("next")
                    hasNext = !TextUtils.isEmpty(token)
                    return pollList
                }

                override fun onResultForUiThread(result: List<Poll>?, e: SendBirdException?) {
                    _isLoading.set(false)
                    pollListQueryResultHandler.onResult(result, e)
                }
            }
        )
    }

    public companion object {
        /** @suppress */
        private const val DEFAULT_LIMIT = 20

        /**
         * Creates [PollListQuery] instance.
         * Use the instance to request next page of a list of [Poll].
         *
         * @param channelUrl Unique identifier of the [GroupChannel].
         * @return [PollListQuery] instance.
         */
        @JvmStatic
        public fun create(channelUrl: String): PollListQuery = PollListQuery(channelUrl)
    }
}
