/*
 * Callback returning the poll after adding an option, or an error.
 */
package com.sendbird.android.handlers

import com.sendbird.android.Poll
import com.sendbird.android.SendBirdException

fun interface PollAddOptionHandler {
    fun onResult(poll: Poll?, e: SendBirdException?)
}
