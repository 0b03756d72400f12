/*
 * Runnable that reports an invalid-params error naming the requested pollId to a poll get handler,
 * passing a null poll.
 */
package com.sendbird.android

import com.sendbird.android.handlers.PollGetHandler

internal class PollCompanionGetClosure(
    private val getHandler: PollGetHandler,
    private val params: PollRetrievalParams
) :
    Runnable {
    override fun run() {
        getHandler.onResult(null, Exceptions.invalidParams("Invalid pollId=${params.pollId}"))
    }
}
