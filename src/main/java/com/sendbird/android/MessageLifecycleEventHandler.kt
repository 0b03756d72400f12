/*
 * Callback for a message that was sent or updated in a channel.
 */
package com.sendbird.android

interface MessageLifecycleEventHandler {
    fun onSent(channel: BaseChannel, message: BaseMessage)
    fun onUpdated(channel: BaseChannel, message: BaseMessage)
}
