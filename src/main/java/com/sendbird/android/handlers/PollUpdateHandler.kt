/*
 * Callback receiving the updated poll or an exception; both parameters nullable.
 */
package com.sendbird.android.handlers

import com.sendbird.android.Poll
import com.sendbird.android.SendBirdException

fun interface PollUpdateHandler {
    fun onResult(poll: Poll?, e: SendBirdException?)
}
