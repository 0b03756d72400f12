/*
 * An API request that removes the session-key header from each request it builds and rethrows
 * every API exception it is handed, so none is turned into a returned JSON result.
 */
package com.sendbird.android

import com.sendbird.android.shadow.com.google.gson.JsonElement
import com.sendbird.android.shadow.okhttp3.OkHttpClient
import com.sendbird.android.shadow.okhttp3.Request

internal class SessionAPIRequest(
    client: OkHttpClient,
    customHeader: MutableMap<String, String>
) : APIRequest(client, customHeader, false) {
    override fun makeRequestBuilder(path: String): Request.Builder {
        return super.makeRequestBuilder(path).removeHeader(StringSet.SessionKey)
    }

    override fun handleApiException(apiException: SendBirdException, request: Request): JsonElement? {
        throw apiException
    }
}
