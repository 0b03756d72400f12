/*
 * Performs one blocking HTTP call against the API URL and turns the response into parsed JSON or a
 * SendBirdException. send builds the request with makeRequestBuilder, runs it through execute, and
 * on failure gives handleApiException one chance to recover. For an expired session key, refreshes
 * are serialized on a shared lock. The app's SessionHandler is asked for a token on the UI thread
 * while the calling thread waits. The new key is then stored in APIClient and the request is
 * retried once.
 */
package com.sendbird.android

import com.sendbird.android.handlers.SessionHandler
import com.sendbird.android.handlers.SessionTokenRequester
import com.sendbird.android.shadow.com.google.gson.JsonElement
import com.sendbird.android.shadow.com.google.gson.JsonParseException
import com.sendbird.android.shadow.com.google.gson.JsonParser
import com.sendbird.android.shadow.okhttp3.MediaType
import com.sendbird.android.shadow.okhttp3.OkHttpClient
import com.sendbird.android.shadow.okhttp3.Request
import com.sendbird.android.shadow.okhttp3.RequestBody
import java.io.IOException
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

/**
 * One HTTP call of the API; [withSessionKey] adds the current session key.
 */
internal open class APIRequest(
    private val client: OkHttpClient,
    private val customHeader: MutableMap<String, String>,
    private val withSessionKey: Boolean
) {
    open fun makeRequestBuilder(path: String): Request.Builder {
        val builder = Request.Builder().url(SendBird.getApiUrl() + path)
        // The key header is added only when enabled and a key exists; custom headers come after
        // it, so a custom header with the same name replaces it.
        if (withSessionKey) APIClient.getInstance().sessionKey?.let { builder.header(StringSet.SessionKey, it) }
        customHeader.forEach { (name, value) -> builder.header(name, value) }
        return builder
    }

    @Throws(SendBirdException::class)
    fun send(method: String, path: String, body: JsonElement?): JsonElement {
        val request = makeRequestBuilder(path)
            .method(method, body?.let { RequestBody.create(JSON, it.toString()) })
            .build()
        return try {
            execute(request)
        } catch (e: SendBirdException) {
            // handleApiException either returns a recovered result, throws its own error, or
            // yields null so that the original exception is rethrown. Errors from its retry are
            // not handled again.
            handleApiException(e, request) ?: throw e
        }
    }

    /**
     * An expired session key is refreshed with a token from the [SessionHandler]
     * and the request retried; null leaves [apiException] to the caller.
     */
    open fun handleApiException(apiException: SendBirdException, request: Request): JsonElement? {
        if (apiException.code != SendBirdError.ERR_SESSION_KEY_EXPIRED) return null
        val handler = SendBird.getSessionHandler() ?: return null
        // The lock is shared by all instances, so concurrent expired requests refresh one at a
        // time.
        synchronized(lock) {
            val apiClient = APIClient.getInstance()
            val currentKey = apiClient.sessionKey
            // Another thread already replaced the key this request carried, so the request is
            // retried with that key instead of asking for a second token.
            if (currentKey != null && currentKey != request.header(StringSet.SessionKey)) {
                return execute(request.newBuilder().header(StringSet.SessionKey, currentKey).build())
            }
            val accessToken = requestAccessToken(handler)
            if (accessToken == null) {
                // A missing token closes the session; returning null lets send rethrow the expiry
                // error.
                SendBird.runOnUIThread { handler.onSessionClosed() }
                return null
            }
            val newKey = try {
                apiClient.refreshSessionKey(accessToken).asJsonObject.get("key").asString
            } catch (e: Exception) {
                val error = e as? SendBirdException ?: SendBirdException(e)
                SendBird.runOnUIThread { handler.onSessionError(error) }
                // This error replaces the expiry error that send's caller receives.
                throw error
            }
            apiClient.sessionKey = newKey
            SendBird.runOnUIThread { handler.onSessionRefreshed() }
            return execute(request.newBuilder().header(StringSet.SessionKey, newKey).build())
        }
    }

    private fun requestAccessToken(handler: SessionHandler): String? {
        // The calling thread blocks until the handler reports through onSuccess; the token it
        // passes may be null.
        val latch = CountDownLatch(1)
        val token = AtomicReference<String?>()
        SendBird.runOnUIThread {
            handler.onSessionTokenRequired(object : SessionTokenRequester {
                override fun onSuccess(accessToken: String?) {
                    token.set(accessToken)
                    latch.countDown()
                }
            })
        }
        latch.await()
        return token.get()
    }

    @Throws(SendBirdException::class)
    private fun execute(request: Request): JsonElement {
        val (successful, text) = try {
            client.newCall(request).execute().use { it.isSuccessful to it.body()?.string().orEmpty() }
        } catch (e: IOException) {
            // An IOException becomes ERR_NETWORK; use closes the response on every path.
            throw SendBirdException(e.message ?: "Network error.", SendBirdError.ERR_NETWORK)
        }
        val json = try {
            JsonParser.parseString(text)
        } catch (e: JsonParseException) {
            throw SendBirdException("Malformed response: $text", SendBirdError.ERR_MALFORMED_DATA)
        }
        // A body with "error": true takes precedence over the HTTP status, so even a 2xx response
        // throws. The exception carries the body's message and its code, or ERR_REQUEST_FAILED
        // when the code is missing.
        val error = json.takeIf { it.isJsonObject }?.asJsonObject?.takeIf { it.get("error")?.asBoolean == true }
        if (error != null) {
            throw SendBirdException(error.get("message")?.asString, error.get("code")?.asInt ?: SendBirdError.ERR_REQUEST_FAILED)
        }
        // A non-2xx response without that error object throws ERR_REQUEST_FAILED carrying the raw
        // text.
        if (!successful) throw SendBirdException("Request failed: $text", SendBirdError.ERR_REQUEST_FAILED)
        return json
    }

    private companion object {
        val JSON: MediaType? = MediaType.parse("application/json; charset=utf-8")
        val lock = Any()
    }
}
