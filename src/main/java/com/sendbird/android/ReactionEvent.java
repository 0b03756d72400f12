/*
 * Parses a reaction change from JSON once, in the constructor. The fields other than messageId are
 * package-private so that code in the package can read them directly.
 */
package com.sendbird.android;

import com.sendbird.android.shadow.com.google.gson.JsonObject;

/**
 * A reaction added to or deleted from a message (MRCT frame).
 */
public final class ReactionEvent {
    private final long messageId;
    final String key;
    final String userId;
    final boolean isAdd;
    final long updatedAt;

    public ReactionEvent(JsonObject obj) {
        this.messageId = BaseMessage.getLong(obj, "msg_id");
        this.key = BaseMessage.getString(obj, "reaction");
        this.userId = BaseMessage.getString(obj, "user_id");
        // Only the exact string ADD counts as an addition; any other or missing operation reads as
        // a deletion.
        this.isAdd = "ADD".equals(BaseMessage.getString(obj, "operation"));
        this.updatedAt = BaseMessage.getLong(obj, "updated_at");
    }

    public long getMessageId() {
        return messageId;
    }
}
