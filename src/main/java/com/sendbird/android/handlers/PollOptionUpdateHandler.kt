/*
 * Callback returning the whole Poll, not just the option, or an error.
 */
package com.sendbird.android.handlers

import com.sendbird.android.Poll
import com.sendbird.android.SendBirdException

fun interface PollOptionUpdateHandler {
    fun onResult(poll: Poll?, e: SendBirdException?)
}
