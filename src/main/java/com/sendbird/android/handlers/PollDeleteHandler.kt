/*
 * Callback for poll deletion carrying only a nullable exception, no result.
 */
package com.sendbird.android.handlers

import com.sendbird.android.SendBirdException

fun interface PollDeleteHandler {
    fun onResult(e: SendBirdException?)
}
