/*
 * Pages a channel's participants with a cursor. Each next call queues one request on APITaskQueue
 * with the stored token and limit, then stores the returned next token. The page is reported to
 * the handler on the UI thread.
 */
package com.sendbird.android

/**
 * Pages the users of a channel; [QueryType.PARTICIPANT] lists the participants of an open channel.
 */
@Suppress("UNUSED_PARAMETER")
public open class UserListQuery internal constructor(
    queryType: QueryType,
    channelType: BaseChannel.ChannelType,
    private val channelUrl: String,
) {
    public enum class QueryType { PARTICIPANT }

    public fun interface UserListQueryResultHandler {
        public fun onResult(users: List<User>?, e: SendBirdException?)
    }

    public var limit: Int = 20
    private var token: String = ""

    @get:JvmName("hasNext")
    public var hasNext: Boolean = true
        private set

    @Volatile
    public var isLoading: Boolean = false
        private set

    @Synchronized
    public fun next(handler: UserListQueryResultHandler) {
        // A second call while a page is loading gets ERR_QUERY_IN_PROGRESS and changes nothing.
        if (isLoading) {
            SendBird.runOnUIThread { handler.onResult(null, SendBirdException("Query in progress.", SendBirdError.ERR_QUERY_IN_PROGRESS)) }
            return
        }
        if (!hasNext) {
            // Past the last page, the handler gets an empty list rather than an error.
            SendBird.runOnUIThread { handler.onResult(emptyList(), null) }
            return
        }
        isLoading = true
        APITaskQueue.addTask(object : JobResultTask<List<User>>() {
            override fun call(): List<User> {
                val result = APIClient.getInstance().getParticipants(channelUrl, token, limit).asJsonObject
                // A missing or JSON-null next becomes empty, which sets hasNext to false and ends
                // paging.
                token = result["next"]?.takeUnless { it.isJsonNull }?.asString.orEmpty()
                hasNext = token.isNotEmpty()
                return result["participants"].asJsonArray.map { User(it) }
            }

            override fun onResultForUiThread(result: List<User>?, e: SendBirdException?) {
                // Cleared before the handler runs, so the handler may call next for the following
                // page.
                isLoading = false
                handler.onResult(result, e)
            }
        })
    }
}
