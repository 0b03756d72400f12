/*
 * Runnable that passes an invalid-params error with the given message to a poll get handler, with
 * a null poll.
 */
package com.sendbird.android

import com.sendbird.android.handlers.PollGetHandler

internal class PollCompanionGetClosure2(
    private val getHandler: PollGetHandler,
    private val msg: String
) : Runnable {
    override fun run() {
        getHandler.onResult(null, Exceptions.invalidParams(msg))
    }
}
