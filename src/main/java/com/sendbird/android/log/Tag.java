/*
 * Categories that Logger.dt appends to its log tag, as in ChatLib:MESSAGE_SYNC.
 */
package com.sendbird.android.log;

public enum Tag {
    DB, AUTO_RESENDER, MESSAGE_SYNC
}
