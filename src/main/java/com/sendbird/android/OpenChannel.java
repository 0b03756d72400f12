/*
 * An open channel whose fields are filled from JSON by BaseChannel.update.
 */
package com.sendbird.android;

import com.sendbird.android.shadow.com.google.gson.JsonElement;

public final class OpenChannel extends BaseChannel {

    OpenChannel(JsonElement el) {
        update(el);
    }
}
