package com.sendbird.android.handlers

/**
 * Answers [SessionHandler.onSessionTokenRequired]: a new access token, or null / [onFail] to close the session.
 */
interface SessionTokenRequester {
    fun onSuccess(accessToken: String?)

    fun onFail()
}
