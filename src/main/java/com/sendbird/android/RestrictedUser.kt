/*
 * Wraps a user parsed from JSON together with its restriction details, and carries those details
 * into both its JSON form and its byte serialization. The restriction info is built once at
 * construction from the same JSON object and the given type. toJson and the serializer both go
 * through toJsonWithRestriction, and deserializing reads the type back from the restriction_type
 * field.
 */
package com.sendbird.android

import com.sendbird.android.shadow.com.google.gson.JsonElement
import com.sendbird.android.shadow.com.google.gson.JsonObject
import com.sendbird.android.utils.getOrNull

internal class RestrictedUser internal constructor(el: JsonElement, restrictionType: RestrictionType) : User(el) {
    val restrictionInfo: RestrictionInfo = RestrictionInfo.newInstance(el.asJsonObject, restrictionType)

    internal fun toJsonWithRestriction(): JsonObject {
        // Calls super.toJson() rather than toJson(), because this class's toJson delegates here
        // and would otherwise recurse without end.
        val json = super.toJson().asJsonObject
        restrictionInfo.applyJson(json)
        return json
    }

    /**
     * Overrides [User.toJson]
     */
    override fun toJson(): JsonObject {
        return toJsonWithRestriction()
    }

    /**
     * Overrides [User.serialize]
     */
    override fun serialize(): ByteArray {
        return Companion.serializer.serialize(this)
    }

    /**
     * Overrides [User.toString]
     */
    override fun toString(): String {
        return "RestrictedUser(restrictionInfo=${this.restrictionInfo}) ${super.toString()}"
    }

    companion object {
        fun newInstance(obj: JsonObject, restrictionType: RestrictionType): RestrictedUser {
            return RestrictedUser(obj, restrictionType)
        }

        @JvmStatic
        fun buildFromSerializedData(data: ByteArray): RestrictedUser? {
            return Companion.serializer.deserialize(data)
        }

        private val serializer: ByteSerializer<RestrictedUser> = object : ByteSerializer<RestrictedUser>() {
            override fun toJson(instance: RestrictedUser): JsonObject {
                return instance.toJsonWithRestriction()
            }

            override fun fromJson(jsonObject: JsonObject): RestrictedUser {
                // A missing or unrecognised restriction_type falls back to MUTED: "banned" gives
                // BANNED, while an absent field or "kicked" gives MUTED.
                return newInstance(jsonObject, jsonObject.getOrNull<String>("restriction_type")?.let { RestrictionType.from(it) } ?: RestrictionType.MUTED)
            }
        }
    }
}
