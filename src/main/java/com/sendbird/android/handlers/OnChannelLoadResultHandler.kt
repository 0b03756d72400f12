/*
 * Single-method callback delivering loaded group channels or a SendBirdException; both parameters
 * may be null.
 */
package com.sendbird.android.handlers

import com.sendbird.android.GroupChannel
import com.sendbird.android.SendBirdException

internal fun interface OnChannelLoadResultHandler {
    fun onResult(channelList: List<GroupChannel>?, e: SendBirdException?)
}
