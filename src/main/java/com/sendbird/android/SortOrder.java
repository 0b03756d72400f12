/*
 * Two sort directions: ascending and descending.
 */
package com.sendbird.android;

public enum SortOrder {
    ASC, DESC
}
