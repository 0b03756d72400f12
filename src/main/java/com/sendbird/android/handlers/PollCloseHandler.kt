/*
 * Callback that receives the closed poll or an exception, both nullable.
 */
package com.sendbird.android.handlers

import com.sendbird.android.Poll
import com.sendbird.android.SendBirdException

fun interface PollCloseHandler {
    fun onResult(poll: Poll?, e: SendBirdException?)
}
