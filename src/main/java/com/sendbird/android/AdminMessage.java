package com.sendbird.android;

import com.sendbird.android.shadow.com.google.gson.JsonObject;

/**
 * A message from the server side ("type" ADMM); it has no sender.
 */
public final class AdminMessage extends BaseMessage {
    AdminMessage(JsonObject obj, String channelUrl, BaseChannel.ChannelType channelType) {
        super(obj, channelUrl, channelType);
    }
}
