package com.sendbird.android

import com.sendbird.android.log.Logger
import com.sendbird.android.shadow.com.google.gson.Gson
import com.sendbird.android.shadow.com.google.gson.JsonObject
import com.sendbird.android.shadow.com.google.gson.JsonParser

internal var requestIdSeed = System.currentTimeMillis()

internal val gson: Gson = Gson()
internal val jsonParser: JsonParser = JsonParser()

/**
 * A WebSocket frame: a 4-letter type followed by a JSON object, e.g. `MACK{"channel_url":"..","msg_id":1}`.
 */
internal class Command(val type: String, val body: JsonObject) {

    fun encode(): String = type + gson.toJson(body)

    override fun toString(): String = "Command(type=$type, body=$body)"

    interface SendCommandHandler {
        fun onResult(command: Command?, success: Boolean, exception: SendBirdException?)
    }

    companion object {
        /**
         * Null when the frame is not a 4-letter type followed by a JSON object.
         */
        fun parse(frame: String): Command? = try {
            Command(frame.substring(0, 4), jsonParser.parse(frame.substring(4)).asJsonObject)
        } catch (e: Exception) {
            Logger.w("malformed frame: $frame")
            null
        }

        /**
         * Acknowledges a received message.
         */
        fun sendMACK(channelUrl: String, messageId: Long) {
            val body = JsonObject().apply {
                addProperty("channel_url", channelUrl)
                addProperty("msg_id", messageId)
            }
            SocketManager.getInstance().sendCommand(Command("MACK", body), CommandCompanionSendMACKClosure)
        }
    }
}
