/*
 * A User read from JSON that is a member of a channel. MemberState gives each state an int code:
 * NONE 0, INVITED 1, JOINED 2.
 */
package com.sendbird.android;

import com.sendbird.android.shadow.com.google.gson.JsonElement;

public class Member extends User {

    public enum MemberState {
        NONE(0), INVITED(1), JOINED(2);

        private final int value;

        MemberState(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    Member(JsonElement el) {
        super(el);
    }
}
