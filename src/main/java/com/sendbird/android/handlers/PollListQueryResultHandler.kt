/*
 * Callback receiving a list of polls from a query, or an exception.
 */
package com.sendbird.android.handlers

import com.sendbird.android.Poll
import com.sendbird.android.SendBirdException

fun interface PollListQueryResultHandler {
    fun onResult(polls: List<Poll>?, e: SendBirdException?)
}
