/*
 * Callback delivering a single PollOption or a SendBirdException, both nullable.
 */
package com.sendbird.android.handlers

import com.sendbird.android.PollOption
import com.sendbird.android.SendBirdException

fun interface PollOptionGetHandler {
    fun onResult(pollOption: PollOption?, e: SendBirdException?)
}
