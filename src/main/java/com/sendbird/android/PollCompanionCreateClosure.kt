/*
 * Runnable that reports an invalid-params error with the given message to a poll create handler,
 * passing no poll.
 */
package com.sendbird.android

import com.sendbird.android.handlers.PollCreateHandler

internal class PollCompanionCreateClosure(val createHandler: PollCreateHandler, val msg: String) : Runnable {
    override fun run() {
        createHandler.onResult(null, Exceptions.invalidParams(msg))
    }
}
