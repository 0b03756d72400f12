/*
 * Callback returning the Poll after voting, or a SendBirdException, both nullable.
 */
package com.sendbird.android.handlers

import com.sendbird.android.Poll
import com.sendbird.android.SendBirdException

fun interface PollVoteHandler {
    fun onResult(poll: Poll?, e: SendBirdException?)
}
