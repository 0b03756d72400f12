/*
 * Lazily iterates the first collection, then the second; each iterator() call starts over.
 */
package com.sendbird.android.utils

internal fun <E> concatIterators(first: Collection<E>, second: Collection<E>): Iterable<E> = Iterable {
    sequence {
        yieldAll(first)
        yieldAll(second)
    }.iterator()
}
