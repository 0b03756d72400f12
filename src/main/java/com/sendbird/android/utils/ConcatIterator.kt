package com.sendbird.android.utils

/**
 * Lazy view: each iteration rereads both collections, so later changes show up.
 */
internal fun <E> concatIterators(i1: Collection<E>, i2: Collection<E>): Iterable<E> = Iterable {
    sequence {
        yieldAll(i1)
        yieldAll(i2)
    }.iterator()
}
