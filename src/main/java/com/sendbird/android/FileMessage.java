package com.sendbird.android;

import com.sendbird.android.shadow.com.google.gson.JsonElement;
import com.sendbird.android.shadow.com.google.gson.JsonObject;

/**
 * A file message ("type" FILE); its "file" object (url, name, type, size) is kept as sent.
 */
public final class FileMessage extends BaseMessage {
    private final JsonObject file;

    FileMessage(JsonObject obj, String channelUrl, BaseChannel.ChannelType channelType) {
        super(obj, channelUrl, channelType);
        this.file = has(obj, "file") ? obj.getAsJsonObject("file") : new JsonObject();
    }

    @Override
    public JsonElement toJson() {
        JsonObject obj = super.toJson().getAsJsonObject();
        obj.add("file", file);
        return obj;
    }
}
