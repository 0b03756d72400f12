/*
 * Null-tolerant helpers that copy, wrap, join or emptiness-test collections, mapping null input to
 * null or true.
 */
package com.sendbird.android

import kotlin.jvm.JvmStatic

internal object CollectionUtils {
    @JvmStatic
    fun <T> copiedListOrNull(collection: Collection<T>?): List<T>? {
        // Copies into a new ArrayList, so later changes to the source don't show in the result.
        return collection?.let { ArrayList(it) }
    }

    @JvmStatic
    fun <T> newListOrNull(element: T?): List<T>? {
        // A null element gives null, not a list holding null.
        return element?.let { ArrayList<T>().apply { add(it) } }
    }

    @JvmStatic
    fun <T> toCSV(collection: Collection<T>): String = collection.filterNotNull().joinToString(separator = ",")

    @JvmStatic
    fun isNullOrEmpty(collection: Collection<*>?): Boolean = collection?.isEmpty() ?: true

    @JvmStatic
    fun isNotEmpty(collection: Collection<*>?): Boolean = !isNullOrEmpty(collection)
}
