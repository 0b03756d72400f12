/*
 * Wraps a poll's text and converts it to and from a JSON object that holds that one key.
 */
package com.sendbird.android

import com.sendbird.android.shadow.com.google.gson.JsonElement
import com.sendbird.android.shadow.com.google.gson.JsonObject
import com.sendbird.android.utils.getOrNull

/**
 * Extra data of a poll: {"text"}.
 */
data class PollData(val text: String) {
    internal fun toJson(): JsonObject = JsonObject().also { it.addProperty("text", text) }

    companion object {
        @JvmStatic
        internal fun create(el: JsonElement?): PollData? {
            // Returns null for null or non-object input, and also when getOrNull finds no string
            // text.
            if (el == null || !el.isJsonObject) return null
            return el.asJsonObject.getOrNull<String>("text")?.let { PollData(it) }
        }
    }
}
