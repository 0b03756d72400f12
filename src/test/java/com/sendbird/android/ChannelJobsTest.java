/*
 * Drives the library against the test server from ChatTestSupport. Each test seeds channels and
 * messages through REST calls, connects as me, and checks what the collections, change logs,
 * channel sync and channel DB produce. Collection handlers log each callback in events as a kind,
 * source and URL string, and keep the last channel object per URL in seen. await polls for those
 * strings because callbacks arrive asynchronously.
 */
package com.sendbird.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import com.google.gson.JsonObject;
import com.sendbird.android.GroupChannelListQuery.Order;
import com.sendbird.android.db.GroupChannelDao;
import com.sendbird.android.handlers.GroupChannelCollectionHandler;
import com.sendbird.android.handlers.GroupChannelContext;
import com.sendbird.android.shadow.com.google.gson.JsonElement;
import com.sendbird.android.shadow.com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/** The group channel collection, its live updates, channel sync and the local channel cache. */
public class ChannelJobsTest extends ChatTestSupport {
    /**
     * Channel type passed to ChannelDataSource.upsert and apply.
     */
    private static final BaseChannel.ChannelType GROUP = BaseChannel.ChannelType.GROUP;
    /** What reached the collection handler: "added|updated|deleted SOURCE url". */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Last channel object that any callback delivered for each URL, so a test can read a channel's
     * state as the handler saw it.
     */
    private final Map<String, GroupChannel> seen = new ConcurrentHashMap<>();
    private final List<GroupChannelCollection> made = new ArrayList<>();

    /** Disposed even when a test fails: a live collection would go on taking events in later tests. */
    @After
    public void disposeCollections() {
        made.forEach(GroupChannelCollection::dispose);
    }

    /**
     * more is spliced raw into the JSON object, so it must begin with a comma, as in
     * ",'user_ids':['me']".
     */
    private void group(String url, String name, String customType, String more) throws Exception {
        server.call("POST", "/v3/group_channels",
                json("{'channel_url':'" + url + "','name':'" + name + "','custom_type':'" + customType + "'" + more + "}"));
    }

    /**
     * An empty path targets /v3/group_channels itself; the live-events test uses this to create a
     * channel.
     */
    private void call(String method, String path, String body) throws Exception {
        server.call(method, "/v3/group_channels" + (path.isEmpty() ? "" : "/" + path), json(body));
    }

    private void send(String url, String userId, String text) throws Exception {
        call("POST", url + "/messages", "{'user_id':'" + userId + "','message':'" + text + "'}");
    }

    /** The channel JSON as "me" sees it, for the library's Gson. */
    private JsonObject view(String url) throws Exception {
        return server.call("GET", "/v3/group_channels/" + url, json("{'user_id':'me'}"));
    }

    /**
     * Turns the test's Gson object into the library's relocated Gson type by a round trip through
     * text, because the two are unrelated classes.
     */
    private static JsonElement lib(JsonObject o) {
        return JsonParser.parseString(o.toString());
    }

    private static GroupChannelListQuery query(Consumer<GroupChannelListQuery> setup) {
        GroupChannelListQuery q = GroupChannel.createMyGroupChannelListQuery();
        setup.accept(q);
        return q;
    }

    private static List<String> urls(List<GroupChannel> channels) {
        List<String> out = new ArrayList<>();
        for (GroupChannel c : channels) out.add(c.getUrl());
        return out;
    }

    private GroupChannelCollection collection(GroupChannelListQuery query) {
        // Each callback is turned into strings. Deletions carry only URLs, so they are logged but
        // never enter seen.
        GroupChannelCollection collection = new GroupChannelCollection.Builder(query).setGroupChannelCollectionHandler(new GroupChannelCollectionHandler() {
            public void onChannelsAdded(GroupChannelContext context, List<GroupChannel> channels) {
                record("added", context, channels);
            }

            public void onChannelsUpdated(GroupChannelContext context, List<GroupChannel> channels) {
                record("updated", context, channels);
            }

            public void onChannelsDeleted(GroupChannelContext context, List<String> urls) {
                for (String url : urls) events.add("deleted " + context.getCollectionEventSource() + " " + url);
            }
        }).build();
        made.add(collection);
        return collection;
    }

    private void record(String kind, GroupChannelContext context, List<GroupChannel> channels) {
        for (GroupChannel c : channels) {
            seen.put(c.getUrl(), c);
            events.add(kind + " " + context.getCollectionEventSource() + " " + c.getUrl());
        }
    }

    /** loadMore's answer: {channels, error}. */
    private static Object[] loadMore(GroupChannelCollection collection) throws Exception {
        // Set from the loadMore callback, which may run on another thread; await polls until it is
        // non-null.
        AtomicReference<Object[]> result = new AtomicReference<>();
        collection.loadMore((channels, e) -> result.set(new Object[]{channels, e}));
        await("loadMore", () -> result.get() != null);
        return result.get();
    }

    @SuppressWarnings("unchecked")
    private static List<GroupChannel> load(GroupChannelCollection collection) throws Exception {
        Object[] result = loadMore(collection);
        // An error is rethrown so that the test fails with the SendBirdException itself.
        if (result[1] != null) throw (SendBirdException) result[1];
        return (List<GroupChannel>) result[0];
    }

    @Test
    public void collectionPagesChannelsFromServerInQueryOrder() throws Exception {
        start(false, "me", "bob");
        group("a", "Alpha", "work", ",'user_ids':['me','bob']");
        group("b", "Bravo", "home", ",'user_ids':['me','bob']");
        // c is an invitation for me, not a joined channel.
        group("c", "Charlie", "work", ",'user_ids':['bob'],'invited_user_ids':['me'],'inviter_id':'bob'");
        // workshop starts with work, so d passes the prefix filter. e has type work, but me is
        // neither a member nor an invitee, so no query here lists it.
        group("d", "Delta", "workshop", ",'user_ids':['me','bob']");
        group("e", "Echo", "work", ",'user_ids':['bob']");
        // Messages go out in the order a, c, b, so by last message b is newest, then c, then a.
        send("a", "bob", "a1");
        send("c", "bob", "c1");
        send("b", "me", "b1");
        connect("me");

        // Name order with empty channels included and the work prefix matches a (Alpha), c
        // (Charlie) and d (Delta). With limit 2 that gives the pages [a, c] and [d].
        GroupChannelCollection byName = collection(query(q -> {
            q.setOrder(Order.CHANNEL_NAME_ALPHABETICAL);
            q.setIncludeEmpty(true);
            q.setCustomTypeStartsWithFilter("work");
            q.setLimit(2);
        }));
        assertEquals(List.of("a", "c"), urls(load(byName)));
        assertTrue(byName.hasMore());
        // the first change logs run beside loadMore: once the page is full they may add d before loadMore does
        await("first change logs", () -> events.contains("updated CHANNEL_CHANGELOG c"));
        assertEquals(List.of("d"), urls(load(byName)));
        assertFalse(byName.hasMore());
        assertEquals(List.of("a", "c", "d"), urls(byName.getChannelList()));

        // latest last message first; empty channels and invitations left out
        GroupChannelCollection joined = collection(query(q -> q.setMemberStateFilter(GroupChannelListQuery.MemberStateFilter.JOINED)));
        List<GroupChannel> latest = load(joined);
        // b1 was sent after a1, so b leads. c1 is newer still, but c is only an invitation.
        assertEquals(List.of("b", "a"), urls(latest));
        // Reversing before sorting makes the check depend on getComparator rather than on the
        // order in which the page arrived.
        List<GroupChannel> sorted = new ArrayList<>(latest);
        Collections.reverse(sorted);
        sorted.sort(joined.getComparator());
        assertEquals(List.of("b", "a"), urls(sorted));

        // A disposed collection is emptied, reports no more pages, and answers loadMore with an
        // error code instead of channels.
        byName.dispose();
        assertFalse(byName.hasMore());
        assertTrue(byName.getChannelList().isEmpty());
        assertEquals(800600, ((SendBirdException) loadMore(byName)[1]).getCode());
    }

    @Test
    public void liveEventsReachCollectionHandler() throws Exception {
        // bob and carl act on channel a in the steps below.
        start(false, "me", "bob", "carl");
        group("a", "A", "t", ",'user_ids':['me','bob','carl']");
        // s is a super channel; the s/invite step expects a member-count event for it.
        group("s", "S", "t", ",'user_ids':['me','bob'],'is_super':true");
        group("l", "L", "t", ",'user_ids':['me','bob']");
        group("n", "N", "t", ",'user_ids':['me','bob']");
        // i only invites me; declining it later must delete it from the list.
        group("i", "I", "t", ",'user_ids':['bob'],'invited_user_ids':['me'],'inviter_id':'bob'");
        group("z", "Z", "t", ",'user_ids':['me','bob']");
        connect("me");
        GroupChannelCollection collection = collection(query(q -> q.setIncludeEmpty(true)));
        // me is in all six channels, as member or invitee, and one page holds them all.
        assertEquals(6, load(collection).size());
        assertFalse(collection.hasMore());
        // changes made before the first change logs are read would come from them, not from events
        await("first change logs", () -> events.contains("updated CHANNEL_CHANGELOG a"));

        // Each row holds a method, a path under /v3/group_channels, a body, and the
        // comma-separated events that call must produce.
        String[][] steps = {
                {"PUT", "a", "{'name':'A2'}", "updated EVENT_CHANNEL_CHANGED a"},
                {"PUT", "a/freeze", "{'freeze':true}", "updated EVENT_CHANNEL_FROZEN a"},
                {"PUT", "a/freeze", "{'freeze':false}", "updated EVENT_CHANNEL_UNFROZEN a"},
                {"PUT", "a/hide", "{'user_id':'me'}", "updated EVENT_CHANNEL_HIDDEN a"},
                {"POST", "a/operators", "{'operator_ids':['bob']}", "updated EVENT_OPERATOR_UPDATED a"},
                {"POST", "a/mute", "{'user_id':'bob'}", "updated EVENT_USER_MUTED a"},
                {"DELETE", "a/mute/bob", "{}", "updated EVENT_USER_UNMUTED a"},
                {"POST", "a/ban", "{'user_id':'carl'}", "updated EVENT_USER_BANNED a"},
                {"DELETE", "a/ban/carl", "{}", "updated EVENT_USER_UNBANNED a"},
                {"POST", "a/invite", "{'user_ids':['carl'],'inviter_id':'bob'}", "updated EVENT_USER_RECEIVED_INVITATION a"},
                {"PUT", "a/decline", "{'user_id':'carl'}", "updated EVENT_USER_DECLINED_INVITATION a"},
                {"POST", "a/invite", "{'user_ids':['carl']}", "updated EVENT_USER_RECEIVED_INVITATION a"},
                {"PUT", "a/join", "{'user_id':'carl'}", "updated EVENT_USER_JOINED a"},
                {"PUT", "a/leave", "{'user_id':'carl'}", "updated EVENT_USER_LEFT a"},
                {"PUT", "a/messages/mark_as_read", "{'user_id':'bob'}", "updated EVENT_READ_RECEIPT_UPDATED a"},
                {"PUT", "a/messages/mark_as_delivered", "{'user_id':'bob'}", "updated EVENT_DELIVERY_RECEIPT_UPDATED a"},
                {"POST", "a/typing", "{'user_id':'bob'}", "updated EVENT_TYPING_STATUS_UPDATED a"},
                {"POST", "a/metadata", "{'metadata':{'k':'v'}}", "updated EVENT_CHANNEL_METADATA_CREATED a"},
                {"PUT", "a/metadata", "{'metadata':{'k':'w'}}", "updated EVENT_CHANNEL_METADATA_UPDATED a"},
                {"DELETE", "a/metadata/k", "{}", "updated EVENT_CHANNEL_METADATA_DELETED a"},
                {"POST", "a/metacounter", "{'metacounter':{'k':1}}", "updated EVENT_CHANNEL_METACOUNTER_CREATED a"},
                {"PUT", "a/metacounter", "{'metacounter':{'k':2}}", "updated EVENT_CHANNEL_METACOUNTER_UPDATED a"},
                {"DELETE", "a/metacounter/k", "{}", "updated EVENT_CHANNEL_METACOUNTER_DELETED a"},
                {"POST", "s/invite", "{'user_ids':['carl']}", "updated EVENT_CHANNEL_MEMBER_COUNT_CHANGED s"},
                // the current user leaving, banned or declining: the channel goes
                {"PUT", "l/leave", "{'user_id':'me'}", "deleted EVENT_USER_LEFT l"},
                {"POST", "n/ban", "{'user_id':'me'}", "deleted EVENT_USER_BANNED n"},
                {"PUT", "i/decline", "{'user_id':'me'}", "deleted EVENT_USER_DECLINED_INVITATION i"},
                {"DELETE", "z", "{}", "deleted EVENT_CHANNEL_DELETED z"},
                {"POST", "", "{'channel_url':'new','user_ids':['bob'],'invited_user_ids':['me'],'inviter_id':'bob'}",
                        "added EVENT_USER_RECEIVED_INVITATION new"},
                {"POST", "a/messages", "{'user_id':'bob','message':'hi','mentioned_user_ids':['me']}",
                        "updated EVENT_CHANNEL_CHANGED a,updated EVENT_MENTION a"},
        };
        for (String[] step : steps) {
            // Cleared before each call, so a step's await can only match events that step caused;
            // containsAll still tolerates extra events.
            events.clear();
            call(step[0], step[1], step[2]);
            List<String> expected = Arrays.asList(step[3].split(","));
            await(step[3], () -> events.containsAll(expected));
        }
        // the received message is the channel's last message now, so it comes first
        assertEquals("hi", seen.get("a").getLastMessage().getMessage());
        // l, n, i and z are gone after the deleting steps. new stays, though no message was sent
        // in it.
        assertEquals(List.of("a", "new", "s"), urls(collection.getChannelList()));
    }

    @Test
    public void updatesAroundAPartlyLoadedListFollowItsQuery() throws Exception {
        start(false, "me", "bob");
        for (String name : List.of("Bravo", "Charlie", "Delta", "Echo")) {
            group(name.toLowerCase(), name, "t", ",'user_ids':['me','bob']");
        }
        connect("me");
        // Name order, empty channels in, frozen ones out, two per page. bravo and charlie load;
        // delta and echo wait beyond the page.
        GroupChannelCollection collection = collection(query(q -> {
            q.setOrder(Order.CHANNEL_NAME_ALPHABETICAL);
            q.setIncludeEmpty(true);
            q.setIncludeFrozen(false);
            q.setLimit(2);
        }));
        assertEquals(List.of("bravo", "charlie"), urls(load(collection)));
        await("first change logs", () -> events.contains("updated CHANNEL_CHANGELOG charlie"));
        call("PUT", "echo", "{'name':'Yankee'}"); // still beyond the loaded page: not shown
        call("PUT", "delta", "{'name':'Alpha'}"); // now within it: added
        await("delta", () -> events.contains("added EVENT_CHANNEL_CHANGED delta"));
        // No event of any kind names echo, not just no addition.
        assertFalse(events.toString().contains("echo"));
        call("PUT", "bravo/freeze", "{'freeze':true}"); // out of the query: deleted
        await("bravo", () -> events.contains("deleted EVENT_CHANNEL_FROZEN bravo"));
        // delta, renamed Alpha, now sorts before charlie, and bravo left when it was frozen.
        assertEquals(List.of("delta", "charlie"), urls(collection.getChannelList()));
    }

    @Test
    public void changesWhileAwayArriveThroughChangeLogs() throws Exception {
        start(false, "me", "bob");
        // Seeding order is a's message, b's message, b's rename, then c's message. By last message
        // that ranks c, b, a, so the two-channel page is c and b.
        group("a", "A", "t", ",'user_ids':['me','bob']");
        send("a", "bob", "a1");
        group("b", "B", "t", ",'user_ids':['me','bob']");
        send("b", "bob", "b1");
        call("PUT", "b", "{'name':'B1'}");
        group("c", "C", "t", ",'user_ids':['me','bob']");
        send("c", "bob", "c1");
        connect("me");
        GroupChannelCollection collection = collection(query(q -> q.setLimit(2)));
        assertEquals(List.of("c", "b"), urls(load(collection)));
        // the first change logs start at the page's oldest channel: b's rename (before c's message) is in them
        await("change logs from b", () -> events.contains("updated CHANNEL_CHANGELOG b"));

        // A one-element array, so the anonymous handler can write to it.
        String[] state = {""};
        // Registered under its own id and removed in finally, so it cannot receive callbacks from
        // later tests.
        SocketManager.getInstance().addInternalConnectionHandler("t9", new SendBird.ConnectionHandler() {
            public void onReconnectStarted() {
            }

            public void onReconnectSucceeded() {
                state[0] = "ok";
            }

            public void onReconnectFailed() {
                state[0] = "failed";
            }
        });
        try {
            // Changes me's access token on the server, so the reconnect started by the drop below
            // ends in onReconnectFailed.
            server.call("PUT", "/v3/users/me", json("{'access_token':'locked'}"));
            server.disconnectUser("me");
            await("reconnect fails", () -> state[0].equals("failed"));
            // While offline, b is renamed, me leaves c and a gets a new message; none of these can
            // arrive as a live event.
            events.clear();
            call("PUT", "b", "{'name':'B2'}");
            call("PUT", "c/leave", "{'user_id':'me'}");
            send("a", "bob", "back");
            // Undoes the token change so that the manual reconnect can log in.
            server.call("PUT", "/v3/users/me", json("{'access_token':''}"));
            SendBird.reconnect();
            // The change logs must bring all three changes: b updated, c deleted, and a added,
            // since its new message now ranks it first.
            await("change logs after reconnect", () -> events.containsAll(List.of(
                    "updated CHANNEL_CHANGELOG b", "deleted CHANNEL_CHANGELOG c", "added CHANNEL_CHANGELOG a")));
        } finally {
            SocketManager.getInstance().removeInternalConnectionHandler("t9");
        }
        // a leads with its new message, and b keeps its place under the name B2.
        assertEquals(List.of("a", "b"), urls(collection.getChannelList()));
        assertEquals("B2", collection.getChannelList().get(1).getName());
    }

    @Test
    public void channelSyncFillsCacheAndCollectionPagesFromIt() throws Exception {
        start(true, "me");
        // Channels with messages come first: s7, which was sent last, then s3. Each empty channel
        // is inserted at index 2, so newer empty channels precede older ones. After i = 0 to 2,
        // the list is s7, s3, s2, s1, s0.
        List<String> expected = new ArrayList<>(List.of("s7", "s3"));
        for (int i = 0; i < 45; i++) {
            group("s" + i, "S" + i, "t", ",'user_ids':['me']");
            if (i != 3 && i != 7) expected.add(2, "s" + i);
        }
        send("s3", "me", "x");
        send("s7", "me", "y");
        connect("me");
        List<String> syncedInPrefs = new CopyOnWriteArrayList<>();
        // At each synced page, records the synced-URL list stored in the prefs at that moment.
        ChannelSyncManager.INSTANCE.setChannelSyncCallback$chat_library(new ChannelSyncManager.ChannelSyncCallback() {
            public void onNext(List<GroupChannel> channels) {
                syncedInPrefs.add(LocalCachePrefs.getString("KEY_SYNCED_CHANNEL_URLS_BY_LASTMESSAGE"));
            }

            public void onFinished() {
            }

            public void onError(Exception e) {
            }
        });
        try {
            // a sync token the server no longer knows (400111): the sync starts over
            LocalCachePrefs.putString("KEY_LAST_CHANNEL_SYNCED_TOKEN_FROM_LASTMESSAGE", "bad");
            GroupChannelCollection collection = collection(query(q -> q.setIncludeEmpty(true)));
            List<String> paged = new ArrayList<>();
            while (collection.hasMore()) paged.addAll(urls(load(collection)));
            assertEquals(expected, paged);
            assertTrue(ChannelSyncManager.INSTANCE.isSyncCompleted());
            assertEquals(0, LocalCachePrefs.getInt("KEY_FASTEST_COMPLETED_ORDER", -1));
            GroupChannelDao dao = DB.getDB().getChannelDao();
            // All 45 channels reached the DB and the synced-URL set for this order.
            assertEquals(45, dao.count());
            assertEquals(45, ChannelSyncManager.INSTANCE.getSyncedChannelUrls(Order.LATEST_LAST_MESSAGE).size());
            // while the second page came, the first page's urls were kept in the prefs
            assertEquals(40, syncedInPrefs.get(1).split(",").length);

            // once synced, a new connection follows the change logs into the DB
            boolean[] done = {false};
            // Disconnects so that the rename below can reach the client only through change logs
            // after the next connect.
            SendBird.disconnect(() -> done[0] = true);
            await("disconnect", () -> done[0]);
            call("PUT", "s0", "{'name':'Renamed'}");
            connect("me");
            // Reads the DAO directly, so the rename must reach the DB and not only memory.
            await("change logs in the DB", () -> "Renamed".equals(dao.get("s0").getName()));
        } finally {
            // Cleared in finally so that the callback does not outlive this test.
            ChannelSyncManager.INSTANCE.setChannelSyncCallback$chat_library(null);
        }
    }

    @Test
    public void failedChannelSyncEndsLoadMoreWithAnError() throws Exception {
        start(true, "me");
        group("f", "F", "t", ",'user_ids':['me']");
        connect("me");
        // Only the next channel-list request fails. The error that reaches loadMore carries
        // ERR_REQUEST_FAILED, not the code in the server's body.
        server.answerOnce("/v3/users/me/my_group_channels", json("{'error':true,'code':500901,'message':'busy'}"));
        Object[] result = loadMore(collection(query(q -> q.setIncludeEmpty(true))));
        assertEquals(SendBirdError.ERR_REQUEST_FAILED, ((SendBirdException) result[1]).getCode());
    }

    @Test
    public void invalidatedChangeLogTokenLeavesLoadMoreWorking() throws Exception {
        start(true, "me");
        // Messages go out k0, k1, k2, so k2 is newest and fills the one-channel first page.
        for (int i = 0; i < 3; i++) {
            group("k" + i, "K" + i, "t", ",'user_ids':['me']");
            send("k" + i, "me", "m" + i);
        }
        connect("me");
        GroupChannelCollection collection = collection(query(q -> q.setLimit(1)));
        assertEquals(List.of("k2"), urls(load(collection)));
        // Waits until the first change logs have stored a token that can be overwritten.
        await("change-log token", () -> !collection.changeLogsToken.get().isEmpty());
        collection.changeLogsToken.set("bad");
        // holding the channel cache keeps the retry by timestamp from applying its page
        synchronized (ChannelDataSource.getInstance()) {
            // The reconnect runs change logs with the bad token. The collection must replace the
            // token, and loadMore must still return the next page, k1.
            SendBird.reconnect();
            await("token invalidated", () -> !"bad".equals(collection.changeLogsToken.get()));
            assertEquals(List.of("k1"), urls(load(collection)));
        }
    }

    @Test
    public void channelCacheStoresAppliesAndQueries() throws Exception {
        start(true, "me", "bob", "carl");
        // c1 is public; c2 is super, with me only invited; c3 is broadcast and frozen below; c4 is
        // ephemeral.
        group("c1", "Apple", "x1", ",'user_ids':['me','bob'],'is_public':true");
        group("c2", "Banana", "x2", ",'user_ids':['bob'],'invited_user_ids':['me'],'inviter_id':'bob','is_super':true");
        group("c3", "Cherry", "y", ",'user_ids':['me','bob','carl'],'is_broadcast':true");
        group("c4", "Date", "x1", ",'user_ids':['me'],'is_ephemeral':true");
        // Messages go out c4, c1, c3, so by last message the order is c3, c1, c4; c2 has no
        // message.
        send("c4", "me", "m4");
        send("c1", "bob", "m1");
        send("c3", "bob", "m3");
        call("PUT", "c3/freeze", "{'freeze':true}");
        connect("me");
        ChannelDataSource source = ChannelDataSource.getInstance();
        GroupChannelDao dao = DB.getDB().getChannelDao();
        // The third argument marks the data as dirty, as the apply calls below show. With false,
        // fresh channels are stored in memory and in the DB.
        for (String url : List.of("c1", "c2", "c3", "c4")) source.upsert(GROUP, lib(view(url)), false);
        GroupChannel c1 = (GroupChannel) source.getChannelFromCache("c1");
        // Stores a message chunk on c1; its latest timestamp, 20, is read back after the reload
        // from the DB.
        c1.updateMessageChunk(new MessageChunk(10, 20, true));
        source.upsert(c1);
        assertEquals(4, dao.count());

        // Expected URLs for each query, in that query's order. For example, CHRONOLOGICAL gives
        // newest-created first, c4 to c1, and the name filter AN matches only Banana, regardless
        // of case.
        Object[][] queries = {
                {query(q -> {}), "c3,c1,c4"},
                {query(q -> q.setOrder(Order.CHRONOLOGICAL)), "c4,c3,c2,c1"},
                {query(q -> q.setOrder(Order.CHANNEL_NAME_ALPHABETICAL)), "c1,c2,c3,c4"},
                {query(q -> q.setCustomTypesFilter(List.of("x1", "y"))), "c3,c1,c4"},
                {query(q -> q.setCustomTypeStartsWithFilter("x")), "c1,c4,c2"},
                {query(q -> q.setChannelNameContainsFilter("AN")), "c2"},
                {query(q -> q.setMemberStateFilter(GroupChannelListQuery.MemberStateFilter.INVITED)), "c2"},
                {query(q -> q.setMemberStateFilter(GroupChannelListQuery.MemberStateFilter.JOINED)), "c3,c1,c4"},
                {query(q -> q.setIncludeFrozen(false)), "c1,c4,c2"},
                {query(q -> q.setSuperChannelFilter(GroupChannelListQuery.SuperChannelFilter.SUPER_CHANNEL_ONLY)), "c2"},
                {query(q -> q.setSuperChannelFilter(GroupChannelListQuery.SuperChannelFilter.BROADCAST_CHANNEL_ONLY)), "c3"},
                {query(q -> q.setSuperChannelFilter(GroupChannelListQuery.SuperChannelFilter.NONSUPER_CHANNEL_ONLY)), "c1,c4"},
                {query(q -> q.setPublicChannelFilter(GroupChannelListQuery.PublicChannelFilter.PUBLIC)), "c1"},
                {query(q -> q.setPublicChannelFilter(GroupChannelListQuery.PublicChannelFilter.PRIVATE)), "c3,c4,c2"},
                {query(q -> q.setUserIdsExactFilter(List.of("me", "bob"))), "c1,c2"},
        };
        for (int i = 0; i < queries.length; i++) {
            GroupChannelListQuery q = (GroupChannelListQuery) queries[i][0];
            // The first query keeps the default that drops empty channels, so it alone is missing
            // c2.
            if (i > 0) q.setIncludeEmpty(true);
            assertEquals("query " + i, queries[i][1], String.join(",", urls(dao.fetchFromQuery(q, 0).second)));
        }
        GroupChannelListQuery paged = query(q -> {
            q.setOrder(Order.CHANNEL_NAME_ALPHABETICAL);
            q.setIncludeEmpty(true);
            q.setLimit(3);
        });
        // Alphabetical order, three per page: the first page is c1, c2, c3, and passing its first
        // value as the offset yields the rest, c4.
        android.util.Pair<Integer, List<GroupChannel>> first = dao.fetchFromQuery(paged, 0);
        assertEquals(List.of("c4"), urls(dao.fetchFromQuery(paged, first.first).second));
        // Latest channel per order: c3 has the newest message, c4 was created last, and c1 (Apple)
        // comes first by name.
        assertEquals("c3", dao.getLatestChannel(Order.LATEST_LAST_MESSAGE).getUrl());
        assertEquals("c4", dao.getLatestChannel(Order.CHRONOLOGICAL).getUrl());
        assertEquals("c1", dao.getLatestChannel(Order.CHANNEL_NAME_ALPHABETICAL).getUrl());

        // loaded back from the DB: dirty, with the stored message chunk
        source.clearMemoryCache();
        source.loadAll();
        assertEquals(4, dao.fetchAll().size());
        c1 = (GroupChannel) source.getChannelFromCache("c1");
        assertTrue(c1.isDirty());
        assertEquals(20, c1.getMessageChunk().getLatestTs());

        // dirty data only replaces dirty data; fresh data always applies
        JsonObject json = view("c1");
        json.addProperty("name", "Apricot");
        assertEquals("Apricot", source.apply(GROUP, lib(json), true).getName());
        json.addProperty("name", "Avocado");
        json.remove("last_message");
        assertEquals("Avocado", source.apply(GROUP, lib(json), false).getName());
        // c1 is the cached instance fetched above, so apply is expected to change it in place.
        assertNull(c1.getLastMessage());
        json.addProperty("name", "Ignored");
        assertEquals("Avocado", source.apply(GROUP, lib(json), true).getName());
        // an ephemeral channel keeps its last message over server data without one
        JsonObject ephemeral = view("c4");
        ephemeral.remove("last_message");
        assertEquals("m4", ((GroupChannel) source.apply(GROUP, lib(ephemeral), false)).getLastMessage().getMessage());

        // update writes c1's current state to its existing row.
        source.update(c1);
        assertEquals("Avocado", dao.get("c1").getName());
        assertEquals(Integer.valueOf(1), source.delete("c4"));
        assertNull(source.getChannelFromCache("c4"));
        // update does not insert: for the deleted c4 it returns 0 and no row appears.
        assertEquals(0L, dao.update((GroupChannel) source.apply(GROUP, lib(ephemeral), false)));
        assertNull(dao.get("c4"));
        assertEquals(Integer.valueOf(2), source.deleteAll(List.of("c2", "c3")));
        assertEquals(List.of("c1"), urls(dao.fetchAll()));

        // a row that no longer reads back is passed over, not read again and again
        source.upsert(GROUP, lib(view("c2")), false);
        ContentValues garbled = new ContentValues();
        garbled.put("serialized_data", "not json".getBytes());
        ContentProvider<?> table = (ContentProvider<?>) dao;
        table.update(table.getTableName(), garbled, "channel_url = ?", new String[]{"c1"});
        GroupChannelListQuery all = query(q -> {
            q.setOrder(Order.CHRONOLOGICAL);
            q.setIncludeEmpty(true);
        });
        // Runs on another thread with a 10-second limit, so a read that kept retrying the bad row
        // fails the test instead of hanging it.
        assertEquals(List.of("c2"), urls(Executors.newSingleThreadExecutor()
                .submit(() -> dao.fetchFromQuery(all, 0).second).get(10, TimeUnit.SECONDS)));
    }
}
