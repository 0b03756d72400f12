package com.sendbird.android.handlers

import com.sendbird.android.SendBirdException

/**
 * Callbacks for the state of a user session.
 *
 */
abstract class SessionHandler {
    /**
     * Only the two abstract callbacks must be overridden; the other callbacks default to no-ops.
     */
    abstract fun onSessionTokenRequired(sessionTokenRequester: SessionTokenRequester?)

    /** Called when the session is closed.  */
    abstract fun onSessionClosed()

    open fun onSessionRefreshed() {}

    open fun onSessionError(sendbirdException: SendBirdException) {}

    @Deprecated("As of 3.0.173, this will no longer be called.")
    open fun onSessionExpired() {}
}
