/*
 * Checked exception with an int code. Wrapping another exception copies its message and cause, and
 * keeps its code only if it is a SendBirdException, else 0.
 */
package com.sendbird.android;

public class SendBirdException extends Exception {
    private final int code;

    public SendBirdException(String message, int code) {
        super(message);
        this.code = code;
    }

    public SendBirdException(Exception e) {
        super(e.getMessage(), e);
        this.code = e instanceof SendBirdException ? ((SendBirdException) e).code : 0;
    }

    public int getCode() {
        return code;
    }
}
