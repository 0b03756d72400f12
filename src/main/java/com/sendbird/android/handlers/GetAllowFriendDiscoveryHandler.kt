/*
 * Callback receiving a nullable friend-discovery allowed flag, or an exception.
 */
package com.sendbird.android.handlers

import com.sendbird.android.SendBirdException

internal fun interface GetAllowFriendDiscoveryHandler {
    fun onComplete(allowed: Boolean?, e: SendBirdException?)
}
