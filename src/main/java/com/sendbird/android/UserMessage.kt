package com.sendbird.android

import com.sendbird.android.shadow.com.google.gson.JsonElement
import com.sendbird.android.shadow.com.google.gson.JsonObject

/**
 * A text message ("type" MESG). A poll attached to it rides in its JSON under "poll".
 */
class UserMessage internal constructor(
    obj: JsonObject,
    channelUrl: String?,
    channelType: BaseChannel.ChannelType?
) : BaseMessage(obj, channelUrl, channelType) {
    var poll: Poll? = obj["poll"]?.takeIf { it.isJsonObject }?.let { Poll.newInstance(it.asJsonObject, false) }

    override fun toJson(): JsonElement {
        return super.toJson().also { json -> poll?.let { json.asJsonObject.add("poll", it.toJson()) } }
    }
}
