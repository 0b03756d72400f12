/*
 * Holds only a private log tag, visible within this file.
 */
package com.sendbird.android

private const val TAG = "SENDBIRD_PUSH"
