/*
 * Reads typed values out of Gson JSON trees and builds JSON trees from plain Kotlin values. On the
 * read side, every typed read funnels through the same `when` on the reified `T::class`, which
 * calls Gson's matching `asX` accessor and turns any thrown exception into null. The object
 * getters first check the key and the runtime element kind, then either convert, return a default
 * or throw `malformedData`. On the write side, `addIfNonNull`, `toJsonArray` and `toJsonObject`
 * call each other recursively, so nested collections and maps become nested arrays and objects.
 */
package com.sendbird.android.utils

import com.sendbird.android.Exceptions
import com.sendbird.android.log.Logger
import com.sendbird.android.shadow.com.google.gson.JsonArray
import com.sendbird.android.shadow.com.google.gson.JsonElement
import com.sendbird.android.shadow.com.google.gson.JsonNull
import com.sendbird.android.shadow.com.google.gson.JsonObject
import com.sendbird.android.shadow.com.google.gson.JsonPrimitive
import java.math.BigDecimal
import java.math.BigInteger

/**
 * Builds the default `getOrThrow` message, for example "Expected Int value with key=count in
 * {...}." with the whole object printed at the end.
 */
@PublishedApi
internal fun messageBuilder(type: String, key: String, jsonObject: JsonObject): String {
    return "Expected $type value with key=$key in $jsonObject."
}

/**
 * Converts [this] element to a value of type [T].
 *
 * This method will try to convert [this] to type [T] and will return null if the conversion fails.
 *
 * Example:
 *
 * ```
 * // Integer from Int Json
 * val value: Int? = JsonPrimitive(2).toTypedValue<Int>()              // 2
 *
 * // Integer from String Json
 * val value: Int? = JsonPrimitive("Hello").toTypedValue<Int>()        // null
 *
 * // String from Int Json
 * val value: String? = JsonPrimitive(2).toTypedValue<String>()        // "2"
 *
 * // Json Primitive from Json Primitive
 * val value: JsonPrimitive? = JsonPrimitive(2).toTypedValue<JsonPrimitive>()     // JsonPrimitive(2)
 * ```
 */
@PublishedApi
internal inline fun <reified T : Any> JsonElement.toTypedValue(): T? {
    // Only the fifteen listed target types are supported; any other `T` falls to `else` and yields
    // null without throwing.
    return try {
        // Because `T` is reified, `T::class` is the real requested class at each call site, so the
        // branch picks the Gson accessor, and the final `as T?` is a checked cast of the boxed
        // result.
        when (T::class) {
            Byte::class -> this.asByte
            Short::class -> this.asShort
            Int::class -> this.asInt
            Long::class -> this.asLong
            Float::class -> this.asFloat
            Double::class -> this.asDouble
            BigDecimal::class -> this.asBigDecimal
            BigInteger::class -> this.asBigInteger
            Char::class -> this.asCharacter
            String::class -> this.asString
            Boolean::class -> this.asBoolean
            JsonObject::class -> this.asJsonObject
            JsonPrimitive::class -> this.asJsonPrimitive
            JsonArray::class -> this.asJsonArray
            JsonNull::class -> this.asJsonNull
            else -> null
        } as T?
    } catch (_: Exception) {
        // Conversion failures such as `JsonPrimitive("Hello").asInt` (`NumberFormatException`) or
        // `asJsonObject` on a primitive (`IllegalStateException`) all end here as null, without
        // logging.
        null
    }
}

/**
 * Same as [toTypedValue] but throws an exception if the value is null.
 */
@PublishedApi
internal inline fun <reified T : Any> JsonElement.coerceToTypedValue(): T {
    // Same conversion as `toTypedValue`, so an unsupported `T` and a failed conversion are both
    // treated as a null value.
    val value = try {
        when (T::class) {
            Byte::class -> this.asByte
            Short::class -> this.asShort
            Int::class -> this.asInt
            Long::class -> this.asLong
            Float::class -> this.asFloat
            Double::class -> this.asDouble
            BigDecimal::class -> this.asBigDecimal
            BigInteger::class -> this.asBigInteger
            Char::class -> this.asCharacter
            String::class -> this.asString
            Boolean::class -> this.asBoolean
            JsonObject::class -> this.asJsonObject
            JsonPrimitive::class -> this.asJsonPrimitive
            JsonArray::class -> this.asJsonArray
            JsonNull::class -> this.asJsonNull
            else -> null
        } as T?
    } catch (_: Exception) {
        null
    }
    // Null from any cause becomes `malformedData`, and the message names the requested class and
    // the element that could not be converted.
    return value ?: throw Exceptions.malformedData("expected type ${T::class}, found $this")
}

/**
 * Gets the value of the [key] in given [this], If the key is not found, null is returned.
 *
 * Tries to convert [JsonElement] to type [T], If not convertible then return null.
 */
@PublishedApi
internal inline fun <reified T : Any> JsonObject.getOrNull(key: String): T? {
    // A missing key returns null before any conversion, so absence and a failed conversion look
    // the same to the caller.
    if (!this.has(key)) return null
    return try {
        // The branch is chosen by the stored element's runtime kind, not by `T`, and a stored
        // `JsonNull` falls to `else` and gives null.
        when (this.get(key)) {
            is JsonPrimitive -> {
                // For a primitive such as `"2"`, reading with `T = Int` parses it to 2, while `T =
                // Boolean` on `"yes"` gives false rather than failing.
                try {
                    when (T::class) {
                        Byte::class -> get(key).asByte
                        Short::class -> get(key).asShort
                        Int::class -> get(key).asInt
                        Long::class -> get(key).asLong
                        Float::class -> get(key).asFloat
                        Double::class -> get(key).asDouble
                        BigDecimal::class -> get(key).asBigDecimal
                        BigInteger::class -> get(key).asBigInteger
                        Char::class -> get(key).asCharacter
                        String::class -> get(key).asString
                        Boolean::class -> get(key).asBoolean
                        JsonObject::class -> get(key).asJsonObject
                        JsonPrimitive::class -> get(key).asJsonPrimitive
                        JsonArray::class -> get(key).asJsonArray
                        JsonNull::class -> get(key).asJsonNull
                        else -> null
                    } as T?
                } catch (e: Exception) {
                    // Primitive conversion failures are swallowed here without logging; only the
                    // outer catch logs.
                    null
                }
            }
            is JsonObject -> get(key) as T?
            is JsonArray -> get(key) as T?
            else -> null
        }
    } catch (e: Exception) {
        // Reached mainly when a stored object or array is cast to a mismatched `T`, for example
        // `getOrNull<String>` on `{"a":{}}`, where the checked cast throws `ClassCastException`;
        // that error is logged and the result is null.
        Logger.e(e)
        null
    }
}

/**
 * Gets the value of the [key] in given [this].
 *
 * Throws an exception if the key is not found or the value can't be converted to type [T].
 */
@PublishedApi
internal inline fun <reified T : Any> JsonObject.getOrThrow(
    key: String,
    lazyMessage: () -> String = { messageBuilder(T::class.java.simpleName, key, this) }
): T {
    // `lazyMessage` is evaluated only on failure, so the default message, which prints the whole
    // object, costs nothing on the success path.
    if (!this.has(key)) throw Exceptions.malformedData(message = lazyMessage())
    return try {
        // Uses the same lookup as `getOrNull`, so a stored `JsonNull`, a wrong container type or a
        // failed primitive conversion all reach the `?: throw` below.
        when (this.get(key)) {
            is JsonPrimitive -> {
                try {
                    when (T::class) {
                        Byte::class -> get(key).asByte
                        Short::class -> get(key).asShort
                        Int::class -> get(key).asInt
                        Long::class -> get(key).asLong
                        Float::class -> get(key).asFloat
                        Double::class -> get(key).asDouble
                        BigDecimal::class -> get(key).asBigDecimal
                        BigInteger::class -> get(key).asBigInteger
                        Char::class -> get(key).asCharacter
                        String::class -> get(key).asString
                        Boolean::class -> get(key).asBoolean
                        JsonObject::class -> get(key).asJsonObject
                        JsonPrimitive::class -> get(key).asJsonPrimitive
                        JsonArray::class -> get(key).asJsonArray
                        JsonNull::class -> get(key).asJsonNull
                        else -> null
                    } as T?
                } catch (e: Exception) {
                    null
                }
            }
            is JsonObject -> get(key) as T?
            is JsonArray -> get(key) as T?
            else -> null
        }
    } catch (e: Exception) {
        // The cast failure is logged here and then also turned into the exception below, so one
        // bad value both logs and throws.
        Logger.e(e)
        null
    } ?: throw Exceptions.malformedData(message = lazyMessage())
}

/**
 * Reads an array under `key` and converts each element to `T`. It returns null when the key is
 * missing or the value is not an array, and drops elements that fail conversion.
 */
@PublishedApi
internal inline fun <reified T : Any> JsonObject.getAsListOrNull(key: String): List<T>? {
    return this.run {
        if (!this.has(key)) return@run null
        try {
            when (this.get(key)) {
                is JsonPrimitive -> {
                    try {
                        // The subject is the constant `JsonArray::class`, so this always takes the
                        // `asJsonArray` branch; on a primitive that throws and the inner catch
                        // returns null, so primitive values never produce a list.
                        when (JsonArray::class) {
                            Byte::class -> get(key).asByte
                            Short::class -> get(key).asShort
                            Int::class -> get(key).asInt
                            Long::class -> get(key).asLong
                            Float::class -> get(key).asFloat
                            Double::class -> get(key).asDouble
                            BigDecimal::class -> get(key).asBigDecimal
                            BigInteger::class -> get(key).asBigInteger
                            Char::class -> get(key).asCharacter
                            String::class -> get(key).asString
                            Boolean::class -> get(key).asBoolean
                            JsonObject::class -> get(key).asJsonObject
                            JsonPrimitive::class -> get(key).asJsonPrimitive
                            JsonArray::class -> get(key).asJsonArray
                            JsonNull::class -> get(key).asJsonNull
                            else -> null
                        } as JsonArray?
                    } catch (e: Exception) {
                        null
                    }
                }

                is JsonObject -> get(key) as JsonArray?
                is JsonArray -> get(key) as JsonArray?
                else -> null
            }
        } catch (e: Exception) {
            // A stored `JsonObject` fails the `as JsonArray?` cast and lands here, logged, giving
            // null instead of a list.
            Logger.e(e)
            null
        }
    }?.map { jsonElement ->
        try {
            // Each array element is converted independently with the same type dispatch, so one
            // bad element does not discard the rest.
            when (T::class) {
                Byte::class -> jsonElement.asByte
                Short::class -> jsonElement.asShort
                Int::class -> jsonElement.asInt
                Long::class -> jsonElement.asLong
                Float::class -> jsonElement.asFloat
                Double::class -> jsonElement.asDouble
                BigDecimal::class -> jsonElement.asBigDecimal
                BigInteger::class -> jsonElement.asBigInteger
                Char::class -> jsonElement.asCharacter
                String::class -> jsonElement.asString
                Boolean::class -> jsonElement.asBoolean
                JsonObject::class -> jsonElement.asJsonObject
                JsonPrimitive::class -> jsonElement.asJsonPrimitive
                JsonArray::class -> jsonElement.asJsonArray
                JsonNull::class -> jsonElement.asJsonNull
                else -> null
            } as T?
        } catch (_: Exception) {
            // Failed elements become null here and are removed by `filterNotNull`; for example
            // `["1","a",3]` read as `Int` yields `[1, 3]`, and an array of all-bad elements yields
            // an empty list, not null.
            null
        }
    }?.filterNotNull()
}

/**
 * Same array lookup and per-element conversion as `getAsListOrNull`, but falls back to `default`
 * instead of returning null.
 */
@PublishedApi
internal inline fun <reified T : Any> JsonObject.getAsList(key: String, default: List<T>): List<T> {
    val jsonArray = this.run {
        if (!this.has(key)) return@run null
        try {
            when (this.get(key)) {
                is JsonPrimitive -> {
                    try {
                        when (JsonArray::class) {
                            Byte::class -> get(key).asByte
                            Short::class -> get(key).asShort
                            Int::class -> get(key).asInt
                            Long::class -> get(key).asLong
                            Float::class -> get(key).asFloat
                            Double::class -> get(key).asDouble
                            BigDecimal::class -> get(key).asBigDecimal
                            BigInteger::class -> get(key).asBigInteger
                            Char::class -> get(key).asCharacter
                            String::class -> get(key).asString
                            Boolean::class -> get(key).asBoolean
                            JsonObject::class -> get(key).asJsonObject
                            JsonPrimitive::class -> get(key).asJsonPrimitive
                            JsonArray::class -> get(key).asJsonArray
                            JsonNull::class -> get(key).asJsonNull
                            else -> null
                        } as JsonArray?
                    } catch (e: Exception) {
                        null
                    }
                }

                is JsonObject -> get(key) as JsonArray?
                is JsonArray -> get(key) as JsonArray?
                else -> null
            }
        } catch (e: Exception) {
            Logger.e(e)
            null
        }
    }
    // `default` is used only when no array was obtained; an existing array whose elements all fail
    // conversion returns an empty list, not `default`.
    return jsonArray?.map { jsonElement ->
        try {
            when (T::class) {
                Byte::class -> jsonElement.asByte
                Short::class -> jsonElement.asShort
                Int::class -> jsonElement.asInt
                Long::class -> jsonElement.asLong
                Float::class -> jsonElement.asFloat
                Double::class -> jsonElement.asDouble
                BigDecimal::class -> jsonElement.asBigDecimal
                BigInteger::class -> jsonElement.asBigInteger
                Char::class -> jsonElement.asCharacter
                String::class -> jsonElement.asString
                Boolean::class -> jsonElement.asBoolean
                JsonObject::class -> jsonElement.asJsonObject
                JsonPrimitive::class -> jsonElement.asJsonPrimitive
                JsonArray::class -> jsonElement.asJsonArray
                JsonNull::class -> jsonElement.asJsonNull
                else -> null
            } as T?
        } catch (e: Exception) {
            null
        }
    }?.filterNotNull() ?: default
}

/**
 * Adds `value` under `key` in a JSON-compatible form. Null and any unsupported type are skipped
 * silently, so the key is then absent rather than JSON null.
 */
@PublishedApi
internal fun JsonObject.addIfNonNull(key: String, value: Any?) {
    // `Collection` and `Map` values are converted recursively through `toJsonArray` and
    // `toJsonObject`, and an existing `JsonElement` is stored as is, without conversion.
    when (value) {
        is Number -> this.addProperty(key, value)
        is String -> this.addProperty(key, value)
        is Boolean -> this.addProperty(key, value)
        is Char -> this.addProperty(key, value)
        is Collection<*> -> this.add(key, value.toJsonArray())
        is Map<*, *> -> this.add(key, value.toJsonObject())
        is JsonElement -> this.add(key, value)
        else -> { /* do nothing */ }
    }
}

@PublishedApi
internal inline fun <reified T : Any, C : MutableCollection<T>> JsonArray.toCollection(destination: C): C {
    // Converts each element to `T`, drops the ones that fail, and appends the rest to
    // `destination` without clearing what it already holds.
    this.map { jsonElement ->
        try {
            when (T::class) {
                Byte::class -> jsonElement.asByte
                Short::class -> jsonElement.asShort
                Int::class -> jsonElement.asInt
                Long::class -> jsonElement.asLong
                Float::class -> jsonElement.asFloat
                Double::class -> jsonElement.asDouble
                BigDecimal::class -> jsonElement.asBigDecimal
                BigInteger::class -> jsonElement.asBigInteger
                Char::class -> jsonElement.asCharacter
                String::class -> jsonElement.asString
                Boolean::class -> jsonElement.asBoolean
                JsonObject::class -> jsonElement.asJsonObject
                JsonPrimitive::class -> jsonElement.asJsonPrimitive
                JsonArray::class -> jsonElement.asJsonArray
                JsonNull::class -> jsonElement.asJsonNull
                else -> null
            } as T?
        } catch (e: Exception) {
            null
        }
    }.filterNotNull().toCollection(destination)
    // Returns the same `destination` instance that was passed in, so callers can chain on the
    // collection they supplied.
    return destination
}

@PublishedApi
internal fun Collection<*>.toJsonArray(): JsonArray {
    // Elements keep their iteration order; null elements and unsupported types are skipped rather
    // than written as JSON null, so the array can be shorter than the input.
    val jsonArray = JsonArray()
    // Nested collections and maps recurse, so `listOf(1, listOf("a"), mapOf("k" to true))` becomes
    // `[1,["a"],{"k":true}]`.
    this.forEach { child ->
        when (child) {
            is Char -> jsonArray.add(child)
            is String -> jsonArray.add(child)
            is Number -> jsonArray.add(child)
            is Boolean -> jsonArray.add(child)
            is JsonElement -> jsonArray.add(child)
            is Collection<*> -> jsonArray.add(child.toJsonArray())
            is Map<*, *> -> jsonArray.add(child.toJsonObject())
            else -> {}
        }
    }
    return jsonArray
}

@PublishedApi
internal fun JsonObject.addIfNotEmpty(key: String, value: Collection<*>?) = when {
    // Null or empty collections add nothing. A non-empty one can still produce an empty array if
    // all of its elements are unsupported or null.
    value.isNullOrEmpty() -> {}
    else -> addIfNonNull(key, value)
}

@PublishedApi
internal fun JsonObject.addIfNotEmpty(key: String, value: Map<*, *>?) = when {
    // Null or empty maps add nothing; otherwise the map is written as a nested object through
    // `toJsonObject`.
    value.isNullOrEmpty() -> {}
    else -> addIfNonNull(key, value)
}

@PublishedApi
internal fun JsonObject.addIf(key: String, value: Any?, predicate: () -> Boolean) {
    // Only the add is conditional; `value` is already computed by the caller before `predicate`
    // runs.
    if (predicate()) addIfNonNull(key, value)
}

/**
 * Keys are turned into strings with `toString()`, so a null key becomes "null", and keys that
 * stringify alike overwrite each other, with the later entry winning. Entries with null or
 * unsupported values are skipped by `addIfNonNull`.
 */
@PublishedApi
internal fun Map<*, *>.toJsonObject(): JsonObject = JsonObject().also { jsonObject ->
    this.forEach { (key, value) -> jsonObject.addIfNonNull(key.toString(), value) }
}

@PublishedApi
internal inline fun <reified T : Any> JsonObject.getOrDefault(key: String, defaultValue: T): T {
    // Same lookup as `getOrNull`, with every null outcome replaced by `defaultValue`, including a
    // missing key, a stored JSON null and a failed conversion.
    return this.run {
        // `return@run null` leaves only the `run` block, so the `?: defaultValue` below still
        // applies to a missing key.
        if (!this.has(key)) return@run null
        try {
            when (this.get(key)) {
                is JsonPrimitive -> {
                    try {
                        when (T::class) {
                            Byte::class -> get(key).asByte
                            Short::class -> get(key).asShort
                            Int::class -> get(key).asInt
                            Long::class -> get(key).asLong
                            Float::class -> get(key).asFloat
                            Double::class -> get(key).asDouble
                            BigDecimal::class -> get(key).asBigDecimal
                            BigInteger::class -> get(key).asBigInteger
                            Char::class -> get(key).asCharacter
                            String::class -> get(key).asString
                            Boolean::class -> get(key).asBoolean
                            JsonObject::class -> get(key).asJsonObject
                            JsonPrimitive::class -> get(key).asJsonPrimitive
                            JsonArray::class -> get(key).asJsonArray
                            JsonNull::class -> get(key).asJsonNull
                            else -> null
                        } as T?
                    } catch (e: Exception) {
                        null
                    }
                }

                is JsonObject -> this.get(key) as T?
                is JsonArray -> this.get(key) as T?
                else -> null
            }
        } catch (e: Exception) {
            Logger.e(e)
            null
        }
    } ?: defaultValue
}

@PublishedApi
internal inline fun <reified T : Any, C : MutableCollection<T?>> JsonObject.getAsCollectionOrNull(
    key: String,
    destination: C
): C? {
    // Like `getAsListOrNull`, but appends the converted elements into `destination` and returns
    // it. When no array is found it returns null and leaves `destination` untouched.
    return this.run {
        if (!this.has(key)) return@run null
        try {
            when (this.get(key)) {
                is JsonPrimitive -> {
                    try {
                        // As in the list readers, the constant `JsonArray::class` subject means a
                        // primitive value always fails `asJsonArray` and yields null.
                        when (JsonArray::class) {
                            Byte::class -> get(key).asByte
                            Short::class -> get(key).asShort
                            Int::class -> get(key).asInt
                            Long::class -> get(key).asLong
                            Float::class -> get(key).asFloat
                            Double::class -> get(key).asDouble
                            BigDecimal::class -> get(key).asBigDecimal
                            BigInteger::class -> get(key).asBigInteger
                            Char::class -> get(key).asCharacter
                            String::class -> get(key).asString
                            Boolean::class -> get(key).asBoolean
                            JsonObject::class -> get(key).asJsonObject
                            JsonPrimitive::class -> get(key).asJsonPrimitive
                            JsonArray::class -> get(key).asJsonArray
                            JsonNull::class -> get(key).asJsonNull
                            else -> null
                        } as JsonArray?
                    } catch (e: Exception) {
                        null
                    }
                }

                is JsonObject -> get(key) as JsonArray?
                is JsonArray -> get(key) as JsonArray?
                else -> null
            }
        } catch (e: Exception) {
            Logger.e(e)
            null
        }
    }?.map { jsonElement ->
        try {
            when (T::class) {
                Byte::class -> jsonElement.asByte
                Short::class -> jsonElement.asShort
                Int::class -> jsonElement.asInt
                Long::class -> jsonElement.asLong
                Float::class -> jsonElement.asFloat
                Double::class -> jsonElement.asDouble
                BigDecimal::class -> jsonElement.asBigDecimal
                BigInteger::class -> jsonElement.asBigInteger
                Char::class -> jsonElement.asCharacter
                String::class -> jsonElement.asString
                Boolean::class -> jsonElement.asBoolean
                JsonObject::class -> jsonElement.asJsonObject
                JsonPrimitive::class -> jsonElement.asJsonPrimitive
                JsonArray::class -> jsonElement.asJsonArray
                JsonNull::class -> jsonElement.asJsonNull
                else -> null
            } as T?
        } catch (e: Exception) {
            // Failed elements are filtered out before `toCollection`, so even though `C` holds
            // `T?`, only non-null values are ever added to `destination`.
            null
        }
    }?.filterNotNull()?.toCollection(destination)
}
