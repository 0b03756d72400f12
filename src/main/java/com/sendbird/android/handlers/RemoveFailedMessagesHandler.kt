/*
 * Callback receiving a list of request ID strings, or a SendBirdException.
 */
package com.sendbird.android.handlers

import com.sendbird.android.SendBirdException

internal fun interface RemoveFailedMessagesHandler {
    fun onResult(requestIds: List<String>?, e: SendBirdException?)
}
