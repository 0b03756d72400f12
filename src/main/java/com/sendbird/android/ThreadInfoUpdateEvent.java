/*
 * Reads a thread-info update. The parent message id comes from the top level; the reply count and
 * the timestamps come from the nested thread_info object.
 */
package com.sendbird.android;

import com.sendbird.android.shadow.com.google.gson.JsonObject;

/**
 * New thread info of a parent message (MTHD frame).
 */
public final class ThreadInfoUpdateEvent {
    private final long targetMessageId;
    final int replyCount;
    final long lastRepliedAt;
    final long updatedAt;

    public ThreadInfoUpdateEvent(JsonObject obj) {
        this.targetMessageId = BaseMessage.getLong(obj, "parent_message_id");
        // Without thread_info, the three fields are read from an empty object. reply_count is read
        // as a long and then narrowed to int.
        JsonObject threadInfo = BaseMessage.has(obj, "thread_info") ? obj.getAsJsonObject("thread_info") : new JsonObject();
        this.replyCount = (int) BaseMessage.getLong(threadInfo, "reply_count");
        this.lastRepliedAt = BaseMessage.getLong(threadInfo, "last_replied_at");
        this.updatedAt = BaseMessage.getLong(threadInfo, "updated_at");
    }

    public long getTargetMessageId() {
        return targetMessageId;
    }
}
