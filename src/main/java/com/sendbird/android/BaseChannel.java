/*
 * Holds the state shared by open and group channels, parsed from the channel's server JSON, along
 * with their common logic: lookup by URL, byte serialization of the raw JSON, and resending of
 * failed user and file messages. update copies fields out of the JSON it keeps, and the serializer
 * writes that same JSON back, choosing the concrete class from channel_type. Resending builds a
 * send body from the stored message, posts it through APIClient and stores the outcome, either a
 * server message or a FAILED copy, in MessageDataSource.
 */
package com.sendbird.android;

import com.sendbird.android.log.Logger;
import com.sendbird.android.shadow.com.google.gson.JsonArray;
import com.sendbird.android.shadow.com.google.gson.JsonElement;
import com.sendbird.android.shadow.com.google.gson.JsonObject;

public abstract class BaseChannel {

    public enum ChannelType {
        /**
         * These values match the channel_type strings that the serializer and BaseMessage compare
         * against.
         */
        GROUP("group"), OPEN("open");

        private final String value;

        ChannelType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public enum MessageTypeFilter {
        /**
         * When passed as message_type to APIClient.messageList, ALL's empty value is dropped from
         * the query, so no type filter is sent.
         */
        ALL(""), USER("MESG"), FILE("FILE"), ADMIN("ADMM");

        private final String value;

        MessageTypeFilter(String value) {
            this.value = value;
        }

        public String value() {
            return value;
        }
    }

    public interface ResendUserMessageHandler {
        void onSent(UserMessage message, SendBirdException e);
    }

    public interface ResendFileMessageHandler {
        void onSent(FileMessage message, SendBirdException e);
    }

    private static final ByteSerializer<BaseChannel> serializer = new ByteSerializer<BaseChannel>() {
        @Override
        public JsonObject toJson(BaseChannel instance) {
            // This writes the raw JSON from the last update; the dirty flag lives only in a field
            // and is not part of it.
            return instance.json;
        }

        @Override
        public BaseChannel fromJson(JsonObject jsonObject) {
            // Any value other than "open", including a missing channel_type, yields a
            // GroupChannel.
            return ChannelType.OPEN.getValue().equals(getString(jsonObject, "channel_type"))
                    ? new OpenChannel(jsonObject) : new GroupChannel(jsonObject);
        }
    };

    private JsonObject json;
    private String url;
    private String name;
    private String customType;
    private long createdAt;
    private boolean frozen;
    private boolean dirty;

    void update(JsonElement el) {
        // el must be a JSON object. Missing strings become null here, missing numbers 0, and a
        // missing freeze flag false.
        json = el.getAsJsonObject();
        url = getString(json, "channel_url");
        name = getString(json, "name");
        customType = getString(json, "custom_type");
        createdAt = BaseMessage.getLong(json, "created_at");
        frozen = BaseMessage.getBoolean(json, "freeze");
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public String getCustomType() {
        return customType;
    }

    public long getCreatedAt() {
        return createdAt;
    }

    public boolean isFrozen() {
        return frozen;
    }

    boolean isDirty() {
        return dirty;
    }

    void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    boolean isLocalCachingSupported() {
        // True only for group channels while local caching is on.
        return this instanceof GroupChannel && SendBird.isUsingLocalCaching();
    }

    byte[] serialize() {
        return serializer.serialize(this);
    }

    static BaseChannel buildFromSerializedData(byte[] data) {
        try {
            return serializer.deserialize(data);
        } catch (Exception e) {
            Logger.d(e);
            return null;
        }
    }

    static BaseChannel getChannelBlocking(ChannelType type, String url) throws SendBirdException {
        // A cached channel is returned without a network call. Otherwise the channel is fetched on
        // the calling thread and stored via upsert.
        BaseChannel channel = ChannelDataSource.getInstance().getChannelFromCache(url);
        if (channel != null) {
            return channel;
        }
        JsonElement el = APIClient.getInstance().getChannel(type == ChannelType.OPEN, url);
        return ChannelDataSource.getInstance().upsert(type, el, false);
    }

    void autoResendMessage(UserMessage message, ResendUserMessageHandler handler) {
        JsonObject body = toSendBody(message, "MESG");
        if (message.getPoll() != null) {
            body.addProperty("poll_id", message.getPoll().getId());
        }
        SendBirdException[] error = new SendBirdException[1];
        // The one-slot array lets resend report its error alongside the result; the handler is
        // called on this thread, with a null error on success.
        handler.onSent((UserMessage) resend(message, body, error), error[0]);
    }

    void autoResendMessage(FileMessage message, ResendFileMessageHandler handler) {
        JsonObject body = toSendBody(message, "FILE");
        JsonElement file = message.toJson().getAsJsonObject().get("file");
        if (file != null && file.isJsonObject()) {
            JsonObject fileObject = file.getAsJsonObject();
            // Server file fields map to send fields, for example name becomes file_name. If file
            // is absent or not an object, none of them are sent.
            body.add("url", fileObject.get("url"));
            body.add("file_name", fileObject.get("name"));
            body.add("file_type", fileObject.get("type"));
            body.add("file_size", fileObject.get("size"));
        }
        SendBirdException[] error = new SendBirdException[1];
        handler.onSent((FileMessage) resend(message, body, error), error[0]);
    }

    private JsonObject toSendBody(BaseMessage message, String messageType) {
        JsonObject body = new JsonObject();
        body.addProperty("message_type", messageType);
        body.addProperty("message", message.getMessage());
        body.addProperty("custom_type", message.getCustomType());
        body.add("data", message.toJson().getAsJsonObject().get("data"));
        body.addProperty("req_id", message.getRequestId());
        body.addProperty("parent_message_id", message.getParentMessageId());
        // mentioned_user_ids is always sent, as an empty array when nobody is mentioned.
        JsonArray mentionedUserIds = new JsonArray();
        if (message.getMentionedUsers() != null) {
            for (User user : message.getMentionedUsers()) {
                mentionedUserIds.add(user.getUserId());
            }
        }
        body.add("mentioned_user_ids", mentionedUserIds);
        return body;
    }

    // Sends the body; on failure a FAILED clone carrying the error code is stored and returned.
    private BaseMessage resend(BaseMessage message, JsonObject body, SendBirdException[] error) {
        boolean isOpen = this instanceof OpenChannel;
        ChannelType type = isOpen ? ChannelType.OPEN : ChannelType.GROUP;
        Logger.d(">> BaseChannel::resend() [%s] requestId: %s", url, message.getRequestId());
        BaseMessage result;
        try {
            // A response whose type is not MESG, FILE or ADMM makes result null, so nothing is
            // stored and the handler receives null without an error.
            result = BaseMessage.createMessage(APIClient.getInstance().sendMessage(isOpen, url, body), url, type);
        } catch (SendBirdException e) {
            error[0] = e;
            // The clone keeps the request id and content; its error code is what isAutoResendable
            // later checks.
            result = BaseMessage.clone(message);
            result.setSendingStatus(BaseMessage.SendingStatus.FAILED);
            result.setErrorCode(e.getCode());
        }
        if (result != null) {
            // Both outcomes are stored, so the cached copy shows either the sent state or the
            // FAILED state.
            MessageDataSource.getInstance().upsert(result);
        }
        return result;
    }

    /** Like {@link BaseMessage#getString}, but null when missing. */
    static String getString(JsonObject object, String key) {
        return BaseMessage.has(object, key) ? object.get(key).getAsString() : null;
    }
}
