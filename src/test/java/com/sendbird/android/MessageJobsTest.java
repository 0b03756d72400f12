/*
 * Drives the library's message jobs against the local server with local caching on. It covers
 * MessageSyncManager fetching message chunks, MessageAutoResender sending pending messages after
 * connect, the upsert, load and delete rules of MessageDataSource, removal of failed messages, and
 * message change logs. listen registers a sync lifecycle callback and a local message handler
 * under the key "t" that record into syncs and events, and forget removes both after each test so
 * the shared singletons do not carry them into other tests. Helpers create channels and messages
 * through the server API, turn server JSON into library messages, and fetch a channel the way the
 * library caches it; assertions then read counts, the stored chunk row and callback order.
 */
package com.sendbird.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sendbird.android.handlers.MessageChangeLogsHandler;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/** Message sync, auto-resend, the local message cache, failed messages and message change logs. */
public class MessageJobsTest extends ChatTestSupport {
    /**
     * Both lists are synchronized because callbacks append to them while the test thread reads
     * them in await and assertions.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final List<String> syncs = Collections.synchronizedList(new ArrayList<>());
    private final MessageDataSource ds = MessageDataSource.getInstance();

    @After
    public void forget() {
        MessageSyncManager.INSTANCE.removeLifecycleCallback("t");
        ds.removeLocalMessageHandler("t");
    }

    /** Records sync starts/ends in {@link #syncs}, cache notifications in {@link #events}. */
    private void listen() {
        MessageSyncManager.INSTANCE.addLifecycleCallback("t", new MessageSyncManager.MessageSyncLifecycleCallback() {
            public void started(GroupChannel c) {
                syncs.add("started:" + c.getUrl());
            }

            public void finished(GroupChannel c, Exception e) {
                // An error is appended to the entry, so an exact "finished:url" only matches a
                // sync that ended without one.
                syncs.add("finished:" + c.getUrl() + (e == null ? "" : e));
            }
        });
        ds.addLocalMessageHandler("t", new MessageDataSource.LocalMessageHandler() {
            public void onUpsert(MessageUpsertResult r) {
                // Entries read like "PENDING_CREATED:r1": the upsert type, then the message's
                // request id.
                events.add(r.getType() + ":" + r.getUpsertedMessage().getRequestId());
            }

            public void onCancelled(BaseMessage m) {
            }
        });
    }

    private String channel(String extra) throws Exception {
        // Every channel gets users a and b, and the server chooses the url. extra is spliced into
        // the object, so it must start with a comma, as in ",'is_super':true".
        return server.call("POST", "/v3/group_channels", json("{'user_ids':['a','b']" + extra + "}")).get("channel_url").getAsString();
    }

    private JsonObject send(String url, String user, String text, String extra) throws Exception {
        // extra is spliced in the same way, so it also starts with a comma, as in
        // ",'custom_type':'t1'".
        return server.call("POST", "/v3/group_channels/" + url + "/messages", json("{'user_id':'" + user + "','message':'" + text + "'" + extra + "}"));
    }

    private static long id(JsonObject message) {
        return message.get("message_id").getAsLong();
    }

    private JsonArray serverMessages(String url) {
        try {
            // Asks for up to 50 messages after timestamp 0, which takes in every message these
            // tests send to a channel; the IOException is rethrown unchecked so this can be called
            // inside await lambdas.
            return server.call("GET", "/v3/group_channels/" + url + "/messages", json("{'message_ts':0,'next_limit':50}")).getAsJsonArray("messages");
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    private static BaseMessage msg(JsonElement o) {
        // Server replies are plain Gson, while createMessage takes the library's shaded Gson, so
        // the element is re-parsed from its text.
        return BaseMessage.createMessage(com.sendbird.android.shadow.com.google.gson.JsonParser.parseString(o.toString()), null, null);
    }

    /** A message of user a not yet sent (pending) or that failed to send. */
    private static BaseMessage local(String url, String reqId, String status) {
        // sending_status chooses pending or failed, and the message text equals the request id, so
        // texts and reqIds give the same strings.
        return msg(json("{'type':'MESG','req_id':'" + reqId + "','channel_url':'" + url + "','message':'" + reqId + "','created_at':"
                + System.currentTimeMillis() + ",'user':{'user_id':'a'},'sending_status':'" + status + "'}"));
    }

    /** The channel as the library fetches and caches it. */
    private static GroupChannel fresh(String url) throws Exception {
        // Fetches the channel over the library's API client and upserts it into ChannelDataSource,
        // so later cache and DB lookups, such as assertChunk, find it.
        return (GroupChannel) ChannelDataSource.getInstance().upsert(BaseChannel.ChannelType.GROUP, APIClient.getInstance().getChannel(false, url), false);
    }

    private void sync(GroupChannel ch, int fetchCount) throws Exception {
        // Cleared first so a finished entry from an earlier sync of the same channel cannot end
        // the wait early.
        syncs.clear();
        MessageSyncManager.INSTANCE.add(Collections.singletonList(ch), fetchCount);
        // startsWith also matches a finish that carries an error, so the wait ends either way; the
        // next assertion then fails and prints the whole list.
        await("sync", () -> syncs.stream().anyMatch(e -> e.startsWith("finished:" + ch.getUrl())));
        assertTrue(syncs.toString(), syncs.contains("finished:" + ch.getUrl()));
    }

    private static String texts(List<? extends BaseMessage> messages) {
        return messages.stream().map(BaseMessage::getMessage).collect(Collectors.joining(","));
    }

    private static String reqIds(List<BaseMessage> messages) {
        return messages.stream().map(BaseMessage::getRequestId).collect(Collectors.joining(","));
    }

    private void assertChunk(String url, long oldest, long latest, boolean prevDone) {
        // Reads the chunk from the stored channel row rather than from memory, so it checks what a
        // restart would find.
        MessageChunk chunk = DB.getDB().getChannelDao().get(url).getMessageChunk();
        assertEquals(oldest, chunk.getOldestTs());
        assertEquals(latest, chunk.getLatestTs());
        assertEquals(prevDone, chunk.getPrevSyncDone());
    }

    @Test
    public void messageSyncJob() throws Exception {
        start(true, "a", "b");
        String url = channel("");
        List<Long> ts = new ArrayList<>();
        // ts keeps creation times in sending order, so ts.get(0) is m1 and ts.get(2) is m3.
        for (int i = 1; i <= 3; i++) ts.add(send(url, "a", "m" + i, "").get("created_at").getAsLong());
        connect("a");
        listen();
        sync(fresh(url), 2); // no chunk yet: one chunk of the latest messages
        assertEquals(2, ds.getMessageCount(url));
        // Fetch count 2 with no chunk takes the latest two, m2 and m3: oldest ts[1], latest ts[2],
        // and the older side not yet done.
        assertChunk(url, ts.get(1), ts.get(2), false);

        for (int i = 4; i <= 8; i++) ts.add(send(url, "a", "m" + i, "").get("created_at").getAsLong());
        ChannelDataSource.getInstance().clearMemoryCache(); // as after a restart: the chunk comes from the row
        ChannelDataSource.getInstance().loadAll();
        sync(fresh(url), 2); // next chunks until the last message
        // m4 to m8 are fetched on the newer side, two at a time, up to the last message: 2 + 5 = 7
        // cached, latest ts[7].
        assertEquals(7, ds.getMessageCount(url));
        assertChunk(url, ts.get(1), ts.get(7), false);
        sync(fresh(url), 10); // fewer cached than one fetch: prev again, down to the first message
        assertEquals(8, ds.getMessageCount(url));
        // A fetch of 10 gets only m1 on the older side; fewer than asked for marks the older side
        // done, with the oldest now ts[0].
        assertChunk(url, ts.get(0), ts.get(7), true);
    }

    @Test
    public void messageSyncLimitsAndPriority() throws Exception {
        start(true, "a", "b");
        String url = channel(",'is_super':true");
        List<Long> ts = new ArrayList<>();
        for (int i = 1; i <= 16; i++) {
            if (i == 7) {
                connect("a");
                listen();
                sync(fresh(url), 1); // super channel, no chunk: 1 + 4 prev loops
                assertEquals(5, ds.getMessageCount(url));
                // s1 to s6 exist; a fetch of 1 takes s6 plus four older loops of one (s5 to s2): 5
                // cached, oldest ts[1], latest ts[5].
                assertChunk(url, ts.get(1), ts.get(5), false);
            }
            ts.add(send(url, "a", "s" + i, "").get("created_at").getAsLong());
        }
        sync(fresh(url), 1); // prev already holds a loop; next: 4 loops, no more
        assertEquals(9, ds.getMessageCount(url));
        // s7 to s16 arrive, but only four newer loops run, adding s7 to s10: 9 cached, latest
        // ts[9], oldest unchanged.
        assertChunk(url, ts.get(1), ts.get(9), false);

        // runFirst puts its channel ahead of those added before and after it
        GroupChannel c0 = fresh(channel("")), c1 = fresh(channel("")), c2 = fresh(channel(""));
        // Stopping lets all three channels queue before any sync starts, so the start order comes
        // from the queue alone.
        MessageSyncManager.INSTANCE.stop();
        syncs.clear();
        MessageSyncManager.INSTANCE.add(Collections.singletonList(c0), 1);
        MessageSyncManager.INSTANCE.runFirst(c2);
        Thread.sleep(2); // a later creation time, which alone would put c1 first
        MessageSyncManager.INSTANCE.add(Collections.singletonList(c1), 1);
        MessageSyncManager.INSTANCE.start(1);
        // Waits for all three to finish so no running sync carries over into teardown.
        await("3 syncs", () -> syncs.stream().filter(e -> e.startsWith("finished")).count() == 3);
        assertEquals("started:" + c2.getUrl(), syncs.get(0));
    }

    @Test
    public void autoResendJob() throws Exception {
        start(true, "a", "b");
        String url = channel("");
        listen();
        // Registered before connecting; register returns true when the message is accepted.
        assertTrue(MessageAutoResender.INSTANCE.register(local(url, "r1", "pending"))); // offline
        init(true);
        init(true); // a new start loads each stored message once
        assertEquals(1, ds.loadAllPendingMessages().size());
        assertEquals(1, MessageAutoResender.INSTANCE.getRegisteredQueue$chat_library().size());
        connect("a");
        // Both conditions must hold: the resend queue is drained and the handler has been told
        // that r1 succeeded.
        await("resent", () -> MessageAutoResender.INSTANCE.getRegisteredQueue$chat_library().isEmpty()
                && events.contains("PENDING_TO_SUCCEEDED:r1"));
        // Exactly two notifications: the pending copy is created and then succeeds, with no failed
        // step in between.
        assertEquals("[PENDING_CREATED:r1, PENDING_TO_SUCCEEDED:r1]", events.toString());
        assertEquals("r1", serverMessages(url).get(0).getAsJsonObject().get("req_id").getAsString());
        // One message on the server, so the resend did not send r1 twice.
        assertEquals(1, serverMessages(url).size());
        GroupChannel ch = fresh(url);
        assertTrue(ds.loadPendingMessages(ch).isEmpty());
        assertEquals(1, ds.getMessageCount(url));
        // Long.MAX_VALUE with 5 previous and 0 next loads the newest stored messages.
        BaseMessage stored = ds.loadMessages(Long.MAX_VALUE, ch, MessageListParams.createMessageListParamsWithoutFilter(5, 0)).get(0);
        assertEquals("r1", stored.getRequestId());
        assertEquals(BaseMessage.SendingStatus.SUCCEEDED, stored.getSendingStatus());
    }

    @Test
    public void autoResendOutcomes() throws Exception {
        start(true, "a", "b");
        String gone = channel(""), muted = channel(""), ok = channel("");
        // User a is muted in this channel, so m1 cannot be sent there.
        server.call("POST", "/v3/group_channels/" + muted + "/mute", json("{'user_id':'a'}"));
        MessageAutoResender.INSTANCE.register(local(ok, "c1", "pending"));
        // c1 stays in the ok channel's failed list; it is checked below with
        // isAutoResendRegistered false.
        MessageAutoResender.INSTANCE.cancelAll(); // c1 failed, never sent

        connect("a");
        // Caching gone first means b's message is stored for it, giving a count of 1 before the
        // delete.
        fresh(gone);
        send(gone, "b", "hello", "");
        await("received", () -> ds.getMessageCount(gone) == 1);
        boolean[] done = {false};
        // Offline from here, so the three registrations below wait for the next connect.
        SendBird.disconnect(() -> done[0] = true);
        await("disconnect", () -> done[0]);
        // The channel is deleted on the server while offline, so the library still holds it and
        // its message at this point.
        server.call("DELETE", "/v3/group_channels/" + gone, null);
        MessageAutoResender.INSTANCE.register(local(gone, "g1", "pending"));
        MessageAutoResender.INSTANCE.register(local(muted, "m1", "pending"));
        MessageAutoResender.INSTANCE.register(local(ok, "o1", "pending"));
        connect("a");
        // o1 reaching the server shows the resend has run; the outcomes for gone and muted are
        // checked after it.
        await("o1 sent", () -> serverMessages(ok).size() == 1);
        assertEquals("o1", serverMessages(ok).get(0).getAsJsonObject().get("req_id").getAsString());
        // deleted channel: dropped with its messages
        assertNull(ChannelDataSource.getInstance().getChannelFromCache(gone));
        assertNull(DB.getDB().getChannelDao().get(gone));
        assertEquals(0, ds.getMessageCount(gone));
        // muted: not resendable, kept as failed
        BaseMessage failed = ds.loadFailedMessages(fresh(muted)).get(0);
        assertEquals("m1", failed.getRequestId());
        assertEquals(900041, failed.mErrorCode);
        BaseMessage cancelled = ds.loadFailedMessages(fresh(ok)).get(0);
        assertEquals("c1", cancelled.getRequestId());
        assertFalse(cancelled.isAutoResendRegistered());

        // a failed channel fetch (server busy) is no deleted channel: the message waits for the next try
        String busy = channel("");
        // answerOnce makes the next request to this channel's path return an error body once;
        // later fetches of it succeed.
        server.answerOnce("/v3/group_channels/" + busy, json("{'error':true,'message':'busy'}"));
        MessageAutoResender.INSTANCE.register(local(busy, "b1", "pending"));
        MessageAutoResender.INSTANCE.register(local(busy, "b2", "pending"));
        // Both messages are sent despite the first fetch failing, and b1 is stored first on the
        // server.
        await("both sent", () -> serverMessages(busy).size() == 2);
        assertEquals("b1", serverMessages(busy).get(0).getAsJsonObject().get("req_id").getAsString());
    }

    @Test
    public void messageCacheJob() throws Exception {
        start(true, "a", "b");
        String url = channel("");
        connect("a");
        GroupChannel ch = fresh(url);
        long pid = id(send(url, "b", "p", ""));
        // b reacts to p; the reply sent next gives p a thread.
        server.call("POST", "/v3/group_channels/" + url + "/messages/" + pid + "/reactions", json("{'user_id':'b','reaction':'up'}"));
        send(url, "b", "r", ",'parent_message_id':" + pid);
        // Waits until the cached parent shows child messages, that is, until the reply's thread
        // info has been applied to it.
        await("thread info", () -> ds.getMessage(pid) != null && ds.getMessage(pid).hasChildMessages());
        var p = ds.getMessage(pid).toJson().getAsJsonObject();
        assertEquals("up", p.getAsJsonArray("reactions").get(0).getAsJsonObject().get("key").getAsString());
        assertEquals(1, p.getAsJsonObject("thread_info").get("reply_count").getAsInt());
        // With default params only "p" loads; the thread reply r is not part of the channel list.
        assertEquals("p", load(ch, Long.MAX_VALUE, 10, 0, q -> { }));
    }

    @Test
    public void messageCacheUpsertRules() throws Exception {
        start(true, "a");
        String url = channel("");
        connect("a");
        listen();
        GroupChannel ch = fresh(url);
        // local copies change status by request id; another local message is left alone
        ds.upsert(local(url, "q1", "pending"));
        ds.upsert(local(url, "q2", "pending"));
        // Same request id as the first q1, so that copy changes from pending to failed while q2
        // stays pending.
        ds.upsert(local(url, "q1", "failed"));
        assertTrue(SendBird.isUsingLocalCaching());
        // Reads the DAO directly, so the stored rows, and not only memory, hold one pending and
        // one failed copy.
        assertEquals("q2", reqIds(DB.getDB().getMessageDao().loadPendingMessages(ch)));
        assertEquals("q1", reqIds(DB.getDB().getMessageDao().loadFailedMessages(ch)));
        assertEquals("q1", reqIds(ds.loadFailedMessages(ch)));
        ds.upsert(local(url, "q1", "pending"));
        // The server copy of q1 carries req_id q1, so it replaces the local copy: q2 stays
        // pending, none are failed, and the count of 2 is q2 plus the sent q1.
        ds.upsert(msg(send(url, "a", "q1", ",'req_id':'q1'")));
        assertEquals("q2", reqIds(ds.loadPendingMessages(ch)));
        assertEquals("", reqIds(ds.loadFailedMessages(ch)));
        assertEquals(2, ds.getMessageCount(url));
        // Five notifications in order, one for each status change of q1 and q2 above.
        await("notified", () -> events.size() == 5);
        assertEquals("[PENDING_CREATED:q1, PENDING_CREATED:q2, PENDING_TO_FAILED:q1, FAILED_TO_PENDING:q1, PENDING_TO_SUCCEEDED:q1]",
                events.toString());

        // an older copy neither overwrites the stored message nor reaches its replies
        JsonObject parent = send(url, "a", "p", "");
        long pid = id(parent);
        long cid = id(send(url, "a", "c", ",'parent_message_id':" + pid));
        JsonArray all = serverMessages(url); // q1, p (1 reply), c
        server.call("PUT", "/v3/group_channels/" + url + "/messages/" + pid, json("{'message':'p2'}"));
        await("edit received", () -> ds.getMessage(pid) != null);
        // The list mixes a stale c, the edited p and a stale p; p keeps "p2", so an older copy
        // neither overwrites it nor changes c's parent info.
        ds.upsertAll(Arrays.asList(msg(all.get(2)), ds.getMessage(pid), msg(all.get(1))));
        assertEquals("p2", ds.getMessage(pid).getMessage());
        var info = ds.getMessage(cid).toJson().getAsJsonObject().getAsJsonObject("parent_message_info");
        assertEquals("p2", info.get("message").getAsString());

        // deletes: up to a ts (inclusive), then the whole channel with its local copies
        ds.deleteAllBefore(url, parent.get("created_at").getAsLong());
        assertEquals(1, ds.getMessageCount(url));
        ds.deleteAll(url);
        assertEquals(0, ds.getMessageCount(url));
        assertTrue(ds.loadPendingMessages(ch).isEmpty());
    }

    private String load(GroupChannel ch, long ts, int prev, int next, Consumer<MessageListParams> set) {
        MessageListParams params = new MessageListParams();
        // Sizes are counted on each side of the ts passed to loadMessages.
        params.setPreviousResultSize(prev);
        params.setNextResultSize(next);
        set.accept(params);
        return texts(ds.loadMessages(ts, ch, params));
    }

    @Test
    public void loadMessagesParams() throws Exception {
        start(true, "a", "b");
        String url = channel("");
        send(url, "a", "1", ",'custom_type':'t1'");
        send(url, "b", "2", ",'custom_type':'t2'");
        server.call("PUT", "/v3/group_channels/" + url + "/hide", json("{'user_id':'a','hide_previous_messages':true}"));
        long three = id(send(url, "a", "3", ",'custom_type':'t1'"));
        send(url, "b", "4", ",'message_type':'FILE','url':'u'");
        long ts = send(url, "a", "5", ",'message_type':'ADMM'").get("created_at").getAsLong();
        send(url, "b", "6", ",'parent_message_id':" + three);
        send(url, "b", "7", ",'parent_message_id':" + three + ",'is_reply_to_channel':true");
        send(url, "a", "8", ",'custom_type':'t2'");
        connect("a");
        GroupChannel ch = fresh(url);
        List<BaseMessage> all = new ArrayList<>();
        serverMessages(url).forEach(m -> all.add(msg(m)));
        ds.upsertAll(all);

        // ts is message 5: two before it give 3 and 4, and two after it give 8 only, because 6 and
        // 7 are thread replies left out by the default reply filter.
        assertEquals("3,4,5,8", load(ch, ts, 2, 2, q -> { })); // ts row kept when both sides are asked
        assertEquals("3,4", load(ch, ts, 10, 0, q -> { })); // 1, 2 are before the message offset
        // inclusive counts message 5 itself as the one previous item, and reverse lists newest
        // first, giving 5,4.
        assertEquals("5,4", load(ch, ts, 1, 0, q -> { q.setInclusive(true); q.setReverse(true); }));
        assertEquals("3", load(ch, ts, 10, 10, q -> q.setCustomTypes(List.of("t1"))));
        // Sender b with every reply type gives 4, 6 and 7; message 2 by b is hidden by the offset.
        assertEquals("4,6,7", load(ch, ts, 10, 10, q -> { q.setSenderUserIds(List.of("b")); q.setReplyTypeFilter(ReplyTypeFilter.ALL); }));
        // Only admin messages: 5, the one sent with message_type ADMM.
        assertEquals("5", load(ch, ts, 10, 10, q -> q.setMessageType(BaseChannel.MessageTypeFilter.ADMIN)));
        // Only replies also shown in the channel: 7 among the replies, plus the normal message 8;
        // 6 is left out.
        assertEquals("7,8", load(ch, ts, 0, 10, q -> q.setReplyTypeFilter(ReplyTypeFilter.ONLY_REPLY_TO_CHANNEL)));
    }

    @Test
    public void failedMessagesJob() throws Exception {
        start(true, "a");
        String url = channel("");
        connect("a");
        GroupChannel ch = fresh(url);
        for (String r : new String[]{"f1", "f2", "f3"}) ds.upsert(local(url, r, "failed"));
        List<BaseMessage> failed = new ArrayList<>(ds.loadFailedMessages(ch));
        AtomicReference<List<String>> removed = new AtomicReference<>();
        // x was never stored, so only f1 and f2 are reported as removed.
        ch.removeFailedMessages(Arrays.asList(failed.get(0), failed.get(1), local(url, "x", "failed")), (ids, e) -> removed.set(ids));
        await("removed", () -> removed.get() != null);
        assertEquals(List.of("f1", "f2"), removed.get());
        assertEquals("f3", reqIds(ds.loadFailedMessages(ch)));

        boolean[] done = {false};
        ch.removeAllFailedMessages(e -> done[0] = e == null);
        await("removed all", () -> done[0]);
        assertTrue(ds.loadFailedMessages(ch).isEmpty());
        // The failed copies were the channel's only messages, so its count drops to zero.
        assertEquals(0, ds.getMessageCount(url));
    }

    private static Object[] changeLogs(GroupChannel ch, String token) throws Exception {
        AtomicReference<Object[]> out = new AtomicReference<>();
        ch.getMessageChangeLogs(token, new MessageChangeLogsHandler() {
            public void onResult(List<? extends BaseMessage> updated, List<Long> deleted, String next) {
                out.set(new Object[]{texts(updated), deleted, next});
            }

            public void onError(SendBirdException e) {
                out.set(new Object[]{e.getCode()});
            }
        });
        await("change logs", () -> out.get() != null);
        return out.get();
    }

    @Test
    public void messageChangeLogsJob() throws Exception {
        start(true, "a");
        String url = channel("");
        connect("a");
        GroupChannel ch = fresh(url);
        String path = "/v3/group_channels/" + url + "/messages/";
        long m1 = id(send(url, "a", "1", "")), m2 = id(send(url, "a", "2", "")), m3 = id(send(url, "a", "3", ""));
        server.call("PUT", path + m1, json("{'message':'1b'}"));
        server.call("DELETE", path + m2, null);
        // An empty token returns every change so far: the edit of m1 and the deletion of m2; m3 is
        // unchanged at this point.
        Object[] first = changeLogs(ch, "");
        assertEquals("1b", first[0]);
        assertEquals(List.of(m2), first[1]);

        server.call("PUT", path + m3, json("{'message':'3b'}"));
        // The token from the first result limits this call to later changes: only the edit of m3,
        // with no deletions.
        Object[] second = changeLogs(ch, (String) first[2]);
        assertEquals("3b", second[0]);
        assertEquals(List.of(), second[1]);
        // A token the server does not recognise comes back as error code 400111 through onError.
        assertEquals(400111, changeLogs(ch, "x")[0]);
    }
}
