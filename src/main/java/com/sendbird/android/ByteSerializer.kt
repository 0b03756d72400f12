/*
 * Converts instances to and from bytes: serialize writes the JSON built by toJson as UTF-8 text,
 * and deserialize parses it back into an object for fromJson.
 */
package com.sendbird.android

import com.sendbird.android.shadow.com.google.gson.JsonObject
import com.sendbird.android.shadow.com.google.gson.JsonParser

/**
 * Stores an instance as the UTF-8 bytes of its JSON.
 */
internal abstract class ByteSerializer<T> {
    fun serialize(instance: T): ByteArray = toJson(instance).toString().toByteArray()

    fun deserialize(data: ByteArray): T = fromJson(JsonParser.parseString(String(data)).asJsonObject)

    abstract fun toJson(instance: T): JsonObject

    abstract fun fromJson(jsonObject: JsonObject): T
}
