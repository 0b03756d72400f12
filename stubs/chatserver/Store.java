// Part of the in-memory chat server stand-in for tests (see ChatServer.java): the in-memory state, its JSON
// shapes, change-log sequences and the events pushed to sockets.
package chatserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import okhttp3.WebSocket;
import okhttp3.internal.ws.RealWebSocket;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

/**
 * The whole state of the stand-in server, its JSON views and the events it pushes.
 * Callers hold the monitor of the Store while they read or change it.
 */
final class Store {

    /** An error answer: HTTP 400 with {"error":true,"code","message"}. */
    static final class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }

        JsonObject toJson() {
            return json("error", true, "code", code, "message", getMessage());
        }
    }

    static final class User {
        final String id;
        String nickname = "";
        String profileUrl = "";
        String accessToken;
        boolean allowFriendDiscovery;
        long firstConnectedAt;

        User(String id) {
            this.id = id;
        }
    }

    static final class Channel {
        final String url;
        final boolean open;
        String name = "";
        String customType = "";
        String data = "";
        String coverUrl = "";
        long createdAt;
        boolean isSuper, broadcast, isPublic, ephemeral, frozen;
        final Map<String, String> members = new LinkedHashMap<>(); // user id -> "joined" | "invited"
        final Map<String, String> inviters = new HashMap<>();
        final Set<String> operators = new LinkedHashSet<>();
        final Set<String> muted = new LinkedHashSet<>();
        final Set<String> banned = new LinkedHashSet<>();
        final Set<String> hidden = new HashSet<>();
        final Set<String> participants = new LinkedHashSet<>();
        final Map<String, String> metadata = new LinkedHashMap<>();
        final Map<String, Integer> metacounter = new LinkedHashMap<>();
        final Map<String, Long> read = new LinkedHashMap<>();
        final Map<String, Long> delivered = new LinkedHashMap<>();
        final Map<String, Long> offsets = new HashMap<>();
        final Map<String, Integer> unread = new HashMap<>();
        final Map<String, Integer> mentions = new HashMap<>();
        final List<Message> messages = new ArrayList<>(); // ascending by created_at
        final Map<Long, long[]> messageLog = new HashMap<>(); // message id -> {seq, ts, deleted}

        Channel(String url, boolean open) {
            this.url = url;
            this.open = open;
        }

        String type() {
            return open ? "open" : "group";
        }

        String state(String userId) {
            return userId == null ? "none" : members.getOrDefault(userId, "none");
        }

        Message lastMessage() {
            for (int i = messages.size() - 1; i >= 0; i--) {
                Message m = messages.get(i);
                if (m.parentId == 0 || m.replyToChannel) return m;
            }
            return null;
        }
    }

    static final class Message {
        long id, createdAt, updatedAt, parentId, pollId;
        long lastRepliedAt, threadUpdatedAt;
        int replyCount;
        String type, reqId, channelUrl, channelType, text, customType, data, senderId;
        boolean replyToChannel;
        List<String> mentioned = new ArrayList<>();
        JsonObject file;
        final Map<String, LinkedHashSet<String>> reactions = new LinkedHashMap<>();
        final Map<String, Long> reactionTs = new HashMap<>();
    }

    static final class Poll {
        long id, createdAt, updatedAt, closeAt = -1, messageId;
        String title, channelUrl = "", text = "", createdBy;
        boolean anonymous, suggestion, multiple, closed;
        final List<Option> options = new ArrayList<>();
        final Map<String, List<Long>> votes = new LinkedHashMap<>(); // user id -> voted option ids

        Option option(long optionId) {
            for (Option o : options) if (o.id == optionId) return o;
            throw new Failure(400201, "poll option not found: " + optionId);
        }
    }

    static final class Option {
        long id, pollId, createdAt, updatedAt;
        String text, createdBy;
        final Map<String, Long> voters = new LinkedHashMap<>(); // user id -> voted at
    }

    final Map<String, User> users = new HashMap<>();
    final Map<String, Channel> channels = new LinkedHashMap<>();
    final Set<String> deletedUrls = new HashSet<>();
    final Map<Long, Poll> polls = new LinkedHashMap<>();
    final Map<String, String> sessions = new HashMap<>(); // session key -> user id
    final Set<String> expiredKeys = new HashSet<>();
    final Map<String, List<WebSocket>> sockets = new HashMap<>();
    final Map<String, Map<String, long[]>> channelLogs = new HashMap<>(); // user -> url -> {seq, ts, deleted}
    long seq;
    private long clock;
    private long ids;

    /** Strictly increasing epoch milliseconds, so that no two events share a timestamp. */
    long now() {
        clock = Math.max(clock + 1, System.currentTimeMillis());
        return clock;
    }

    long nextId() {
        return ++ids;
    }

    // ---- lookups

    User user(String id) {
        if (id == null || id.isEmpty()) throw new Failure(400110, "user_id is required");
        return users.computeIfAbsent(id, User::new);
    }

    User existingUser(String id) {
        User u = id == null ? null : users.get(id);
        if (u == null) throw new Failure(400201, "user not found: " + id);
        return u;
    }

    Channel channel(String type, String url) {
        Channel c = channels.get(url);
        if (c == null || !c.type().equals(type)) throw new Failure(400201, "channel not found: " + url);
        return c;
    }

    Poll poll(long id) {
        Poll p = polls.get(id);
        if (p == null) throw new Failure(400201, "poll not found: " + id);
        return p;
    }

    Message message(Channel c, long id) {
        for (Message m : c.messages) if (m.id == id) return m;
        throw new Failure(400201, "message not found: " + id);
    }

    String newSession(User u) {
        String key = UUID.randomUUID().toString().replace("-", "");
        sessions.put(key, u.id);
        return key;
    }

    // ---- connections

    /** The LOGI answer for a new socket (registered on success); an unknown user is created. */
    JsonObject login(String userId, String accessToken, WebSocket ws) {
        if (userId == null || userId.isEmpty()) return new Failure(400110, "user_id is required").toJson();
        User u = user(userId);
        if (u.accessToken != null && !u.accessToken.isEmpty() && !u.accessToken.equals(accessToken)) {
            return new Failure(400302, "invalid access token").toJson();
        }
        long ts = now();
        if (u.firstConnectedAt == 0) u.firstConnectedAt = ts;
        sockets.computeIfAbsent(u.id, k -> new ArrayList<>()).add(ws);
        return json("user_id", u.id, "nickname", u.nickname, "profile_url", u.profileUrl, "key", newSession(u),
                "last_connected_at", ts, "back_sync_api_delay_ms", 0, "back_sync_api_call_count", 2,
                "changelog_base_ts", u.firstConnectedAt);
    }

    /** Drops the user's sockets as a network loss would: the client sees a failure, not a close frame. */
    void disconnect(String userId) {
        List<WebSocket> list = sockets.remove(userId);
        if (list != null) list.forEach(Store::drop);
    }

    // A server-side socket has no call to cancel, so the connection under it is closed.
    private static void drop(WebSocket ws) {
        try {
            Field streams = RealWebSocket.class.getDeclaredField("streams");
            streams.setAccessible(true);
            ((RealWebSocket.Streams) streams.get(ws)).source.close();
        } catch (ReflectiveOperationException | IOException | RuntimeException e) {
            ws.close(1001, "disconnected");
        }
    }

    // ---- change logs

    /** Records that the channel changed for its members (and was removed for {@code goneFor}). */
    void touch(Channel c, String... goneFor) {
        if (c.open) return;
        long ts = now();
        for (String u : c.members.keySet()) log(u, c.url, ts, false);
        for (String u : goneFor) log(u, c.url, ts, true);
    }

    void log(String userId, String url, long ts, boolean deleted) {
        channelLogs.computeIfAbsent(userId, k -> new LinkedHashMap<>()).put(url, new long[] {++seq, ts, deleted ? 1 : 0});
    }

    void touchMessage(Channel c, Message m, boolean deleted) {
        c.messageLog.put(m.id, new long[] {++seq, now(), deleted ? 1 : 0});
    }

    // ---- JSON views

    /** A JSON object from name/value pairs; a null value leaves the name out. */
    static JsonObject json(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) put(o, (String) pairs[i], pairs[i + 1]);
        return o;
    }

    static JsonObject json(Map<String, ?> map) {
        JsonObject o = new JsonObject();
        map.forEach((name, value) -> put(o, name, value));
        return o;
    }

    private static void put(JsonObject o, String name, Object value) {
        if (value instanceof JsonElement) o.add(name, (JsonElement) value);
        else if (value instanceof Number) o.addProperty(name, (Number) value);
        else if (value instanceof Boolean) o.addProperty(name, (Boolean) value);
        else if (value != null) o.addProperty(name, value.toString());
    }

    JsonObject userJson(String id) {
        User u = user(id);
        return json("user_id", u.id, "nickname", u.nickname, "profile_url", u.profileUrl);
    }

    JsonArray usersJson(Collection<String> ids) {
        JsonArray a = new JsonArray();
        for (String id : ids) a.add(userJson(id));
        return a;
    }

    JsonObject channelJson(Channel c, String viewer) {
        return c.open ? openJson(c) : groupJson(c, viewer);
    }

    JsonObject openJson(Channel c) {
        return json("channel_url", c.url, "channel_type", "open", "name", c.name, "custom_type", c.customType, "data", c.data,
                "created_at", c.createdAt, "participant_count", c.participants.size(), "freeze", c.frozen);
    }

    JsonObject groupJson(Channel c, String viewer) {
        JsonArray members = new JsonArray();
        c.members.forEach((id, state) -> {
            JsonObject m = userJson(id);
            m.addProperty("state", state);
            m.addProperty("role", c.operators.contains(id) ? "operator" : "none");
            m.addProperty("is_muted", c.muted.contains(id));
            members.add(m);
        });
        Message last = c.lastMessage();
        String inviter = c.inviters.get(viewer);
        return json("channel_url", c.url, "channel_type", "group", "name", c.name, "custom_type", c.customType,
                "data", c.data, "cover_url", c.coverUrl, "created_at", c.createdAt, "is_super", c.isSuper,
                "is_broadcast", c.broadcast, "is_public", c.isPublic, "is_ephemeral", c.ephemeral, "freeze", c.frozen,
                "member_count", c.members.size(), "joined_member_count", c.members.values().stream().filter("joined"::equals).count(),
                "members", members, "member_state", c.state(viewer), "my_role", c.operators.contains(viewer) ? "operator" : "none",
                "unread_message_count", c.unread.getOrDefault(viewer, 0), "unread_mention_count", c.mentions.getOrDefault(viewer, 0),
                "is_hidden", c.hidden.contains(viewer), "last_message", last == null ? null : messageJson(last, viewer),
                "message_offset_timestamp", c.offsets.getOrDefault(viewer, 0L), "metadata", json(c.metadata),
                "metacounter", json(c.metacounter), "read_receipt", json(c.read), "delivery_receipt", json(c.delivered),
                "inviter", inviter == null ? null : userJson(inviter));
    }

    JsonObject messageJson(Message m, String viewer) {
        JsonArray reactions = new JsonArray();
        m.reactions.forEach((key, userIds) -> {
            JsonArray ids = new JsonArray();
            userIds.forEach(ids::add);
            reactions.add(json("key", key, "user_ids", ids, "updated_at", m.reactionTs.get(key)));
        });
        Poll poll = m.type.equals("MESG") ? polls.get(m.pollId) : null;
        return json("type", m.type, "message_id", m.id, "req_id", m.reqId, "channel_url", m.channelUrl,
                "channel_type", m.channelType, "message", m.text, "custom_type", m.customType, "data", m.data,
                "created_at", m.createdAt, "updated_at", m.updatedAt, "user", m.senderId == null ? null : userJson(m.senderId),
                "parent_message_id", m.parentId, "is_reply_to_channel", m.replyToChannel, "thread_info", threadJson(m),
                "reactions", reactions, "mentioned_users", usersJson(m.mentioned),
                "poll", poll == null ? null : pollJson(poll, viewer, false), "file", m.file);
    }

    JsonObject threadJson(Message m) {
        return json("reply_count", m.replyCount, "last_replied_at", m.lastRepliedAt, "updated_at", m.threadUpdatedAt);
    }

    String pollStatus(Poll p) {
        return p.closed || (p.closeAt > 0 && System.currentTimeMillis() >= p.closeAt) ? "closed" : "open";
    }

    JsonObject pollJson(Poll p, String viewer, boolean partialVoters) {
        JsonArray options = new JsonArray();
        for (Option option : p.options) options.add(optionJson(p, option, partialVoters));
        JsonArray voted = new JsonArray();
        p.votes.getOrDefault(viewer, List.of()).forEach(voted::add);
        return json("id", p.id, "title", p.title, "channel_url", p.channelUrl, "data", json("text", p.text),
                "voter_count", p.votes.size(), "options", options, "created_by", p.createdBy, "is_anonymous", p.anonymous,
                "allow_user_suggestion", p.suggestion, "allow_multiple_votes", p.multiple, "created_at", p.createdAt,
                "updated_at", p.updatedAt, "close_at", p.closeAt, "status", pollStatus(p), "voted_option_ids", voted);
    }

    JsonObject optionJson(Poll p, Option option, boolean partialVoters) {
        List<String> voters = p.anonymous ? List.of() : new ArrayList<>(option.voters.keySet());
        return json("id", option.id, "poll_id", option.pollId, "text", option.text, "vote_count", option.voters.size(),
                "created_by", option.createdBy, "created_at", option.createdAt, "updated_at", option.updatedAt,
                "partial_voters", partialVoters ? usersJson(voters.subList(0, Math.min(10, voters.size()))) : null);
    }

    // ---- events

    /** Users who get the events of a channel: members (joined or invited) or participants. */
    Set<String> audience(Channel c) {
        return new LinkedHashSet<>(c.open ? c.participants : c.members.keySet());
    }

    void emit(Collection<String> to, String type, Function<String, JsonObject> body) {
        for (String userId : new LinkedHashSet<>(to)) {
            List<WebSocket> list = sockets.get(userId);
            if (list == null || list.isEmpty()) continue;
            String frame = type + body.apply(userId);
            for (WebSocket ws : list) ws.send(frame);
        }
    }

    /** A channel event: {@code base} plus the channel as each receiver sees it. */
    void channelEvent(Channel c, Collection<String> to, String type, Function<String, JsonObject> base) {
        emit(to, type, u -> {
            JsonObject o = base.apply(u);
            o.add("channel", channelJson(c, u));
            return o;
        });
    }

    void systemEvent(Channel c, String category, JsonObject data, Collection<String> to) {
        emit(to, "SYEV", u -> json("cat", category, "channel_url", c.url, "channel_type", c.type(),
                "channel", category.equals("channel_deleted") ? null : channelJson(c, u), "data", data == null ? json() : data));
    }

    /** {"channel_url","channel_type"} plus the given pairs. */
    JsonObject base(Channel c, Object... pairs) {
        JsonObject o = json(pairs);
        o.addProperty("channel_url", c.url);
        o.addProperty("channel_type", c.type());
        return o;
    }

    /** PEDI to the poll's channel, and a message change-log entry for the message that carries it. */
    void pollChanged(Poll p, boolean removed) {
        Channel c = channels.get(p.channelUrl);
        if (c == null) return;
        for (Message m : c.messages) if (m.id == p.messageId) touchMessage(c, m, false);
        emit(audience(c), "PEDI", u -> removed ? json("id", p.id, "status", "removed", "channel_url", p.channelUrl) : pollJson(p, u, false));
    }
}
