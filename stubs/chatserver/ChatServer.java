/*
 * ChatServer: an in-memory stand-in for the chat server the library talks to, for tests only. It listens on
 * 127.0.0.1 and serves the HTTP API (/v3) and the WebSocket (/ws) of the integration contract; every answer and
 * every pushed event is computed from its state (users, session keys, group and open channels, messages, polls,
 * change logs).
 *
 * A test: server = new ChatServer(); server.start(); set the system properties chat.api.url = server.apiUrl() and
 * chat.ws.url = server.wsUrl(); act as other users or the server side with server.call(method, path, body) (HTTP
 * with the Api-Token); server.disconnectUser(id) drops sockets; server.shutdown() at the end.
 *
 * Auth: "Session-Key" (library) or "Api-Token" + "user_id" (tests; the library's endpoints accept it too).
 * Parameters come from the JSON body, else the query; lists are JSON arrays or comma-separated values.
 * Errors: HTTP 400 {"error":true,"code","message"}: 400108 no/unknown key, 400309 expired key, 400302 bad access
 * token, 400111 bad token, 400201 not found, 400110 bad parameters, 900020 deleted channel or not a member,
 * 900041 muted, 900050 frozen.
 *
 * Server-side endpoints ({url} = /v3/group_channels/{channel_url}; "->" the event pushed; fields are optional
 * unless named first):
 *   POST   /v3/users {user_id, nickname, profile_url, access_token, allow_friend_discovery} (create or update)
 *   PUT    /v3/users/{id} {nickname, profile_url, access_token, allow_friend_discovery}
 *   DELETE /v3/users/{id}/session_key (expires its keys);  POST /v3/users/{id}/disconnect (drops its sockets)
 *   POST   /v3/group_channels {channel_url, name, custom_type, data, cover_url, user_ids (joined), invited_user_ids,
 *          inviter_id, operator_ids, is_super, is_broadcast, is_public, is_ephemeral} -> user_invited for invitees
 *   PUT    {url} {name, custom_type, data, cover_url, is_public} -> channel_changed;  DELETE {url} -> channel_deleted
 *   POST   {url}/invite {user_ids, inviter_id} -> user_invited;  PUT {url}/join {user_id} -> user_joined
 *   PUT    {url}/leave {user_id | user_ids} -> user_left;  PUT {url}/decline {user_id} -> user_declined_invite
 *   PUT    {url}/hide {user_id, hide_previous_messages} -> channel_hidden;  PUT {url}/freeze {freeze} -> channel_frozen
 *          or channel_unfrozen
 *   POST   {url}/operators {operator_ids};  DELETE {url}/operators?operator_ids=a,b -> operators_updated
 *   POST   {url}/mute {user_id};  DELETE {url}/mute/{user_id};  POST {url}/ban {user_id};  DELETE {url}/ban/{user_id}
 *   PUT    {url}/messages/mark_as_read {user_id} -> READ;  PUT {url}/messages/mark_as_delivered {user_id} -> DLVR
 *   POST   {url}/typing {user_id};  DELETE {url}/typing?user_id= -> typing_status_changed
 *   POST|PUT {url}/metadata {metadata:{k:v}};  DELETE {url}/metadata[/{key}]
 *   POST|PUT {url}/metacounter {metacounter:{k:n}, mode: set|increase|decrease};  DELETE {url}/metacounter[/{key}]
 *   POST   /v3/{group|open}_channels/{channel_url}/messages {user_id, message_type MESG|FILE|ADMM (ADMM without
 *          user_id), message, custom_type, data, req_id, parent_message_id, is_reply_to_channel, mentioned_user_ids,
 *          poll_id, url, file_name, file_type, file_size} -> MESG/FILE/ADMM (and MTHD for a reply)
 *   PUT    .../messages/{id} {message, custom_type, data, mentioned_user_ids} -> MEDI;  DELETE .../messages/{id} -> DELM
 *   POST   .../messages/{id}/reactions {user_id, reaction};  DELETE .../reactions?user_id=&reaction= -> MRCT
 *   POST   /v3/open_channels {channel_url, name, custom_type, data, operator_ids};  PUT .../{url}/enter|exit {user_id}
 *   Polls and votes as a user: the library's /v3/polls endpoints with user_id -> PEDI / VOTE.
 *
 * Defaults: my_group_channels show_empty=false, show_frozen=true, member_state_filter=all,
 * order=latest_last_message, limit=20; changelogs show_empty=true, limit=100; messages prev_limit=next_limit=0,
 * include=false, include_reply_type=all. List tokens are offsets, change-log tokens sequence numbers. Message
 * change logs hold edits, deletions, reactions, thread and poll changes (not new messages).
 */
package chatserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class ChatServer {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private static final Logger MOCK_SERVER_LOG = Logger.getLogger(MockWebServer.class.getName());

    static {
        MOCK_SERVER_LOG.setLevel(Level.WARNING); // one INFO line per request is noise in test output
    }

    private final Store store = new Store();
    private final MockWebServer server = new MockWebServer();
    private final OkHttpClient client = new OkHttpClient();
    private final String apiToken;
    private final Map<String, JsonObject> cannedAnswers = new HashMap<>();

    public ChatServer() {
        this(UUID.randomUUID().toString());
    }

    public ChatServer(String apiToken) {
        this.apiToken = apiToken;
    }

    /** Starts on 127.0.0.1 with a free port. */
    public void start() throws IOException {
        start(0);
    }

    public void start(int port) throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return handle(request);
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), port);
    }

    public String apiUrl() {
        return "http://127.0.0.1:" + server.getPort();
    }

    public String wsUrl() {
        return "ws://127.0.0.1:" + server.getPort() + "/ws";
    }

    public String apiToken() {
        return apiToken;
    }

    /** Drops every open socket, then stops the server. */
    public void shutdown() throws IOException {
        synchronized (store) {
            for (String userId : new ArrayList<>(store.sockets.keySet())) store.disconnect(userId);
        }
        client.connectionPool().evictAll();
        server.shutdown();
    }

    /** Drops the user's WebSockets as a network loss would (the client sees a failure). */
    public void disconnectUser(String userId) {
        synchronized (store) {
            store.disconnect(userId);
        }
    }

    /** Number of open WebSockets of a user (a test can wait for a (re)connection with it). */
    public int socketCount(String userId) {
        synchronized (store) {
            return store.sockets.getOrDefault(userId, List.of()).size();
        }
    }

    /**
     * Calls the HTTP API as the server side (Api-Token header). {@code path} is e.g. "/v3/group_channels" (the
     * "/v3" may be left out); for GET the body's fields become query parameters. Returns the JSON answer, which
     * is {"error":true,"code","message"} on failure.
     */
    public JsonObject call(String method, String path, JsonObject body) throws IOException {
        HttpUrl.Builder url = HttpUrl.get(apiUrl() + (path.startsWith("/v3") ? path : "/v3" + path)).newBuilder();
        RequestBody requestBody = null;
        if (method.equals("GET")) {
            if (body != null) {
                for (Map.Entry<String, JsonElement> e : body.entrySet()) url.addQueryParameter(e.getKey(), queryValue(e.getValue()));
            }
        } else {
            requestBody = RequestBody.create(JSON, body == null ? "{}" : body.toString());
        }
        Request request = new Request.Builder().url(url.build()).header("Api-Token", apiToken).method(method, requestBody).build();
        try (Response response = client.newCall(request).execute()) {
            return JsonParser.parseString(response.body().string()).getAsJsonObject();
        }
    }

    /** Answers the next request to {@code path} (e.g. "/v3/polls/1") with {@code answer} as given: a malformed answer. */
    public void answerOnce(String path, JsonObject answer) {
        synchronized (store) {
            cannedAnswers.put(path, answer);
        }
    }

    private static String queryValue(JsonElement value) {
        if (!value.isJsonArray()) return value.getAsString();
        List<String> items = new ArrayList<>();
        value.getAsJsonArray().forEach(item -> items.add(item.getAsString()));
        return String.join(",", items);
    }

    private MockResponse handle(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        if (url.encodedPath().equals("/ws")) {
            return new MockResponse().withWebSocketUpgrade(new Socket(url.queryParameter("user_id"), url.queryParameter("access_token")));
        }
        JsonObject answer;
        int status = 200;
        synchronized (store) {
            try {
                answer = cannedAnswers.remove(url.encodedPath());
                if (answer == null) answer = new Api(store, apiToken, request).handle();
            } catch (Store.Failure e) {
                answer = e.toJson();
                status = 400;
            } catch (RuntimeException e) {
                answer = new Store.Failure(400110, String.valueOf(e)).toJson();
                status = 400;
            }
        }
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(answer.toString());
    }

    /** The server end of one client WebSocket. */
    private final class Socket extends WebSocketListener {
        private final String userId;
        private final String accessToken;

        Socket(String userId, String accessToken) {
            this.userId = userId;
            this.accessToken = accessToken;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            synchronized (store) {
                JsonObject logi = store.login(userId, accessToken, webSocket);
                webSocket.send("LOGI" + logi);
                if (logi.has("error")) webSocket.close(1000, "login failed");
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            // MACK (message acknowledgement) and any other client command need no answer.
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
            forget(webSocket);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            forget(webSocket);
        }

        private void forget(WebSocket webSocket) {
            synchronized (store) {
                List<WebSocket> list = store.sockets.get(userId);
                if (list != null) list.remove(webSocket);
            }
        }
    }
}
