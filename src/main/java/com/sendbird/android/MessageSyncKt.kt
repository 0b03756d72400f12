/*
 * Reports whether an executor still accepts work, logging its shutdown and terminated flags.
 */
@file:JvmName("MessageSyncKt")

package com.sendbird.android

import com.sendbird.android.log.Logger

import java.util.concurrent.ExecutorService

fun ExecutorService.isEnabled(): Boolean {
    Logger.d("isEnabled $this: shutdown=$isShutdown, terminated=$isTerminated")
    return !(isShutdown || isTerminated)
}
