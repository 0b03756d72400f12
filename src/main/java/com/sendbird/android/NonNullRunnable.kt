/*
 * Single-method callback receiving a target of type T, usable as a Kotlin lambda.
 */
package com.sendbird.android

fun interface NonNullRunnable<T> {
  fun run(target: T)
}
