/*
 * Job that asks the API client to create a poll from the given params and builds a Poll from the
 * returned JSON object; the poll, or the error, then goes to the create handler.
 */
package com.sendbird.android

import com.sendbird.android.handlers.PollCreateHandler

internal class PollCompanionCreateClosure3(
    private val pollParams: PollParams,
    private val createHandler: PollCreateHandler
) : JobResultTask<Poll>() {
    @Throws(SendBirdException::class)
    override fun call(): Poll {
        return Poll.newInstance(
            APIClient.getInstance().createPoll(pollParams).asJsonObject
        )
    }

    override fun onResultForUiThread(result: Poll?, e: SendBirdException?) {
        createHandler.onResult(result, e)
    }
}
