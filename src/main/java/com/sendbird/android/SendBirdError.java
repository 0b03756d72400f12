/*
 * Integer error codes that SendBirdException carries and getCode returns; the private constructor
 * keeps this a holder of constants that is never instantiated.
 */
package com.sendbird.android;

public final class SendBirdError {
    public static final int ERR_CONNECTION_REQUIRED = 800101;
    public static final int ERR_INVALID_PARAMETER = 800110;
    public static final int ERR_NETWORK = 800120;
    public static final int ERR_MALFORMED_DATA = 800130;
    public static final int ERR_QUERY_IN_PROGRESS = 800170;
    public static final int ERR_REQUEST_FAILED = 800220;
    public static final int ERR_SESSION_KEY_EXPIRED = 400309;

    private SendBirdError() {}
}
