/*
 * Callback for removing all failed messages, carrying only a nullable exception.
 */
package com.sendbird.android.handlers

import com.sendbird.android.SendBirdException

internal fun interface RemoveAllFailedMessagesHandler {
    fun onResult(e: SendBirdException?)
}
