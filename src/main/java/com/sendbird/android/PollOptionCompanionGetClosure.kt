/*
 * Fetches one poll option by poll id, option id and channel URL as a background job: call() builds
 * a PollOption from the API's JSON, and onResultForUiThread passes the outcome to the handler.
 */
package com.sendbird.android

import com.sendbird.android.handlers.PollOptionGetHandler

class PollOptionCompanionGetClosure internal constructor(
    private val pollId: Long,
    private val id: Long,
    private val channelUrl: String,
    private val getHandler: PollOptionGetHandler
) : JobResultTask<PollOption>() {

    @Throws(SendBirdException::class)
    override fun call(): PollOption {
        return PollOption.create(
            APIClient.getInstance().getPollOption(pollId, id, channelUrl).asJsonObject
        )
    }

    override fun onResultForUiThread(result: PollOption?, e: SendBirdException?) {
        // A missing result with no error is reported to the handler as a malformed-data error
        // instead of a null success.
        if (result == null && e == null) {
            getHandler.onResult(null, Exceptions.malformedData("malformed server data"))
            return
        }
        getHandler.onResult(result, e)
    }
}
