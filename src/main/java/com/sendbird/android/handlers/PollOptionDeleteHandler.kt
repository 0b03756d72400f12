/*
 * Callback for deleting a poll option, reporting only a nullable exception.
 */
package com.sendbird.android.handlers

import com.sendbird.android.SendBirdException

fun interface PollOptionDeleteHandler {
    fun onResult(e: SendBirdException?)
}
