// Part of the in-memory chat server stand-in for tests (see ChatServer.java): group and open channel endpoints:
// messages, membership, receipts, metadata.
package chatserver;

import chatserver.Store.Channel;
import chatserver.Store.Failure;
import chatserver.Store.Message;
import chatserver.Store.Poll;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static chatserver.Store.json;

/** Endpoints under /v3/group_channels/{url} and /v3/open_channels/{url}. */
final class Channels {
    private final Api r;
    private final Store s;
    private final String type;

    Channels(Api request, String type) {
        this.r = request;
        this.s = request.s;
        this.type = type;
    }

    JsonObject route() {
        if (r.at("POST", "*/*/messages")) return send(r.arg(1));
        Channel c = s.channel(type, r.segment(1));
        if (r.at("GET", "*/*")) return view(c);
        if (r.at("PUT", "*/*")) return update(c);
        if (r.at("DELETE", "*/*")) return delete(c);
        if (r.at("GET", "*/*/messages")) return list(c);
        if (r.at("GET", "*/*/messages/changelogs")) return messageChangeLogs(c);
        if (r.at("PUT", "*/*/messages/mark_as_read")) return markRead(c, r.actor().id);
        if (r.at("PUT", "*/*/messages/mark_as_delivered")) return markDelivered(c, r.actor().id);
        if (r.at("PUT", "*/*/messages/*")) return edit(c, s.message(c, r.idArg(2)));
        if (r.at("DELETE", "*/*/messages/*")) return deleteMessage(c, s.message(c, r.idArg(2)));
        if (r.at("POST", "*/*/messages/*/reactions")) return react(c, s.message(c, r.idArg(2)), true);
        if (r.at("DELETE", "*/*/messages/*/reactions")) return react(c, s.message(c, r.idArg(2)), false);
        if (r.at("GET", "*/*/participants")) {
            JsonObject o = new JsonObject();
            o.add("participants", s.usersJson(r.page(new ArrayList<>(c.participants), o, 20)));
            return o;
        }
        if (r.at("PUT", "*/*/enter")) return participate(c, r.actor().id, true);
        if (r.at("PUT", "*/*/exit")) return participate(c, r.actor().id, false);
        if (r.at("POST", "*/*/invite")) return invite(c);
        if (r.at("PUT", "*/*/join")) return join(c, r.actor().id);
        if (r.at("PUT", "*/*/leave")) return leave(c, r.has("user_ids") ? r.list("user_ids") : List.of(r.actor().id));
        if (r.at("PUT", "*/*/decline")) return decline(c, r.actor().id);
        if (r.at("PUT", "*/*/hide")) return hide(c, r.actor().id, r.bool("hide_previous_messages", false));
        if (r.at("PUT", "*/*/freeze")) return freeze(c, r.bool("freeze", true));
        if (r.at("POST", "*/*/operators")) return operators(c, true);
        if (r.at("DELETE", "*/*/operators")) return operators(c, false);
        if (r.at("POST", "*/*/mute")) return restrict(c, r.actor().id, "user_muted");
        if (r.at("DELETE", "*/*/mute/*")) return restrict(c, s.existingUser(r.arg(2)).id, "user_unmuted");
        if (r.at("POST", "*/*/ban")) return restrict(c, r.actor().id, "user_banned");
        if (r.at("DELETE", "*/*/ban/*")) return restrict(c, s.existingUser(r.arg(2)).id, "user_unbanned");
        if (r.at("POST", "*/*/typing")) return typing(c, true);
        if (r.at("DELETE", "*/*/typing")) return typing(c, false);
        if (r.at("POST", "*/*/metadata") || r.at("PUT", "*/*/metadata")) return putMeta(c, "metadata");
        if (r.at("POST", "*/*/metacounter") || r.at("PUT", "*/*/metacounter")) return putMeta(c, "metacounter");
        if (r.at("DELETE", "*/*/metadata")) return deleteMeta(c, "metadata", new ArrayList<>(c.metadata.keySet()));
        if (r.at("DELETE", "*/*/metacounter")) return deleteMeta(c, "metacounter", new ArrayList<>(c.metacounter.keySet()));
        if (r.at("DELETE", "*/*/metadata/*")) return deleteMeta(c, "metadata", List.of(r.arg(2)));
        if (r.at("DELETE", "*/*/metacounter/*")) return deleteMeta(c, "metacounter", List.of(r.arg(2)));
        throw new Failure(400201, "unknown channel endpoint");
    }

    private JsonObject view(Channel c) {
        return s.channelJson(c, r.actorId());
    }

    private JsonObject event(Channel c, String category, JsonObject data, Set<String> to) {
        s.systemEvent(c, category, data, to);
        return view(c);
    }

    private JsonObject user(String userId) {
        return json("user", s.userJson(userId));
    }

    private void memberCountChanged(Channel c) {
        if (c.isSuper) s.systemEvent(c, "member_count_changed", null, s.audience(c));
    }

    // ---- channel state

    private JsonObject update(Channel c) {
        c.name = r.str("name", c.name);
        c.customType = r.str("custom_type", c.customType);
        c.data = r.str("data", c.data);
        c.coverUrl = r.str("cover_url", c.coverUrl);
        c.isPublic = r.bool("is_public", c.isPublic);
        s.touch(c);
        return event(c, "channel_changed", null, s.audience(c));
    }

    private JsonObject delete(Channel c) {
        s.channels.remove(c.url);
        s.deletedUrls.add(c.url);
        long ts = s.now();
        for (String u : c.members.keySet()) s.log(u, c.url, ts, true);
        s.systemEvent(c, "channel_deleted", null, s.audience(c));
        return null;
    }

    private JsonObject participate(Channel c, String u, boolean enter) {
        if (enter && c.banned.contains(u)) throw new Failure(900020, "user is banned from " + c.url);
        if (enter) c.participants.add(u);
        else c.participants.remove(u);
        return view(c);
    }

    private JsonObject invite(Channel c) {
        String inviter = r.str("inviter_id", r.actorId());
        List<String> invited = new ArrayList<>();
        for (String id : r.list("user_ids")) {
            if (c.banned.contains(id) || c.members.putIfAbsent(s.user(id).id, "invited") != null) continue;
            if (inviter != null) c.inviters.put(id, inviter);
            invited.add(id);
        }
        if (invited.isEmpty()) return view(c);
        s.touch(c);
        s.systemEvent(c, "user_invited", r.invitation(inviter, invited), s.audience(c));
        memberCountChanged(c);
        return view(c);
    }

    private JsonObject join(Channel c, String u) {
        if (c.banned.contains(u)) throw new Failure(900020, "user is banned from " + c.url);
        if (!c.isPublic && !c.state(u).equals("invited")) throw new Failure(400110, "not invited to a private channel");
        c.members.put(u, "joined");
        s.touch(c);
        s.systemEvent(c, "user_joined", user(u), s.audience(c));
        memberCountChanged(c);
        return view(c);
    }

    /** Removes a member; the channel turns "deleted" in that member's change log. */
    private void remove(Channel c, String u) {
        c.members.remove(u);
        c.hidden.remove(u);
        c.unread.remove(u);
        c.mentions.remove(u);
        s.touch(c, u);
    }

    private JsonObject leave(Channel c, List<String> leaving) {
        for (String u : leaving) {
            if (c.state(u).equals("none")) continue;
            Set<String> to = s.audience(c);
            remove(c, u);
            s.systemEvent(c, "user_left", user(u), to);
        }
        memberCountChanged(c);
        return view(c);
    }

    private JsonObject decline(Channel c, String u) {
        if (!c.state(u).equals("invited")) throw new Failure(400110, "user is not invited to " + c.url);
        Set<String> to = s.audience(c);
        String inviter = c.inviters.remove(u);
        remove(c, u);
        event(c, "user_declined_invite", json("inviter", inviter == null ? null : s.userJson(inviter), "invitee", s.userJson(u)), to);
        memberCountChanged(c);
        return view(c);
    }

    private JsonObject hide(Channel c, String u, boolean previous) {
        c.hidden.add(u);
        if (previous) {
            c.offsets.put(u, s.now());
            c.unread.remove(u);
            c.mentions.remove(u);
        }
        s.log(u, c.url, s.now(), false);
        return event(c, "channel_hidden", json("hide_previous_messages", previous, "allow_auto_unhide", true), Set.of(u));
    }

    private JsonObject freeze(Channel c, boolean freeze) {
        c.frozen = freeze;
        s.touch(c);
        return event(c, freeze ? "channel_frozen" : "channel_unfrozen", null, s.audience(c));
    }

    private JsonObject operators(Channel c, boolean add) {
        for (String id : r.list("operator_ids")) {
            if (add) c.operators.add(s.user(id).id);
            else c.operators.remove(id);
        }
        s.touch(c);
        return event(c, "operators_updated", json("operators", s.usersJson(c.operators)), s.audience(c));
    }

    /** Mute, unmute, ban or unban {@code u}; the event category names the change. */
    private JsonObject restrict(Channel c, String u, String category) {
        Set<String> to = s.audience(c);
        switch (category) {
            case "user_muted" -> c.muted.add(u);
            case "user_unmuted" -> c.muted.remove(u);
            case "user_banned" -> {
                c.banned.add(u);
                c.participants.remove(u);
                if (!c.state(u).equals("none")) remove(c, u);
                to.add(u);
            }
            default -> c.banned.remove(u);
        }
        s.touch(c);
        event(c, category, user(u), to);
        if (category.equals("user_banned")) memberCountChanged(c);
        return view(c);
    }

    private JsonObject typing(Channel c, boolean typing) {
        JsonObject data = user(r.actor().id);
        data.addProperty("is_typing", typing);
        return event(c, "typing_status_changed", data, s.audience(c));
    }

    /** Sets metadata, or metacounters (mode set|increase|decrease); new keys are "created", others "updated". */
    private JsonObject putMeta(Channel c, String kind) {
        boolean counters = kind.equals("metacounter");
        String mode = r.str("mode", "set");
        JsonObject created = new JsonObject();
        JsonObject updated = new JsonObject();
        for (Map.Entry<String, JsonElement> e : r.obj(kind).entrySet()) {
            String key = e.getKey();
            boolean isNew;
            if (counters) {
                int amount = e.getValue().getAsInt();
                Integer old = c.metacounter.get(key);
                int base = old == null ? 0 : old;
                isNew = old == null;
                c.metacounter.put(key, mode.equals("increase") ? base + amount : mode.equals("decrease") ? base - amount : amount);
            } else {
                isNew = c.metadata.put(key, e.getValue().getAsString()) == null;
            }
            (isNew ? created : updated).add(key, counters ? json(c.metacounter).get(key) : json(c.metadata).get(key));
        }
        String prefix = counters ? "metacounters_" : "metadata_";
        s.touch(c);
        if (created.size() > 0) s.systemEvent(c, prefix + "created", json(kind, created), s.audience(c));
        if (updated.size() > 0) s.systemEvent(c, prefix + "updated", json(kind, updated), s.audience(c));
        return json(kind, counters ? json(c.metacounter) : json(c.metadata));
    }

    private JsonObject deleteMeta(Channel c, String kind, List<String> keys) {
        JsonArray gone = new JsonArray();
        for (String key : keys) {
            if ((kind.equals("metadata") ? c.metadata.remove(key) : c.metacounter.remove(key)) != null) gone.add(key);
        }
        if (gone.size() == 0) return null;
        s.touch(c);
        s.systemEvent(c, kind.equals("metadata") ? "metadata_deleted" : "metacounters_deleted", json("keys", gone), s.audience(c));
        return null;
    }

    private JsonObject markRead(Channel c, String u) {
        long ts = s.now();
        c.read.put(u, ts);
        c.unread.remove(u);
        c.mentions.remove(u);
        s.touch(c);
        s.channelEvent(c, s.audience(c), "READ", v -> s.base(c, "user", s.userJson(u), "ts", ts));
        return json("ts", ts);
    }

    private JsonObject markDelivered(Channel c, String u) {
        long ts = s.now();
        c.delivered.put(u, ts);
        s.touch(c);
        s.channelEvent(c, s.audience(c), "DLVR", v -> s.base(c, "updated", json(u, ts)));
        return json("ts", ts);
    }

    // ---- messages

    private JsonObject send(String channelUrl) {
        Channel c = s.channels.get(channelUrl);
        if (c == null || !c.type().equals(type)) {
            if (s.deletedUrls.contains(channelUrl)) throw new Failure(900020, "channel is deleted: " + channelUrl);
            throw new Failure(400201, "channel not found: " + channelUrl);
        }
        String kind = r.str("message_type", "MESG");
        String sender = kind.equals("ADMM") ? null : r.actor().id;
        if (sender != null) {
            if (!c.open && !c.state(sender).equals("joined")) throw new Failure(900020, "not a member of " + channelUrl);
            if (c.muted.contains(sender)) throw new Failure(900041, "user is muted");
            if (c.frozen && !c.operators.contains(sender)) throw new Failure(900050, "channel is frozen");
        }
        Message m = new Message();
        m.id = s.nextId();
        m.type = kind;
        m.reqId = r.str("req_id", "");
        m.channelUrl = channelUrl;
        m.channelType = type;
        m.text = r.str("message", "");
        m.customType = r.str("custom_type", "");
        m.data = r.str("data", "");
        m.senderId = sender;
        m.createdAt = s.now();
        m.parentId = r.num("parent_message_id", 0);
        m.replyToChannel = r.bool("is_reply_to_channel", false);
        for (String id : r.list("mentioned_user_ids")) m.mentioned.add(s.user(id).id);
        Message parent = m.parentId > 0 ? s.message(c, m.parentId) : null;
        m.pollId = r.num("poll_id", 0);
        if (m.pollId > 0) {
            Poll p = s.poll(m.pollId);
            if (p.channelUrl.isEmpty()) p.channelUrl = channelUrl;
            p.messageId = m.id;
        }
        if (kind.equals("FILE")) {
            m.file = json("url", r.str("url", ""), "name", r.str("file_name", ""), "type", r.str("file_type", ""), "size", r.num("file_size", 0));
        }
        c.messages.add(m);
        if (parent != null) threadChanged(c, parent);
        if (!c.open && (m.parentId == 0 || m.replyToChannel)) {
            c.members.forEach((u, state) -> {
                if (u.equals(sender) || !state.equals("joined")) return;
                c.unread.merge(u, 1, Integer::sum);
                if (m.mentioned.contains(u)) c.mentions.merge(u, 1, Integer::sum);
            });
            c.hidden.clear();
            if (sender != null) {
                c.read.put(sender, m.createdAt); // sending reads the channel
                c.unread.remove(sender);
                c.mentions.remove(sender);
            }
        }
        s.touch(c);
        Set<String> to = s.audience(c);
        to.remove(sender);
        s.channelEvent(c, to, kind, u -> s.messageJson(m, u));
        return s.messageJson(m, r.actorId());
    }

    private void threadChanged(Channel c, Message parent) {
        parent.replyCount = 0;
        parent.lastRepliedAt = 0;
        for (Message m : c.messages) {
            if (m.parentId != parent.id) continue;
            parent.replyCount++;
            parent.lastRepliedAt = Math.max(parent.lastRepliedAt, m.createdAt);
        }
        parent.threadUpdatedAt = s.now();
        s.touchMessage(c, parent, false);
        JsonObject event = s.base(c, "parent_message_id", parent.id, "thread_info", s.threadJson(parent));
        s.emit(s.audience(c), "MTHD", u -> event);
    }

    /** Messages around "message_ts" (or "message_id"): prev_limit older, those at the ts when include, next_limit newer. */
    private JsonObject list(Channel c) {
        String viewer = r.actorId();
        long offset = c.offsets.getOrDefault(viewer, 0L);
        long anchor = r.has("message_id") ? s.message(c, r.num("message_id", 0)).createdAt : r.num("message_ts", Long.MAX_VALUE);
        boolean include = r.bool("include", false);
        String kind = r.str("message_type", "");
        List<String> customTypes = r.list("custom_types");
        List<String> senders = r.list("sender_ids");
        String replyType = r.str("include_reply_type", "all").toLowerCase();
        long parentId = r.num("parent_message_id", 0);
        List<Message> before = new ArrayList<>();
        List<Message> result = new ArrayList<>();
        List<Message> after = new ArrayList<>();
        for (Message m : c.messages) {
            if (m.createdAt <= offset) continue;
            if (!kind.isEmpty() && !m.type.equals(kind)) continue;
            if (!customTypes.isEmpty() && !customTypes.contains("*") && !customTypes.contains(m.customType)) continue;
            if (!senders.isEmpty() && !senders.contains(m.senderId)) continue;
            if (parentId > 0 ? m.parentId != parentId
                    : m.parentId != 0 && (replyType.equals("none") || replyType.equals("only_reply_to_channel") && !m.replyToChannel)) {
                continue;
            }
            if (m.createdAt < anchor) before.add(m);
            else if (m.createdAt > anchor) after.add(m);
            else if (include) result.add(m);
        }
        int prev = (int) Math.max(0, r.num("prev_limit", 0));
        int next = (int) Math.max(0, r.num("next_limit", 0));
        result.addAll(0, before.subList(Math.max(0, before.size() - prev), before.size()));
        result.addAll(after.subList(0, Math.min(next, after.size())));
        if (r.bool("reverse", false)) Collections.reverse(result);
        JsonArray messages = new JsonArray();
        for (Message m : result) messages.add(s.messageJson(m, viewer));
        return json("messages", messages);
    }

    private JsonObject messageChangeLogs(Channel c) {
        JsonObject o = new JsonObject();
        JsonArray updated = new JsonArray();
        JsonArray deleted = new JsonArray();
        for (Map.Entry<Long, long[]> e : r.changes(c.messageLog, o)) {
            Message m = e.getValue()[2] == 1 ? null : c.messages.stream().filter(x -> x.id == e.getKey()).findFirst().orElse(null);
            if (m != null) updated.add(s.messageJson(m, r.actorId()));
            else deleted.add(json("message_id", e.getKey(), "deleted_at", e.getValue()[1]));
        }
        o.add("updated", updated);
        o.add("deleted", deleted);
        return o;
    }

    private JsonObject edit(Channel c, Message m) {
        m.text = r.str("message", m.text);
        m.customType = r.str("custom_type", m.customType);
        m.data = r.str("data", m.data);
        if (r.has("mentioned_user_ids")) {
            m.mentioned = new ArrayList<>();
            for (String id : r.list("mentioned_user_ids")) m.mentioned.add(s.user(id).id);
        }
        m.updatedAt = s.now();
        s.touchMessage(c, m, false);
        if (m == c.lastMessage()) s.touch(c);
        s.channelEvent(c, s.audience(c), "MEDI", u -> s.messageJson(m, u));
        return s.messageJson(m, r.actorId());
    }

    private JsonObject deleteMessage(Channel c, Message m) {
        boolean wasLast = m == c.lastMessage();
        c.messages.remove(m);
        s.touchMessage(c, m, true);
        for (Message parent : new ArrayList<>(c.messages)) if (parent.id == m.parentId) threadChanged(c, parent);
        if (wasLast) s.touch(c);
        s.channelEvent(c, s.audience(c), "DELM", u -> s.base(c, "msg_id", m.id));
        return null;
    }

    private JsonObject react(Channel c, Message m, boolean add) {
        String u = r.actor().id;
        String key = r.str("reaction", "");
        if (key.isEmpty()) throw new Failure(400110, "reaction is required");
        LinkedHashSet<String> users = m.reactions.computeIfAbsent(key, k -> new LinkedHashSet<>());
        boolean changed = add ? users.add(u) : users.remove(u);
        if (users.isEmpty()) m.reactions.remove(key);
        long ts = s.now();
        JsonObject event = s.base(c, "msg_id", m.id, "reaction", key, "user_id", u, "operation", add ? "ADD" : "DELETE", "updated_at", ts);
        if (!changed) return event;
        m.reactionTs.put(key, ts);
        s.touchMessage(c, m, false);
        s.emit(s.audience(c), "MRCT", v -> event);
        return event;
    }
}
