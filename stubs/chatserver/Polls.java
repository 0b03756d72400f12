// Part of the in-memory chat server stand-in for tests (see ChatServer.java): the poll endpoints.
package chatserver;

import chatserver.Store.Channel;
import chatserver.Store.Failure;
import chatserver.Store.Message;
import chatserver.Store.Option;
import chatserver.Store.Poll;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import static chatserver.Store.json;

/** Endpoints under /v3/polls. */
final class Polls {
    private final Api r;
    private final Store s;

    Polls(Api request) {
        this.r = request;
        this.s = request.s;
    }

    JsonObject route() {
        if (r.at("POST", "polls")) return create();
        if (r.at("GET", "polls")) return list();
        Poll p = s.poll(Api.parseId(r.segment(1)));
        if (r.at("GET", "polls/*")) return view(p);
        if (r.at("PUT", "polls/*")) return update(p);
        if (r.at("DELETE", "polls/*")) {
            s.polls.remove(p.id);
            s.pollChanged(p, true);
            return null;
        }
        if (r.at("PUT", "polls/*/close")) {
            p.closed = true;
            return changed(p);
        }
        if (r.at("PUT", "polls/*/vote")) return vote(p);
        if (r.at("POST", "polls/*/options")) {
            open(p);
            addOption(p, text());
            return changed(p);
        }
        Option option = p.option(Api.parseId(r.segment(3)));
        if (r.at("GET", "polls/*/options/*")) return s.optionJson(p, option, false);
        if (r.at("PUT", "polls/*/options/*")) {
            option.text = text();
            option.updatedAt = s.now();
            return changed(p);
        }
        if (r.at("DELETE", "polls/*/options/*")) {
            p.options.remove(option);
            p.votes.values().forEach(ids -> ids.remove(Long.valueOf(option.id)));
            p.votes.values().removeIf(List::isEmpty);
            return changed(p);
        }
        if (r.at("GET", "polls/*/options/*/voters")) {
            JsonObject o = new JsonObject();
            o.addProperty("vote_count", option.voters.size());
            List<String> voters = p.anonymous ? List.of() : new ArrayList<>(option.voters.keySet());
            o.add("voters", s.usersJson(r.page(voters, o, 20)));
            return o;
        }
        throw new Failure(400201, "unknown poll endpoint");
    }

    private JsonObject view(Poll p) {
        return s.pollJson(p, r.actorId(), r.bool("show_partial_voter_list", false));
    }

    private JsonObject changed(Poll p) {
        p.updatedAt = s.now();
        s.pollChanged(p, false);
        return view(p);
    }

    private void open(Poll p) {
        if (s.pollStatus(p).equals("closed")) throw new Failure(400110, "poll is closed: " + p.id);
    }

    private String text() {
        String text = r.str("text", "");
        if (text.isEmpty()) throw new Failure(400110, "text is required");
        return text;
    }

    private void addOption(Poll p, String text) {
        Option option = new Option();
        option.id = s.nextId();
        option.pollId = p.id;
        option.text = text;
        option.createdBy = r.actor().id;
        option.createdAt = option.updatedAt = s.now();
        p.options.add(option);
    }

    private JsonObject create() {
        Poll p = new Poll();
        p.id = s.nextId();
        p.createdBy = r.actor().id;
        p.createdAt = s.now();
        p.channelUrl = r.str("channel_url", "");
        if (!p.channelUrl.isEmpty() && !s.channels.containsKey(p.channelUrl)) throw new Failure(400201, "channel not found: " + p.channelUrl);
        apply(p);
        List<String> texts = r.list("options");
        if (p.title == null || p.title.isEmpty() || texts.isEmpty()) throw new Failure(400110, "title and options are required");
        for (String text : texts) addOption(p, text);
        p.updatedAt = p.createdAt;
        s.polls.put(p.id, p);
        return view(p);
    }

    private JsonObject update(Poll p) {
        if (r.str("title", p.title).isEmpty()) throw new Failure(400110, "title should not be empty");
        apply(p);
        return changed(p);
    }

    private void apply(Poll p) {
        p.title = r.str("title", p.title);
        JsonElement data = r.raw("data");
        if (data != null && data.isJsonObject() && data.getAsJsonObject().has("text")) p.text = data.getAsJsonObject().get("text").getAsString();
        else if (data != null && data.isJsonPrimitive()) p.text = data.getAsString();
        p.anonymous = r.bool("is_anonymous", p.anonymous);
        p.suggestion = r.bool("allow_user_suggestion", p.suggestion);
        p.multiple = r.bool("allow_multiple_votes", p.multiple);
        p.closeAt = r.num("close_at", p.closeAt);
    }

    private JsonObject list() {
        String channelUrl = r.str("channel_url", "");
        List<Poll> all = new ArrayList<>();
        for (Poll p : s.polls.values()) if (p.channelUrl.equals(channelUrl)) all.add(p);
        JsonObject o = new JsonObject();
        JsonArray polls = new JsonArray();
        for (Poll p : r.page(all, o, 10)) polls.add(s.pollJson(p, r.actorId(), false));
        o.add("polls", polls);
        return o;
    }

    /** Replaces the actor's votes with "option_ids" (empty: cancels them) and pushes VOTE. */
    private JsonObject vote(Poll p) {
        open(p);
        List<Long> chosen = new ArrayList<>();
        for (String id : new LinkedHashSet<>(r.list("option_ids"))) chosen.add(p.option(Api.parseId(id)).id);
        if (!p.multiple && chosen.size() > 1) throw new Failure(400110, "poll does not allow multiple votes");
        String u = r.actor().id;
        long ts = s.now();
        List<Long> before = p.votes.getOrDefault(u, List.of());
        JsonArray counts = new JsonArray();
        for (Option option : p.options) {
            boolean chosenNow = chosen.contains(option.id);
            if (before.contains(option.id) == chosenNow) continue;
            if (chosenNow) option.voters.put(u, ts);
            else option.voters.remove(u);
            option.updatedAt = ts;
            counts.add(json("option_id", option.id, "vote_count", option.voters.size()));
        }
        if (chosen.isEmpty()) p.votes.remove(u);
        else p.votes.put(u, chosen);
        p.updatedAt = ts;
        Channel c = s.channels.get(p.channelUrl);
        if (c != null) {
            for (Message m : c.messages) if (m.id == p.messageId) s.touchMessage(c, m, false);
            JsonObject event = json("poll_id", p.id, "channel_url", p.channelUrl, "ts", ts, "updated_vote_counts", counts);
            s.emit(s.audience(c), "VOTE", v -> event);
        }
        return view(p);
    }
}
