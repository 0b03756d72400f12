package com.sendbird.android.handlers

/**
 * Not a fun interface, so Kotlin lambdas need an object expression.
 */
@Suppress("KDocUnresolvedReference")
interface Predicate<T> {
    /**
     * Return `true` or `false` that checks whether the data is received or not.
     *
     * @param data target data
     */
    fun predicate(data: T): Boolean
}
