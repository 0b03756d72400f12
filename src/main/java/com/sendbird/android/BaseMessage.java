/*
 * Parses a message object from server JSON into final content fields plus mutable thread, reaction
 * and local sending state, and writes it back to JSON. createMessage picks the subclass by "type".
 * toJson gives the server-shaped form, and the serializer adds the local state on top so that
 * serialize, buildFromSerializedData and clone round-trip it. Reaction and thread-info events
 * change the mutable parts only when they target this message and are not older than the stored
 * state.
 */
package com.sendbird.android;

import com.sendbird.android.log.Logger;
import com.sendbird.android.shadow.com.google.gson.JsonArray;
import com.sendbird.android.shadow.com.google.gson.JsonElement;
import com.sendbird.android.shadow.com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A message as the server sends it ("type" MESG, FILE or ADMM). The sending status, the
 * auto-resend flag and the error code are local state; they travel only in the serialized form.
 */
public abstract class BaseMessage {

    public enum SendingStatus {
        /**
         * The lowercase values are the sending_status strings the constructor matches when reading
         * serialized data.
         */
        PENDING("pending"),
        FAILED("failed"),
        SUCCEEDED("succeeded");

        private final String value;

        SendingStatus(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    private static final class Reaction {
        /**
         * Holds one reaction key with the ids of the users who reacted and the time of its latest
         * applied event; applyReactionEvent removes the reaction once no user is left.
         */
        final String key;
        final List<String> userIds = new ArrayList<>();
        long updatedAt;

        Reaction(String key, long updatedAt) {
            this.key = key;
            this.updatedAt = updatedAt;
        }
    }

    private final String type;
    private final long messageId;
    private final String requestId;
    private final String channelUrl;
    private final BaseChannel.ChannelType channelType;
    private final String message;
    private final String customType;
    private final String data;
    private final long createdAt;
    private final long updatedAt;
    private final User sender;
    private final long parentMessageId;
    private final boolean replyToChannel;
    private final List<User> mentionedUsers = new ArrayList<>();
    private final List<Reaction> reactions = new ArrayList<>();
    private int replyCount;
    private long lastRepliedAt;
    private long threadUpdatedAt;
    private JsonObject parentMessageInfo;

    /**
     * Defaults to SUCCEEDED, so a message parsed from plain server JSON counts as sent.
     */
    SendingStatus sendingStatus = SendingStatus.SUCCEEDED;
    private boolean autoResendRegistered;
    int mErrorCode;

    BaseMessage(JsonObject obj, String channelUrl, BaseChannel.ChannelType channelType) {
        this.type = getString(obj, "type");
        this.messageId = getLong(obj, "message_id");
        this.requestId = getString(obj, "req_id");
        // An explicit channelUrl or channelType overrides the JSON. With null, channel_type "open"
        // gives OPEN and anything else, even a missing value, gives GROUP.
        this.channelUrl = channelUrl != null ? channelUrl : getString(obj, "channel_url");
        this.channelType = channelType != null ? channelType
                : "open".equals(getString(obj, "channel_type")) ? BaseChannel.ChannelType.OPEN : BaseChannel.ChannelType.GROUP;
        this.message = getString(obj, "message");
        this.customType = getString(obj, "custom_type");
        this.data = getString(obj, "data");
        this.createdAt = getLong(obj, "created_at");
        this.updatedAt = getLong(obj, "updated_at");
        // A missing or JSON-null user leaves sender null.
        this.sender = has(obj, "user") ? new User(obj.get("user")) : null;
        this.parentMessageId = getLong(obj, "parent_message_id");
        this.replyToChannel = getBoolean(obj, "is_reply_to_channel");
        if (has(obj, "mentioned_users")) {
            for (JsonElement user : obj.getAsJsonArray("mentioned_users")) {
                mentionedUsers.add(new User(user));
            }
        }
        if (has(obj, "reactions")) {
            for (JsonElement el : obj.getAsJsonArray("reactions")) {
                JsonObject r = el.getAsJsonObject();
                Reaction reaction = new Reaction(getString(r, "key"), getLong(r, "updated_at"));
                // Each reaction entry needs a user_ids array.
                for (JsonElement userId : r.getAsJsonArray("user_ids")) {
                    reaction.userIds.add(userId.getAsString());
                }
                reactions.add(reaction);
            }
        }
        if (has(obj, "thread_info")) {
            JsonObject threadInfo = obj.getAsJsonObject("thread_info");
            // reply_count is narrowed to int; without thread_info the thread fields stay 0.
            this.replyCount = (int) getLong(threadInfo, "reply_count");
            this.lastRepliedAt = getLong(threadInfo, "last_replied_at");
            this.threadUpdatedAt = getLong(threadInfo, "updated_at");
        }
        if (has(obj, "parent_message_info")) {
            this.parentMessageInfo = obj.getAsJsonObject("parent_message_info");
        }
        // local state, present only in serialized data
        if (has(obj, "sending_status")) {
            String status = obj.get("sending_status").getAsString();
            for (SendingStatus s : SendingStatus.values()) {
                // An unrecognized status leaves the SUCCEEDED default in place.
                if (s.value.equals(status)) {
                    this.sendingStatus = s;
                }
            }
        }
        this.autoResendRegistered = getBoolean(obj, "auto_resend_registered");
        // These keys are absent in server JSON, so there the flag is false and the error code 0.
        this.mErrorCode = (int) getLong(obj, "error_code");
    }

    /**
     * MESG, FILE and ADMM give a user, file and admin message; anything else gives null.
     */
    public static BaseMessage createMessage(JsonElement el, String channelUrl, BaseChannel.ChannelType channelType) {
        if (el == null || !el.isJsonObject()) {
            return null;
        }
        JsonObject obj = el.getAsJsonObject();
        // getString returns "" for a missing type, so the switch never sees null and falls through
        // to default.
        switch (getString(obj, "type")) {
            case "MESG":
                return new UserMessage(obj, channelUrl, channelType);
            case "FILE":
                return new FileMessage(obj, channelUrl, channelType);
            case "ADMM":
                return new AdminMessage(obj, channelUrl, channelType);
            default:
                return null;
        }
    }

    private static final ByteSerializer<BaseMessage> serializer = new ByteSerializer<BaseMessage>() {
        @Override
        public JsonObject toJson(BaseMessage instance) {
            JsonObject obj = instance.toJson().getAsJsonObject();
            // Local state is added on top of toJson's server-shaped form, and the constructor
            // reads these three keys back.
            obj.addProperty("sending_status", instance.sendingStatus.getValue());
            obj.addProperty("auto_resend_registered", instance.autoResendRegistered);
            obj.addProperty("error_code", instance.mErrorCode);
            return obj;
        }

        @Override
        public BaseMessage fromJson(JsonObject jsonObject) {
            // A null URL and type make the constructor take channel_url and channel_type from the
            // JSON that toJson wrote.
            return createMessage(jsonObject, null, null);
        }
    };

    public byte[] serialize() {
        return serializer.serialize(this);
    }

    public static BaseMessage buildFromSerializedData(byte[] data) {
        if (data == null) {
            return null;
        }
        try {
            return serializer.deserialize(data);
        } catch (Exception e) {
            Logger.d(e);
            return null;
        }
    }

    public static BaseMessage clone(BaseMessage message) {
        // Copying through the serializer's JSON form keeps the local status, flag and error code,
        // and constructs the concrete subclass again.
        return message == null ? null : serializer.fromJson(serializer.toJson(message));
    }

    public JsonElement toJson() {
        // Strings parsed as "" when missing are written back as "", so a re-parsed copy matches
        // the original; sender is written only when present.
        JsonObject obj = new JsonObject();
        obj.addProperty("type", type);
        obj.addProperty("message_id", messageId);
        obj.addProperty("req_id", requestId);
        obj.addProperty("channel_url", channelUrl);
        obj.addProperty("channel_type", channelType.getValue());
        obj.addProperty("message", message);
        obj.addProperty("custom_type", customType);
        obj.addProperty("data", data);
        obj.addProperty("created_at", createdAt);
        obj.addProperty("updated_at", updatedAt);
        if (sender != null) {
            obj.add("user", sender.toJson());
        }
        obj.addProperty("parent_message_id", parentMessageId);
        obj.addProperty("is_reply_to_channel", replyToChannel);
        // thread_info is always written, so a re-parsed copy keeps the reply count and times.
        JsonObject threadInfo = new JsonObject();
        threadInfo.addProperty("reply_count", replyCount);
        threadInfo.addProperty("last_replied_at", lastRepliedAt);
        threadInfo.addProperty("updated_at", threadUpdatedAt);
        obj.add("thread_info", threadInfo);
        JsonArray reactionArray = new JsonArray();
        for (Reaction reaction : reactions) {
            JsonObject r = new JsonObject();
            r.addProperty("key", reaction.key);
            JsonArray userIds = new JsonArray();
            for (String userId : reaction.userIds) {
                userIds.add(userId);
            }
            r.add("user_ids", userIds);
            r.addProperty("updated_at", reaction.updatedAt);
            reactionArray.add(r);
        }
        obj.add("reactions", reactionArray);
        JsonArray users = new JsonArray();
        for (User user : mentionedUsers) {
            users.add(user.toJson());
        }
        obj.add("mentioned_users", users);
        if (parentMessageInfo != null) {
            obj.add("parent_message_info", parentMessageInfo);
        }
        return obj;
    }

    public long getMessageId() {
        return messageId;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getChannelUrl() {
        return channelUrl;
    }

    public BaseChannel.ChannelType getChannelType() {
        return channelType;
    }

    public String getMessage() {
        return message;
    }

    public String getCustomType() {
        return customType;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public long getUpdatedAt() {
        return updatedAt;
    }

    public User getSender() {
        return sender;
    }

    public long getParentMessageId() {
        return parentMessageId;
    }

    public boolean isReplyToChannel() {
        return replyToChannel;
    }

    public List<User> getMentionedUsers() {
        return mentionedUsers;
    }

    public SendingStatus getSendingStatus() {
        return sendingStatus;
    }

    public void setSendingStatus(SendingStatus sendingStatus) {
        this.sendingStatus = sendingStatus;
    }

    public boolean isAutoResendRegistered() {
        return autoResendRegistered;
    }

    public void setAutoResendRegistered(boolean autoResendRegistered) {
        this.autoResendRegistered = autoResendRegistered;
    }

    public void setErrorCode(int errorCode) {
        this.mErrorCode = errorCode;
    }

    /**
     * A failed message is resent automatically only when it failed for want of a connection
     * (network error 800120, WebSocket error 800200).
     */
    public boolean isAutoResendable() {
        return sendingStatus == SendingStatus.FAILED
                && (mErrorCode == 800120 || mErrorCode == 800200);
    }

    public boolean hasChildMessages() {
        // True once the thread has at least one reply, whether from thread_info or from a later
        // event.
        return replyCount > 0;
    }

    void applyParentMessage(BaseMessage parentMessage) {
        // Only the matching parent is applied; its full JSON, without local state, replaces the
        // stored parent info.
        if (parentMessage.getMessageId() == parentMessageId) {
            parentMessageInfo = parentMessage.toJson().getAsJsonObject();
        }
    }

    /**
     * Returns true when the event changed the reactions. Events older than the reaction are ignored.
     */
    boolean applyReactionEvent(ReactionEvent event) {
        if (event.getMessageId() != messageId) {
            return false;
        }
        Reaction reaction = null;
        // The list is scanned in full, and the last entry with the event's key is used.
        for (Reaction r : reactions) {
            if (r.key.equals(event.key)) {
                reaction = r;
            }
        }
        // The stale check is strict, so an event with the same time as the reaction is still
        // applied. For example, with a reaction updated at 100, an event at 90 is ignored while
        // one at 100 or 120 goes through.
        if (reaction != null && reaction.updatedAt > event.updatedAt) {
            return false;
        }
        if (event.isAdd) {
            if (reaction == null) {
                reaction = new Reaction(event.key, event.updatedAt);
                reactions.add(reaction);
            } else if (reaction.userIds.contains(event.userId)) {
                return false;
            }
            reaction.userIds.add(event.userId);
        } else {
            // Removing when there is no such reaction or user reports false.
            if (reaction == null || !reaction.userIds.remove(event.userId)) {
                return false;
            }
            if (reaction.userIds.isEmpty()) {
                // Once its last user is gone, the reaction itself is dropped. For example, a key
                // with users [u1] and a removal of u1 at 120 leaves no entry and returns true.
                reactions.remove(reaction);
            }
        }
        // This runs on both the add and remove paths; a dropped reaction also gets the new time
        // but is no longer in the list.
        reaction.updatedAt = event.updatedAt;
        return true;
    }

    /**
     * Returns true when the event is newer than the stored thread info and was applied.
     */
    boolean applyThreadInfoUpdateEvent(ThreadInfoUpdateEvent event) {
        // Unlike reactions, an event with the same time as the stored thread info is rejected:
        // with stored time 500, an event at 500 returns false and one at 501 is applied.
        if (event.getTargetMessageId() != messageId || event.updatedAt <= threadUpdatedAt) {
            return false;
        }
        replyCount = event.replyCount;
        lastRepliedAt = event.lastRepliedAt;
        threadUpdatedAt = event.updatedAt;
        return true;
    }

    public String summarizedToString() {
        // Gives a short form for logs with only the id, request id, status and creation time.
        return getClass().getSimpleName() + "{messageId=" + messageId + ", requestId='" + requestId
                + "', sendingStatus=" + sendingStatus + ", createdAt=" + createdAt + "}";
    }

    static boolean has(JsonObject obj, String key) {
        // A key mapped to JSON null counts as absent, so the getters below fall back to their
        // defaults.
        return obj.has(key) && !obj.get(key).isJsonNull();
    }

    static String getString(JsonObject obj, String key) {
        // The empty-string default lets callers such as createMessage switch on the result without
        // a null check.
        return has(obj, key) ? obj.get(key).getAsString() : "";
    }

    static long getLong(JsonObject obj, String key) {
        // A missing key gives 0, while a non-numeric value makes getAsLong throw.
        return has(obj, key) ? obj.get(key).getAsLong() : 0L;
    }

    static boolean getBoolean(JsonObject obj, String key) {
        return has(obj, key) && obj.get(key).getAsBoolean();
    }
}
