/*
 * Constant holder for the Session-Key name; never instantiated.
 */
package com.sendbird.android;

final class StringSet {
    static final String SessionKey = "Session-Key";

    private StringSet() {}
}
