/*
 * Combines values with Arrays.hashCode, so their order changes the hash.
 */
package com.sendbird.android;

import java.util.Arrays;

final class HashUtils {
    private HashUtils() {}

    static int generateHashCode(Object... values) {
        return Arrays.hashCode(values);
    }
}
