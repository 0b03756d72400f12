/*
 * Tells the voter list handler that a query is already in progress, with both results null.
 */
package com.sendbird.android

import com.sendbird.android.handlers.PollVoterListQueryResultHandler

internal class PollVoterListQueryNextRunnable3 internal constructor(private val handler: PollVoterListQueryResultHandler) : Runnable {
    override fun run() {
        handler.onResult(null, null, Exceptions.queryInProgress())
    }
}
