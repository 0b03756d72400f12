/*
 * Builds the paths, query strings and JSON bodies for poll, message, channel and user endpoints
 * and sends each as a blocking request through APIRequest, returning the parsed response. One
 * eager singleton holds the OkHttpClient that every request here shares. It also holds the session
 * key, which APIRequest puts into its header and writes back after a refresh. User-scoped paths
 * need a connected current user. The private query helper takes alternating keys and values and
 * drops null and empty values, so callers pass null for an optional parameter.
 */
package com.sendbird.android;

import android.net.Uri;
import android.text.TextUtils;

import com.sendbird.android.shadow.com.google.gson.JsonArray;
import com.sendbird.android.shadow.com.google.gson.JsonElement;
import com.sendbird.android.shadow.com.google.gson.JsonObject;
import com.sendbird.android.shadow.okhttp3.OkHttpClient;
import com.sendbird.android.utils.GsonExtensionsKt;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

final class APIClient {
    private static final APIClient INSTANCE = new APIClient();

    private final OkHttpClient client = new OkHttpClient();
    /**
     * This field is volatile so that a key written on one worker thread, for example after a
     * refresh, is seen by requests built on other threads.
     */
    private volatile String sessionKey;

    private APIClient() {}

    static APIClient getInstance() {
        return INSTANCE;
    }

    String getSessionKey() {
        return sessionKey;
    }

    void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    JsonElement createPoll(PollParams params) throws SendBirdException {
        return send("POST", "/v3/polls", pollBody(params));
    }

    JsonElement getPoll(PollRetrievalParams params) throws SendBirdException {
        // show_partial_voter_list is sent as "true" or "false"; of these two parameters, only a
        // null or empty channel URL is left out.
        return send("GET", query(pollPath(params.getPollId()), "channel_url", params.getChannelUrl(),
                "show_partial_voter_list", params.showPartialVoters()), null);
    }

    JsonElement updatePoll(long pollId, PollParams params) throws SendBirdException {
        return send("PUT", pollPath(pollId), pollBody(params));
    }

    JsonElement closePoll(long pollId) throws SendBirdException {
        // An empty JSON object is sent because OkHttp rejects a PUT without a request body.
        return send("PUT", pollPath(pollId) + "/close", new JsonObject());
    }

    JsonElement deletePoll(long pollId) throws SendBirdException {
        return send("DELETE", pollPath(pollId), null);
    }

    JsonElement addPollOption(long pollId, String channelUrl, String text) throws SendBirdException {
        return send("POST", pollPath(pollId) + "/options", json("channel_url", channelUrl, "text", text));
    }

    JsonElement votePoll(long pollId, Iterable<Long> optionIds, String channelUrl) throws SendBirdException {
        JsonArray ids = new JsonArray();
        for (Long id : optionIds) {
            ids.add(id);
        }
        return send("PUT", pollPath(pollId) + "/vote", json("channel_url", channelUrl, "option_ids", ids));
    }

    JsonElement listPolls(String channelUrl, String token, int limit) throws SendBirdException {
        // A null or empty token is omitted from the query; limit always appears, even as 0.
        return send("GET", query("/v3/polls", "channel_url", channelUrl, "token", token, "limit", limit), null);
    }

    JsonElement getPollOption(long pollId, long optionId, String channelUrl) throws SendBirdException {
        return send("GET", query(optionPath(pollId, optionId), "channel_url", channelUrl), null);
    }

    JsonElement getPollOptionVoters(long pollId, long optionId, String channelUrl, String token, int limit)
            throws SendBirdException {
        return send("GET", query(optionPath(pollId, optionId) + "/voters",
                "channel_url", channelUrl, "token", token, "limit", limit), null);
    }

    JsonElement updatePollOption(long pollId, long optionId, String channelUrl, String text) throws SendBirdException {
        return send("PUT", optionPath(pollId, optionId), json("channel_url", channelUrl, "text", text));
    }

    JsonElement deletePollOption(long pollId, long optionId, String channelUrl) throws SendBirdException {
        return send("DELETE", query(optionPath(pollId, optionId), "channel_url", channelUrl), null);
    }

    JsonElement messageList(boolean isOpenChannel, String channelUrl, long parentMessageId, Long messageId, long ts,
                            int prevLimit, int nextLimit, boolean inclusive, boolean reverse, String messageType,
                            Collection<String> customTypes, Collection<String> senderUserIds,
                            boolean showSubchannelMessagesOnly, MessagePayloadFilter payloadFilter,
                            ReplyTypeFilter replyTypeFilter, boolean checkingContinuousMessages) throws SendBirdException {
        // message_ts is sent only when messageId is null, so an id takes precedence over the
        // timestamp: messageId 42 with ts 1000 sends message_id=42 and no message_ts. A
        // parentMessageId of 0 is dropped, and empty customTypes or senderUserIds collections
        // vanish from the query. replyTypeFilter must be non-null because its value is read
        // unconditionally.
        return send("GET", query(channelPath(isOpenChannel, channelUrl) + "/messages",
                "message_ts", messageId == null ? ts : null, "message_id", messageId,
                "prev_limit", prevLimit, "next_limit", nextLimit, "include", inclusive, "reverse", reverse,
                "message_type", messageType, "custom_types", customTypes, "sender_ids", senderUserIds,
                "include_reply_type", replyTypeFilter.getValue(),
                "show_subchannel_messages_only", showSubchannelMessagesOnly,
                "parent_message_id", parentMessageId == 0 ? null : parentMessageId,
                "checking_continuous_messages", checkingContinuousMessages), null);
    }

    JsonElement getMyGroupChannels(Map<String, String> queryParams) throws SendBirdException {
        // Every entry of queryParams is appended in the map's order, apart from empty values; the
        // call throws before sending if no user is connected.
        return send("GET", query(userPath() + "/my_group_channels", queryParams), null);
    }

    JsonElement getMyGroupChannelChangeLogs(Map<String, String> queryParams) throws SendBirdException {
        return send("GET", query(userPath() + "/my_group_channels/changelogs", queryParams), null);
    }

    JsonElement getChannel(boolean isOpenChannel, String channelUrl) throws SendBirdException {
        return send("GET", channelPath(isOpenChannel, channelUrl), null);
    }

    JsonElement sendMessage(boolean isOpenChannel, String channelUrl, JsonObject body) throws SendBirdException {
        return send("POST", channelPath(isOpenChannel, channelUrl) + "/messages", body);
    }

    JsonElement getMessageChangeLogs(boolean isOpenChannel, String channelUrl, String token, long changeTs)
            throws SendBirdException {
        // change_ts is only a fallback: it is sent when token is null or empty; otherwise the
        // token alone selects the page.
        return send("GET", query(channelPath(isOpenChannel, channelUrl) + "/messages/changelogs",
                "token", token, "change_ts", TextUtils.isEmpty(token) ? changeTs : null), null);
    }

    JsonElement getParticipants(String channelUrl, String token, int limit) throws SendBirdException {
        return send("GET", query(channelPath(true, channelUrl) + "/participants", "token", token, "limit", limit), null);
    }

    JsonElement getAllowFriendDiscovery() throws SendBirdException {
        return send("GET", userPath() + "/allow_friend_discovery", null);
    }

    JsonElement refreshSessionKey(String accessToken) throws SendBirdException {
        // This request is built directly rather than through send. APIRequest.handleApiException
        // calls it while holding its lock and reads "key" from the result.
        return new SessionAPIRequest(client, new HashMap<String, String>())
                .send("PUT", userPath() + "/session_key", json("access_token", accessToken));
    }

    private JsonElement send(String method, String path, JsonElement body) throws SendBirdException {
        // A fresh APIRequest is made per call, with the session key enabled and no custom headers;
        // a SendBirdException from the server or the network propagates to the caller.
        return new APIRequest(client, new HashMap<String, String>(), true).send(method, path, body);
    }

    private static String userPath() throws SendBirdException {
        // Throws ERR_CONNECTION_REQUIRED before any request when no user is current. The user id
        // is URI-encoded so that an id with slashes or spaces stays one path segment.
        User user = SendBird.getCurrentUser();
        if (user == null) {
            throw new SendBirdException("Connection must be made first.", SendBirdError.ERR_CONNECTION_REQUIRED);
        }
        return "/v3/users/" + Uri.encode(user.getUserId());
    }

    private static String channelPath(boolean isOpenChannel, String channelUrl) {
        // The channel URL is encoded whole, so "a/b" becomes "a%2Fb" and stays a single segment.
        return (isOpenChannel ? "/v3/open_channels/" : "/v3/group_channels/") + Uri.encode(channelUrl);
    }

    private static String pollPath(long pollId) {
        return "/v3/polls/" + pollId;
    }

    private static String optionPath(long pollId, long optionId) {
        return pollPath(pollId) + "/options/" + optionId;
    }

    private static JsonObject pollBody(PollParams params) {
        // data is wrapped as {"text": data} only when present; the other fields are passed to json
        // as they are.
        return json("title", params.getTitle(), "options", params.getOptions(),
                "data", params.getData() == null ? null : json("text", params.getData()),
                "is_anonymous", params.isAnonymous(), "allow_user_suggestion", params.allowsUserSuggestion(),
                "allow_multiple_votes", params.allowsMultipleVotes(), "close_at", params.getCloseAt());
    }

    private static JsonObject json(Object... keyValues) {
        JsonObject obj = new JsonObject();
        // keyValues must alternate a String key and its value; an odd count reads past the array
        // end, and a non-String key fails the cast.
        for (int i = 0; i < keyValues.length; i += 2) {
            GsonExtensionsKt.addIfNonNull(obj, (String) keyValues[i], keyValues[i + 1]);
        }
        return obj;
    }

    private static String query(String path, Object... keyValues) {
        // LinkedHashMap keeps the parameters in argument order; a repeated key keeps its first
        // position but takes the last value.
        Map<String, Object> params = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            params.put((String) keyValues[i], keyValues[i + 1]);
        }
        return query(path, params);
    }

    private static String query(String path, Map<String, ?> params) {
        StringBuilder builder = new StringBuilder(path);
        for (Map.Entry<String, ?> param : params.entrySet()) {
            Object value = param.getValue();
            // Collections become comma-joined text and null becomes empty. Empty text, including
            // an empty collection, is skipped, so ["a","b"] gives custom_types=a%2Cb.
            String text = value instanceof Collection ? TextUtils.join(",", (Collection<?>) value) : value == null ? "" : value.toString();
            if (!text.isEmpty()) {
                // The first parameter actually written gets '?' because the builder's length still
                // equals the path's; later ones get '&'. For example, path /v3/polls with
                // channel_url c1, token null and limit 20 gives /v3/polls?channel_url=c1&limit=20.
                builder.append(builder.length() == path.length() ? '?' : '&')
                        .append(Uri.encode(param.getKey())).append('=').append(Uri.encode(text));
            }
        }
        return builder.toString();
    }
}
