/*
 * Error codes from a resend that getChannelAndResend treats as a deleted channel.
 */
@file:JvmName("MessageAutoResenderKt")

package com.sendbird.android

val channelDeletedErrorCodes = setOf(900020, 900500)
