/*
 * Logs the result of a MACK send: the exception's message, or OK when no exception is given.
 */
package com.sendbird.android

import com.sendbird.android.log.Logger

internal object CommandCompanionSendMACKClosure : Command.SendCommandHandler {
    override fun onResult(command: Command?, success: Boolean, exception: SendBirdException?) {
        Logger.d("sendCommand(MACK) => ${exception?.message ?: "OK"}")
    }
}
