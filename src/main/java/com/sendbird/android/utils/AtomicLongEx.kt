package com.sendbird.android.utils

import java.util.concurrent.atomic.AtomicLong

/**
 * An [AtomicLong] that only moves down, except that it takes any value while it still holds its initial value.
 */
class AtomicLongEx(private val initialValue: Long) {
    private val value = AtomicLong(initialValue)

    fun get(): Long = value.get()

    fun setIfSmallerOrHasInitialValue(newValue: Long) {
        value.getAndUpdate { if (it == initialValue || newValue < it) newValue else it }
    }
}
