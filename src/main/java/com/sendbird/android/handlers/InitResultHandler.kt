package com.sendbird.android.handlers

import com.sendbird.android.SendBirdException

/**
 *
 * An interface to handle the subject [SendBird] has been initialized.
 *
 */
interface InitResultHandler {
    /**
     * Called when the database migration is started in the background.
     */
    fun onMigrationStarted()

    /**
     * Called when the initialize attempt is completed.
     */
    fun onInitSucceed()

    /**
     * Called when unable to complete initializing. End users should
     * NOT try to make API calls unless the SDK finishes initializing.
     */
    fun onInitFailed(e: SendBirdException?)
}
