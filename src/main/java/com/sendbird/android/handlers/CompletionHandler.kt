package com.sendbird.android.handlers

import com.sendbird.android.SendBirdException

/**
 * Reports the end of a job; the error is null on success.
 */
fun interface CompletionHandler {
    fun onResult(e: SendBirdException?)
}
