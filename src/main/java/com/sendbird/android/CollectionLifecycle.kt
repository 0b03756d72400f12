/*
 * Orders a collection's lifecycle stages by number so that stage checks compare against a
 * threshold.
 */
package com.sendbird.android

enum class CollectionLifecycle(val value: Int) {
    DISPOSED(-1),
    CREATED(0),
    INITIALIZE_STARTED(1),
    INITIALIZED_CACHE(2),
    INITIALIZED(3);

    /**
     * Threshold check, so later stages also count; DISPOSED (-1) fails every check.
     */
    internal fun initializeStarted(): Boolean = value >= INITIALIZE_STARTED.value
    internal fun initializeCache(): Boolean = value >= INITIALIZED_CACHE.value
    internal fun initializeDone(): Boolean = this == INITIALIZED
}
