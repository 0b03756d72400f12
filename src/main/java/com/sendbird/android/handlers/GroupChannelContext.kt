package com.sendbird.android.handlers

/**
 * Tells a [GroupChannelCollectionHandler] what caused a change.
 */
class GroupChannelContext(val collectionEventSource: CollectionEventSource)
