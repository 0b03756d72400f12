/*
 * Callback delivering a fetched poll or an exception, both declared nullable.
 */
package com.sendbird.android.handlers

import com.sendbird.android.Poll
import com.sendbird.android.SendBirdException

fun interface PollGetHandler {
    fun onResult(poll: Poll?, e: SendBirdException?)
}
