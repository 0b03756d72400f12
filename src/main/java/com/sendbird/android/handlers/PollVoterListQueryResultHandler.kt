/*
 * Callback delivering a nullable vote count and voter list, or an exception.
 */
package com.sendbird.android.handlers

import com.sendbird.android.SendBirdException
import com.sendbird.android.User

fun interface PollVoterListQueryResultHandler {
    fun onResult(voteCount: Long?, voters: List<User>?, e: SendBirdException?)
}
