package com.sendbird.android.handlers

/**
 * Answers [SessionHandler.onSessionTokenRequired]: a new access token, or null to close the session.
 */
interface SessionTokenRequester {
    fun onSuccess(accessToken: String?)
}
