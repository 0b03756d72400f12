/*
 * Gives the voter list handler an empty success: 0L, an empty list and no error.
 */
package com.sendbird.android

import com.sendbird.android.handlers.PollVoterListQueryResultHandler

internal class PollVoterListQueryNextRunnable4 internal constructor(private val handler: PollVoterListQueryResultHandler) : Runnable {
    override fun run() {
        handler.onResult(0L, emptyList(), null)
    }
}
