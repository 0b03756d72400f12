/*
 * Exercises separate library helpers against the local server and in isolation. The checks cover
 * paging of open-channel participants with its in-progress and unknown-channel errors, round trips
 * of restricted users through JSON and serialized bytes, nesting in a Gson helper, equal
 * timestamps in a sorted message list, and an app-style flow that initialises, connects, creates a
 * poll, loads group channels and wires two views. Results arrive through callbacks, so each check
 * collects strings into lists and waits on them with await. The shown list and the channels
 * collection are per-test state, and the collection is disposed after each test.
 */
package com.sendbird.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import chatserver.ChatServer;
import com.garrilor.views.MobirollerShowcaseView;
import com.garrilor.views.MobirollerSliderView;
import com.mobiroller.core.R;
import com.sendbird.android.handlers.InitResultHandler;
import com.sendbird.android.shadow.com.google.gson.JsonObject;
import com.sendbird.android.shadow.com.google.gson.JsonParser;
import com.sendbird.android.utils.GsonExtensionsKt;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class HelpersAndExampleTest extends ChatTestSupport {
    /**
     * Filled from the poll and channel callbacks and from a click listener in readmeExample; it is
     * compared as a set, so the order in which those callbacks arrive does not matter.
     */
    private final List<String> shown = new ArrayList<>();
    private GroupChannelCollection channels;

    @After
    public void disposeCollection() {
        // Null in every test except readmeExample, and also there if connect never reached the
        // point where the collection is built.
        if (channels != null) channels.dispose();
    }

    /** Runs one page of the query; answers the user ids, or the error code as a string. */
    private static List<String> next(UserListQuery query) throws InterruptedException {
        // Successes and failures share one list, so callers compare a single value: an empty page
        // gives [] and an unknown channel gives ["400201"].
        List<String> out = new ArrayList<>();
        boolean[] done = {false};
        query.next((users, e) -> {
            if (e != null) out.add(String.valueOf(e.getCode()));
            else users.forEach(u -> out.add(u.getUserId()));
            done[0] = true;
        });
        await("participants", () -> done[0]);
        return out;
    }

    @Test
    public void participantListQueryPagesAnOpenChannel() throws Exception {
        start(false, "alice", "bob", "carol");
        connect("alice");
        server.call("POST", "/v3/open_channels", json("{'channel_url':'lobby','name':'Lobby'}"));
        for (String u : List.of("alice", "bob", "carol")) {
            server.call("PUT", "/v3/open_channels/lobby/enter", json("{'user_id':'" + u + "'}"));
        }
        ParticipantListQuery query = ParticipantListQuery.create("lobby");
        // With a limit of 2 and three participants, the first page holds two users, the second
        // holds carol, and a third call returns nothing.
        query.setLimit(2);
        List<String> busy = new ArrayList<>();
        // This first request is still in flight while the next call below is made; its callback
        // records the page size or the error code.
        query.next((users, e) -> busy.add(String.valueOf(e == null ? users.size() : e.getCode())));
        // A second next before the first page arrives is answered at once with
        // ERR_QUERY_IN_PROGRESS instead of a page.
        assertEquals(List.of(String.valueOf(SendBirdError.ERR_QUERY_IN_PROGRESS)), next(query));
        await("first page", () -> busy.size() == 1);
        assertEquals(List.of("2"), busy);
        // hasNext stays true after a full page of 2 out of 3.
        assertTrue(query.hasNext());
        assertEquals(List.of("carol"), next(query));
        assertFalse(query.hasNext());
        // Once hasNext is false, next answers an empty list rather than an error.
        assertEquals(List.of(), next(query));
        // An open channel the server does not know answers error code 400201 through the same
        // callback.
        assertEquals(List.of("400201"), next(ParticipantListQuery.create("nowhere")));
    }

    @Test
    public void restrictedUserKeepsItsRestrictionThroughJsonAndBytes() {
        // Every RestrictionType value goes through the loop, so each one is checked by the same
        // round trip.
        for (RestrictionType type : RestrictionType.values()) {
            // Built with the library's shaded Gson, the type that newInstance takes; the
            // comparison below is of whole objects, so toJson must reproduce every field,
            // including the empty profile_url and end_at.
            JsonObject obj = JsonParser.parseString("{\"user_id\":\"bob\",\"nickname\":\"Bob\",\"profile_url\":\"\","
                    + "\"restriction_type\":\"" + type.getValue() + "\",\"description\":\"spam\",\"end_at\":1700000000000}")
                    .getAsJsonObject();
            User user = RestrictedUser.Companion.newInstance(obj, type);
            assertEquals(obj, user.toJson());
            // serialize and then buildFromSerializedData must give back the same JSON and the same
            // toString as the original.
            RestrictedUser back = RestrictedUser.buildFromSerializedData(user.serialize());
            assertEquals(obj, back.toJson());
            assertEquals(user.toString(), back.toString());
        }
    }

    /** Lists of lists or maps keep those items; messages of one millisecond are all kept. */
    @Test
    public void helpersKeepNestedItemsAndMessagesOfOneMillisecond() {
        JsonObject body = new JsonObject();
        // The value is a list holding a list and a map; the expected text shows them kept as a
        // nested JSON array and object rather than dropped.
        GsonExtensionsKt.addIfNonNull(body, "k", List.of(List.of(1), Map.of("a", "b")));
        assertEquals("{\"k\":[[1],{\"a\":\"b\"}]}", body.toString());

        // Both messages below have created_at 5 and differ only in req_id; size 2 shows the list
        // keeps both rather than treating equal timestamps as one message.
        SortedMessageList messages = new SortedMessageList(SortOrder.DESC);
        for (String reqId : List.of("r1", "r2")) {
            messages.add(BaseMessage.createMessage(JsonParser.parseString("{\"type\":\"MESG\",\"req_id\":\"" + reqId
                    + "\",\"channel_url\":\"c\",\"created_at\":5,\"user\":{\"user_id\":\"a\"}}"), null, null));
        }
        assertEquals(2, messages.size());
    }

    @Test
    public void readmeExample() throws Exception {
        // The server is set up by hand because init comes inside the example with its own app id;
        // assigning the field still lets stopChat clean up.
        server = new ChatServer();
        server.start();
        System.setProperty("chat.api.url", server.apiUrl());
        System.setProperty("chat.ws.url", server.wsUrl());
        server.call("POST", "/v3/users", json("{'user_id':'alice'}"));
        // The channel holds only alice, so loading channels lists exactly one, named Team.
        server.call("POST", "/v3/group_channels", json("{'channel_url':'team','name':'Team','user_ids':['alice']}"));
        server.call("POST", "/v3/group_channels/team/messages", json("{'user_id':'alice','message_type':'MESG','message':'hi'}"));
        Context context = RuntimeEnvironment.getApplication();

        // README example: start
        SendBird.init("my-app", context, false, new InitResultHandler() {
            public void onMigrationStarted() {}
            public void onInitFailed(SendBirdException e) {}
            // connect is called only after init succeeds; init and connect errors are ignored, so
            // a failure shows up as the await below timing out.
            public void onInitSucceed() {
                SendBird.connect("alice", null, (user, e) -> {
                    if (e != null) return;
                    PollParams params = new PollParams.Builder().title("Lunch?").options(List.of("Soup", "Pizza")).build();
                    Poll.create(params, (poll, e1) -> shown.add(e1 == null ? "poll " + poll.getTitle() : "no poll"));
                    // Kept in the field so disposeCollection releases it after the test.
                    channels = new GroupChannelCollection.Builder().build();
                    channels.loadMore((list, e2) -> {
                        if (list != null) list.forEach(c -> shown.add("channel " + c.getName()));
                    });
                });
            }
        });
        MobirollerShowcaseView showcase = new MobirollerShowcaseView(context);
        showcase.setOnSeeAllClickListener(v -> shown.add("see all"));
        MobirollerSliderView slider = new MobirollerSliderView(context);
        // README example: end

        await("poll and channels", () -> shown.size() == 2);
        // performClick returns true only when a click listener is attached, and that listener adds
        // "see all" to shown.
        assertTrue(showcase.findViewById(R.id.category_see_all_linear_layout).performClick());
        assertEquals(Set.of("poll Lunch?", "channel Team", "see all"), new HashSet<>(shown));
        assertNotNull(slider.findViewById(R.id.slider_view_pager));
    }
}
