/*
 * Passes the voter list handler an invalid-parameters error made from msg, leaving both results
 * null.
 */
package com.sendbird.android

import com.sendbird.android.handlers.PollVoterListQueryResultHandler

internal class PollVoterListQueryNextRunnable2 internal constructor(private val handler: PollVoterListQueryResultHandler, private val msg: String) : Runnable {
    override fun run() {
        handler.onResult(null, null, Exceptions.invalidParams(msg))
    }
}
