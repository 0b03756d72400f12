/*
 * Job that fetches a poll through the API client using the retrieval params and turns the returned
 * JSON object into a Poll, handing the poll or the error to the get handler.
 */
package com.sendbird.android

import com.sendbird.android.handlers.PollGetHandler

internal class PollCompanionGetClosure3(
    private val params: PollRetrievalParams,
    private val getHandler: PollGetHandler
) : JobResultTask<Poll>() {
    @Throws(SendBirdException::class)
    override fun call(): Poll {
        return Poll.newInstance(
            APIClient.getInstance().getPoll(params).asJsonObject
        )
    }

    override fun onResultForUiThread(result: Poll?, e: SendBirdException?) {
        getHandler.onResult(result, e)
    }
}
