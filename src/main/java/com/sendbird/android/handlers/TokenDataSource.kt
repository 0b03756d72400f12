package com.sendbird.android.handlers

/**
 * Supplies the change-logs token, the timestamp used when there is none, and resets an invalid token.
 */
interface TokenDataSource {
    fun getToken(): String?

    fun getDefaultTimestamp(): Long

    fun invalidateToken()
}
