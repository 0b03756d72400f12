// Part of the in-memory chat server stand-in for tests (see ChatServer.java): request routing, authentication,
// users, group channel lists and channel change logs.
package chatserver;

import chatserver.Store.Channel;
import chatserver.Store.Failure;
import chatserver.Store.Message;
import chatserver.Store.User;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import okhttp3.HttpUrl;
import okhttp3.mockwebserver.RecordedRequest;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import static chatserver.Store.json;

/** One HTTP request: authentication, parameters, routing, and the user and channel-list endpoints. */
final class Api {
    final Store s;
    private final String apiToken;
    private final RecordedRequest request;
    private final HttpUrl url;
    private final JsonObject body;
    private final List<String> args = new ArrayList<>();
    private List<String> segments;
    private User actor;

    Api(Store store, String apiToken, RecordedRequest request) {
        this.s = store;
        this.apiToken = apiToken;
        this.request = request;
        this.url = request.getRequestUrl();
        this.segments = url.pathSegments();
        String text = request.getBody().readUtf8();
        JsonElement parsed = text.isBlank() ? null : JsonParser.parseString(text);
        this.body = parsed != null && parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject();
    }

    JsonObject handle() {
        if (!segment(0).equals("v3")) throw new Failure(400201, "unknown path " + url.encodedPath());
        segments = segments.subList(1, segments.size());
        if (at("PUT", "users/*/session_key")) return refreshSessionKey(s.existingUser(arg(0)));
        String token = request.getHeader("Api-Token");
        String key = request.getHeader("Session-Key");
        if (token != null) {
            if (!token.equals(apiToken)) throw new Failure(400108, "invalid api token");
            actor = has("user_id") ? s.user(str("user_id")) : null;
        } else {
            if (key == null || !s.sessions.containsKey(key)) throw new Failure(400108, "missing or unknown session key");
            if (s.expiredKeys.contains(key)) throw new Failure(400309, "session key expired");
            actor = s.users.get(s.sessions.get(key));
        }
        JsonObject answer = route();
        return answer == null ? new JsonObject() : answer;
    }

    private JsonObject route() {
        String head = segment(0);
        if (head.equals("polls")) return new Polls(this).route();
        if (head.equals("group_channels") && at("POST", "group_channels")) return createGroupChannel();
        if (head.equals("open_channels") && at("POST", "open_channels")) return s.openJson(newChannel(true));
        if (head.equals("group_channels") || head.equals("open_channels")) {
            return new Channels(this, head.equals("open_channels") ? "open" : "group").route();
        }
        if (at("POST", "users")) return updateUser(s.user(str("user_id")));
        User u = s.existingUser(segment(1));
        if (at("PUT", "users/*")) return updateUser(u);
        if (at("DELETE", "users/*/session_key")) {
            s.sessions.forEach((key, userId) -> {
                if (userId.equals(u.id)) s.expiredKeys.add(key);
            });
            return null;
        }
        if (at("POST", "users/*/disconnect")) {
            s.disconnect(u.id);
            return null;
        }
        if (at("GET", "users/*/allow_friend_discovery")) return json("allow_friend_discovery", u.allowFriendDiscovery);
        if (at("GET", "users/*/my_group_channels")) return myGroupChannels(u);
        if (at("GET", "users/*/my_group_channels/changelogs")) return channelChangeLogs(u);
        throw new Failure(400201, "unknown endpoint " + request.getMethod() + " " + url.encodedPath());
    }

    // ---- request helpers; a parameter is read from the JSON body, else from the query

    boolean at(String method, String pattern) {
        String[] parts = pattern.split("/");
        if (!request.getMethod().equals(method) || parts.length != segments.size()) return false;
        List<String> found = new ArrayList<>();
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].equals("*")) found.add(segments.get(i));
            else if (!parts[i].equals(segments.get(i))) return false;
        }
        args.clear();
        args.addAll(found);
        return true;
    }

    String arg(int i) {
        return args.get(i);
    }

    long idArg(int i) {
        return parseId(args.get(i));
    }

    /** Path segment {@code i} (after /v3 once routing started). */
    String segment(int i) {
        if (segments.size() <= i) throw new Failure(400201, "unknown endpoint " + request.getMethod() + " " + url.encodedPath());
        return segments.get(i);
    }

    static long parseId(String id) {
        try {
            return Long.parseLong(id);
        } catch (NumberFormatException e) {
            throw new Failure(400110, "not an id: " + id);
        }
    }

    static long token(String token) {
        try {
            return Long.parseLong(token);
        } catch (NumberFormatException e) {
            throw new Failure(400111, "invalid token: " + token);
        }
    }

    boolean has(String name) {
        return str(name) != null;
    }

    String str(String name) {
        JsonElement e = body.get(name);
        if (e != null && !e.isJsonNull()) return e.isJsonPrimitive() ? e.getAsString() : e.toString();
        return url.queryParameter(name);
    }

    String str(String name, String fallback) {
        String v = str(name);
        return v == null ? fallback : v;
    }

    long num(String name, long fallback) {
        String v = str(name, "");
        try {
            return v.isEmpty() ? fallback : Long.parseLong(v);
        } catch (NumberFormatException e) {
            throw new Failure(400110, "not a number: " + name + "=" + v);
        }
    }

    boolean bool(String name, boolean fallback) {
        String v = str(name, "");
        return v.isEmpty() ? fallback : Boolean.parseBoolean(v);
    }

    /** A JSON array in the body, or comma-separated values. */
    List<String> list(String name) {
        List<String> out = new ArrayList<>();
        JsonElement e = body.get(name);
        if (e != null && e.isJsonArray()) {
            e.getAsJsonArray().forEach(item -> out.add(item.getAsString()));
            return out;
        }
        for (String part : str(name, "").split(",")) if (!part.isBlank()) out.add(part.trim());
        return out;
    }

    JsonElement raw(String name) {
        return body.get(name);
    }

    JsonObject obj(String name) {
        JsonElement e = body.get(name);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    User actor() {
        if (actor == null) throw new Failure(400110, "user_id is required");
        return actor;
    }

    String actorId() {
        return actor == null ? null : actor.id;
    }

    /** The page of {@code all} at the offset in "token"; adds "next" (the following offset, or ""). */
    <T> List<T> page(List<T> all, JsonObject answer, int defaultLimit) {
        String token = str("token", "");
        int from = (int) Math.min(all.size(), token.isEmpty() ? 0 : Math.max(0, token(token)));
        int to = (int) Math.min(all.size(), from + Math.max(1, Math.min(100, num("limit", defaultLimit))));
        answer.addProperty("next", to < all.size() ? String.valueOf(to) : "");
        return all.subList(from, to);
    }

    /** Change-log entries after "token" (a sequence number) or from "change_ts", oldest first; adds "has_more", "next". */
    <K> List<Map.Entry<K, long[]>> changes(Map<K, long[]> log, JsonObject answer) {
        String token = str("token", "");
        long after = token.isEmpty() ? -1 : token(token);
        long since = num("change_ts", 0);
        List<Map.Entry<K, long[]>> all = new ArrayList<>();
        for (Map.Entry<K, long[]> e : log.entrySet()) {
            if (after >= 0 ? e.getValue()[0] > after : e.getValue()[1] >= since) all.add(e);
        }
        all.sort(Comparator.comparingLong(e -> e.getValue()[0]));
        List<Map.Entry<K, long[]>> page = all.subList(0, (int) Math.min(all.size(), Math.max(1, num("limit", 100))));
        answer.addProperty("has_more", page.size() < all.size());
        answer.addProperty("next", String.valueOf(page.isEmpty() ? Math.max(after, s.seq) : page.get(page.size() - 1).getValue()[0]));
        return page;
    }

    // ---- users

    private JsonObject updateUser(User u) {
        u.nickname = str("nickname", u.nickname);
        u.profileUrl = str("profile_url", u.profileUrl);
        u.accessToken = str("access_token", u.accessToken);
        u.allowFriendDiscovery = bool("allow_friend_discovery", u.allowFriendDiscovery);
        return s.userJson(u.id);
    }

    private JsonObject refreshSessionKey(User u) {
        if (u.accessToken != null && !u.accessToken.isEmpty() && !u.accessToken.equals(str("access_token"))) {
            throw new Failure(400302, "invalid access token");
        }
        return json("key", s.newSession(u));
    }

    // ---- channel lists

    private JsonObject myGroupChannels(User me) {
        Predicate<Channel> filter = filter(me, false);
        List<Channel> all = new ArrayList<>();
        for (Channel c : s.channels.values()) if (filter.test(c)) all.add(c);
        all.sort(order());
        JsonObject o = new JsonObject();
        JsonArray channels = new JsonArray();
        for (Channel c : page(all, o, 20)) channels.add(s.groupJson(c, me.id));
        o.add("channels", channels);
        return o;
    }

    private JsonObject channelChangeLogs(User me) {
        Predicate<Channel> filter = filter(me, true);
        JsonObject o = new JsonObject();
        JsonArray updated = new JsonArray();
        JsonArray deleted = new JsonArray();
        for (Map.Entry<String, long[]> e : changes(s.channelLogs.getOrDefault(me.id, Map.of()), o)) {
            Channel c = s.channels.get(e.getKey());
            if (e.getValue()[2] == 1 || c == null || c.state(me.id).equals("none")) deleted.add(e.getKey());
            else if (filter.test(c)) updated.add(s.groupJson(c, me.id));
        }
        o.add("updated", updated);
        o.add("deleted", deleted);
        return o;
    }

    private Predicate<Channel> filter(User me, boolean showEmptyByDefault) {
        boolean showEmpty = bool("show_empty", showEmptyByDefault);
        boolean showFrozen = bool("show_frozen", true);
        String memberState = str("member_state_filter", "all");
        String superMode = str("super_mode", "all");
        String publicMode = str("public_mode", "all");
        List<String> customTypes = list("custom_types");
        String prefix = str("custom_type_startswith");
        String name = str("name_contains");
        Set<String> exactly = new HashSet<>(list("members_exactly_in"));
        if (!exactly.isEmpty()) exactly.add(me.id);
        return c -> {
            String state = c.state(me.id);
            return !c.open && !state.equals("none")
                    && !(memberState.equals("joined_only") && !state.equals("joined"))
                    && !(memberState.equals("invited_only") && !state.equals("invited"))
                    && (showEmpty || c.lastMessage() != null)
                    && (showFrozen || !c.frozen)
                    && !(superMode.equals("super") && !c.isSuper)
                    && !(superMode.equals("nonsuper") && (c.isSuper || c.broadcast))
                    && !(superMode.equals("broadcast_only") && !c.broadcast)
                    && !(publicMode.equals("public") && !c.isPublic || publicMode.equals("private") && c.isPublic)
                    && (customTypes.isEmpty() || customTypes.contains(c.customType))
                    && (prefix == null || c.customType.startsWith(prefix))
                    && (name == null || c.name.toLowerCase().contains(name.toLowerCase()))
                    && (exactly.isEmpty() || exactly.equals(c.members.keySet()));
        };
    }

    /** The contract's sort rules; ties by channel_url. */
    private Comparator<Channel> order() {
        Comparator<Channel> byUrl = Comparator.comparing(c -> c.url);
        String key = str("metadata_order_key", "");
        switch (str("order", "latest_last_message")) {
            case "chronological":
                return Comparator.comparingLong((Channel c) -> c.createdAt).reversed().thenComparing(byUrl);
            case "channel_name_alphabetical":
                return Comparator.comparing((Channel c) -> c.name).thenComparing(byUrl);
            case "metadata_value_alphabetical":
                return Comparator.comparing((Channel c) -> c.metadata.getOrDefault(key, "")).thenComparing(byUrl);
            default:
                return Comparator.comparingLong((Channel c) -> {
                    Message last = c.lastMessage();
                    return last == null ? c.createdAt : last.createdAt;
                }).reversed().thenComparing(byUrl);
        }
    }

    // ---- channel creation

    private Channel newChannel(boolean open) {
        String channelUrl = str("channel_url", "");
        if (channelUrl.isEmpty()) channelUrl = (open ? "open_channel_" : "group_channel_") + s.nextId();
        if (s.channels.containsKey(channelUrl)) throw new Failure(400110, "channel_url already exists: " + channelUrl);
        s.deletedUrls.remove(channelUrl);
        Channel c = new Channel(channelUrl, open);
        c.name = str("name", "");
        c.customType = str("custom_type", "");
        c.data = str("data", "");
        c.coverUrl = str("cover_url", "");
        c.createdAt = s.now();
        for (String id : list("operator_ids")) c.operators.add(s.user(id).id);
        s.channels.put(channelUrl, c);
        return c;
    }

    private JsonObject createGroupChannel() {
        Channel c = newChannel(false);
        c.isSuper = bool("is_super", false);
        c.broadcast = bool("is_broadcast", false);
        c.isPublic = bool("is_public", false);
        c.ephemeral = bool("is_ephemeral", false);
        for (String id : list("user_ids")) c.members.put(s.user(id).id, "joined");
        String inviter = has("inviter_id") ? s.user(str("inviter_id")).id : null;
        List<String> invited = new ArrayList<>();
        for (String id : list("invited_user_ids")) {
            if (c.members.putIfAbsent(s.user(id).id, "invited") != null) continue;
            if (inviter != null) c.inviters.put(id, inviter);
            invited.add(id);
        }
        s.touch(c);
        if (!invited.isEmpty()) s.systemEvent(c, "user_invited", invitation(inviter, invited), s.audience(c));
        return s.groupJson(c, actorId());
    }

    JsonObject invitation(String inviter, List<String> invitees) {
        return json("inviter", inviter == null ? null : s.userJson(inviter), "invitees", s.usersJson(invitees));
    }
}
