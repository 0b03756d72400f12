/*
 * Callback receiving the created poll or a SendBirdException; either may be null.
 */
package com.sendbird.android.handlers

import com.sendbird.android.Poll
import com.sendbird.android.SendBirdException

fun interface PollCreateHandler {
    fun onResult(poll: Poll?, e: SendBirdException?)
}
