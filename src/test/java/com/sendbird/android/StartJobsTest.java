/*
 * Tests how the chat library starts up and how a session runs, using the Android database under
 * Robolectric and the server from ChatTestSupport. It covers init and database migration, connect
 * and disconnect with their channel sync, message sync and auto-resend jobs, socket reconnection,
 * session refresh through a SessionHandler, the friend-discovery flag and cache clearing. Handler
 * callbacks are added to events, so a test can check their order. Each asynchronous call is
 * wrapped in an AtomicReference plus await, so the outcome is read only after the callback fires.
 * The @After method unregisters the session handler and the "t7" handler, so no test inherits
 * them.
 */
package com.sendbird.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.JsonObject;
import com.sendbird.android.handlers.InitResultHandler;
import com.sendbird.android.handlers.SessionHandler;
import com.sendbird.android.handlers.SessionTokenRequester;
import com.sendbird.android.shadow.com.google.gson.JsonElement;
import com.sendbird.android.shadow.com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Init, connect/reconnect/disconnect, session refresh, friend discovery and clearing cached data. */
public class StartJobsTest extends ChatTestSupport {
    /**
     * Synchronized because handler callbacks arrive on the library's threads while the test thread
     * reads the list.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    private final Context app = RuntimeEnvironment.getApplication();

    @After
    public void resetHandlers() {
        SendBird.setSessionHandler(null);
        // Removes the handler that droppedSocketReconnectsOrReportsFailure adds, so its callbacks
        // never land in a later test's events.
        SocketManager.getInstance().removeInternalConnectionHandler("t7");
    }

    private static JsonElement lib(JsonObject o) {
        // Re-parses the text so test-side JSON becomes the library's shaded JsonElement type.
        return JsonParser.parseString(o.toString());
    }

    private Object init() throws Exception {
        // Holds "ok" on success or the SendBirdException on failure; a migration only adds to
        // events and does not end the wait.
        AtomicReference<Object> r = new AtomicReference<>();
        SendBird.init("test-app", app, true, new InitResultHandler() {
            public void onMigrationStarted() {
                events.add("migration");
            }

            public void onInitSucceed() {
                r.set("ok");
            }

            public void onInitFailed(SendBirdException e) {
                r.set(e);
            }
        });
        await("init", () -> r.get() != null);
        return r.get();
    }

    private JsonObject channelOnServer(String url) throws Exception {
        // The channel has alice as its only member.
        return server.call("POST", "/v3/group_channels", json("{'channel_url':'" + url + "','user_ids':['alice']}"));
    }

    private static BaseMessage pending(String url) {
        // A pending message with request id 101 that is marked for auto-resend, usable both in the
        // cache and by MessageAutoResender.
        return BaseMessage.createMessage(lib(json("{'type':'MESG','req_id':'101','message':'queued','channel_url':'"
                + url + "','created_at':" + System.currentTimeMillis()
                + ",'sending_status':'pending','auto_resend_registered':true,'user':{'user_id':'alice'}}")),
                url, BaseChannel.ChannelType.GROUP);
    }

    private int serverMessageCount(String url) {
        try {
            // A far-future message_ts with prev_limit 10 returns every message when a channel
            // holds no more than 10.
            return server.call("GET", "/v3/group_channels/" + url + "/messages",
                    json("{'user_id':'alice','message_ts':'9000000000000000000','prev_limit':10}")).getAsJsonArray("messages").size();
        } catch (java.io.IOException e) {
            // Turned into an unchecked error, so this method can be used inside an await
            // condition.
            throw new AssertionError(e);
        }
    }

    private Object allowFriendDiscovery() throws Exception {
        AtomicReference<Object> r = new AtomicReference<>();
        // Stores the exception or the Boolean flag, so callers compare it with either one.
        SendBird.getAllowFriendDiscovery((allowed, e) -> r.set(e != null ? e : allowed));
        await("friend discovery", () -> r.get() != null);
        return r.get();
    }

    private static Object createPoll() throws Exception {
        AtomicReference<Object> r = new AtomicReference<>();
        // Only used for its failure code, to compare the state before connect with the state after
        // disconnect.
        Poll.create(new PollParams("Q", List.of("a"), null, false, false, false, null), (poll, e) -> r.set(e != null ? e : poll));
        await("poll", () -> r.get() != null);
        return r.get();
    }

    private static void disconnect() throws Exception {
        // An array, because the lambda can only capture effectively final variables.
        boolean[] done = {false};
        SendBird.disconnect(() -> done[0] = true);
        await("disconnect", () -> done[0]);
    }

    @Test
    public void initCreatesTablesAndLoadsCaches() throws Exception {
        start(true, "alice");
        assertTrue(DB.getDB().isOpened());
        assertEquals(0, DB.getDB().getChannelDao().count());
        // The channel and the pending message are written to the database; clearing the memory
        // caches leaves them only there.
        ChannelDataSource.getInstance().upsert(BaseChannel.ChannelType.GROUP, lib(channelOnServer("c1")), false);
        MessageDataSource.getInstance().upsert(pending("c1"));
        ChannelDataSource.getInstance().clearMemoryCache();
        MessageDataSource.getInstance().clearMemoryCache();

        // init loads both back into memory and reports no migration, since the database is already
        // current.
        assertEquals("ok", init());
        assertTrue(ChannelDataSource.getInstance().hasCachedChannel("c1"));
        assertEquals("101", MessageDataSource.getInstance().loadAllPendingMessages().get(0).getRequestId());
        assertEquals(Collections.emptyList(), events);
    }

    @Test
    public void initMigratesOlderDbAndReportsDbThatCannotOpen() throws Exception {
        File file = app.getDatabasePath(DB.NAME);
        file.getParentFile().mkdirs();
        // Builds a database one version older, with a channel table holding one row.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE sendbird_channel_table (channel_url TEXT)");
        old.execSQL("INSERT INTO sendbird_channel_table VALUES (?)", new Object[] {"old"});
        old.setVersion(DB.VERSION - 1);
        old.close();
        // init reports the migration through onMigrationStarted, and the migrated channel table
        // ends up empty.
        assertEquals("ok", init());
        assertEquals(List.of("migration"), events);
        assertEquals(0, DB.getDB().getChannelDao().count());

        DB.getDB().close();
        app.deleteDatabase(DB.NAME);
        // A directory in place of the database file stops it from opening, so init fails and the
        // database stays closed.
        assertTrue(file.mkdirs());
        assertTrue(init() instanceof SendBirdException);
        assertFalse(DB.getDB().isOpened());
    }

    @Test
    public void connectStartsSyncsAndDisconnectStopsThem() throws Exception {
        start(true, "alice");
        channelOnServer("c1");
        server.call("POST", "/v3/group_channels/c1/messages", json("{'user_id':'alice','message':'hi'}"));
        // Channel sync and a pending resend are set up before connect, and this test expects them
        // to run once the connection is made.
        ChannelSyncManager.INSTANCE.startSync(GroupChannel.createMyGroupChannelListQuery());
        assertTrue(MessageAutoResender.INSTANCE.register(pending("c1")));
        // Without a connection the poll call fails; the code is kept for comparison after
        // disconnect.
        int noSession = ((SendBirdException) createPoll()).getCode();

        connect("alice");
        assertEquals("alice", SendBird.getCurrentUser().getUserId());
        assertFalse(SendBird.isLoggedOut());
        assertNotNull(APIClient.getInstance().getSessionKey());
        Connection.ConnectionConfig config = Connection.getConnectionConfig();
        assertEquals(2, config.getBackSyncApiCallCount());
        long base = Connection.getChangelogBaseTs();
        // The changelog base timestamp is positive, no later than the last connection and also
        // stored in LocalCachePrefs.
        assertTrue(base > 0 && base <= config.getLastConnectedAt());
        assertEquals(base, LocalCachePrefs.getLong("KEY_CHANGELOG_BASE_TS"));
        await("channel sync", () -> ChannelSyncManager.INSTANCE.isSyncCompleted());
        assertEquals(1, DB.getDB().getChannelDao().count());
        // The server already had "hi"; the resent "queued" message brings it to 2.
        await("auto-resend", () -> serverMessageCount("c1") == 2);
        await("resent stored", () -> MessageDataSource.getInstance().loadAllPendingMessages().isEmpty());
        // Only the resent message is in memory until message sync also pulls "hi", bringing the
        // count to 2.
        assertEquals(1, MessageDataSource.getInstance().getMessageCount("c1"));
        MessageSyncManager.INSTANCE.add(List.of((GroupChannel) ChannelDataSource.getInstance().getChannelFromCache("c1")));
        await("message sync", () -> MessageDataSource.getInstance().getMessageCount("c1") == 2);

        disconnect();
        assertTrue(SendBird.isLoggedOut());
        // Disconnect fails the poll call again with the same code as before connect.
        assertEquals(noSession, ((SendBirdException) createPoll()).getCode());
        assertEquals(0, MessageDataSource.getInstance().getMessageCount("c1"));
        // Memory is emptied on disconnect while both rows stay in the database.
        assertEquals(2, DB.getDB().getMessageDao().countIn("c1"));
    }

    @Test
    public void droppedSocketReconnectsOrReportsFailure() throws Exception {
        start(false, "alice");
        connect("alice");
        SocketManager.getInstance().addInternalConnectionHandler("t7", new SendBird.ConnectionHandler() {
            public void onReconnectStarted() {
                events.add("started");
            }

            public void onReconnectSucceeded() {
                events.add("succeeded");
            }

            public void onReconnectFailed() {
                events.add("failed");
            }
        });
        String key = APIClient.getInstance().getSessionKey();
        // Dropping alice's socket starts a reconnect that succeeds with exactly one socket and a
        // new session key.
        server.disconnectUser("alice");
        await("reconnect", () -> events.size() == 2);
        assertEquals(List.of("started", "succeeded"), events);
        assertEquals(1, server.socketCount("alice"));
        assertNotEquals(key, APIClient.getInstance().getSessionKey());

        events.clear();
        // With alice's access token changed on the server, the next reconnect fails: started, then
        // failed.
        server.call("PUT", "/v3/users/alice", json("{'access_token':'other'}"));
        server.disconnectUser("alice");
        await("reconnect failure", () -> events.size() == 2);
        assertEquals(List.of("started", "failed"), events);
    }

    private void sessionHandler(AtomicReference<String> token) {
        SendBird.setSessionHandler(new SessionHandler() {
            public void onSessionTokenRequired(SessionTokenRequester requester) {
                events.add("required");
                // Answers with whatever the token holds at the time; a null token leads to
                // onSessionClosed in the test below.
                requester.onSuccess(token.get());
            }

            public void onSessionClosed() {
                events.add("closed");
            }

            public void onSessionRefreshed() {
                events.add("refreshed");
            }

            public void onSessionError(SendBirdException e) {
                events.add("error " + e.getCode());
            }
        });
    }

    @Test
    public void expiredSessionIsRefreshedWithToken() throws Exception {
        start(false, "alice");
        connect("alice");
        sessionHandler(new AtomicReference<>("token"));
        server.call("PUT", "/v3/users/alice", json("{'allow_friend_discovery':true}"));
        // Deleting the server-side session key makes the next API call ask for a token, refresh
        // the session and then succeed with the server's flag.
        server.call("DELETE", "/v3/users/alice/session_key", null);
        assertEquals(true, allowFriendDiscovery());
        assertEquals(List.of("required", "refreshed"), events);
    }

    @Test
    public void expiredSessionWithoutTokenClosesAndRefusedRefreshErrs() throws Exception {
        start(false, "alice");
        connect("alice");
        AtomicReference<String> token = new AtomicReference<>();
        sessionHandler(token);
        server.call("DELETE", "/v3/users/alice/session_key", null);
        // With no token the call fails with 400309 and the session is closed.
        assertEquals(400309, ((SendBirdException) allowFriendDiscovery()).getCode());
        assertEquals(List.of("required", "closed"), events);

        events.clear();
        token.set("wrong");
        // The server now expects a different token, so the supplied "wrong" one is refused with
        // 400302, which is also passed to onSessionError.
        server.call("PUT", "/v3/users/alice", json("{'access_token':'secret'}"));
        assertEquals(400302, ((SendBirdException) allowFriendDiscovery()).getCode());
        assertEquals(List.of("required", "error 400302"), events);
    }

    @Test
    public void friendDiscoveryIsTheServersFlag() throws Exception {
        start(false, "alice");
        connect("alice");
        // Both values are checked, so the answer follows the server's flag instead of a default.
        for (boolean allowed : new boolean[] {true, false}) {
            server.call("PUT", "/v3/users/alice", json("{'allow_friend_discovery':" + allowed + "}"));
            assertEquals(allowed, allowFriendDiscovery());
        }
    }

    @Test
    public void clearCachedDataEmptiesDbAndMemory() throws Exception {
        start(true, "alice");
        channelOnServer("c1");
        connect("alice");
        ChannelSyncManager.INSTANCE.startSync(GroupChannel.createMyGroupChannelListQuery());
        await("channel sync", () -> ChannelSyncManager.INSTANCE.isSyncCompleted());
        MessageDataSource.getInstance().upsert(pending("c1"));
        AtomicReference<Object> r = new AtomicReference<>();
        // The callback gets null on success, stored as "ok".
        SendBird.clearCachedData(app, e -> r.set(e == null ? "ok" : e));
        await("clear", () -> r.get() != null);
        assertEquals("ok", r.get());
        assertEquals(0, DB.getDB().getChannelDao().count());
        assertEquals(0, DB.getDB().getMessageDao().count());
        assertFalse(ChannelDataSource.getInstance().hasCachedChannel("c1"));
        assertTrue(MessageDataSource.getInstance().loadAllPendingMessages().isEmpty());
        // Besides the database and memory, the changelog base timestamp is reset to 0.
        assertEquals(0, LocalCachePrefs.getLong("KEY_CHANGELOG_BASE_TS"));
        // A new sync fetches c1 from the server again.
        ChannelSyncManager.INSTANCE.startSync(GroupChannel.createMyGroupChannelListQuery()); // synced as on a first start
        await("channel sync after clear", () -> ChannelSyncManager.INSTANCE.isSyncCompleted());
        assertTrue(ChannelDataSource.getInstance().hasCachedChannel("c1"));
    }

    @Test
    public void failingDbJobTurnsCachingOffAndClearsCache() throws Exception {
        start(true, "alice");
        connect("alice");
        ChannelDataSource.getInstance().upsert(BaseChannel.ChannelType.GROUP, lib(channelOnServer("c1")), false);
        // Dropping the message table makes the next message database job fail.
        DB.getDB().getWritableDatabase().execSQL(MessageDaoImpl.MESSAGE_TABLE_DROP);
        // That failure turns local caching off and clears the channel cache and table, which the
        // test waits for since the clearing is asynchronous.
        assertEquals(0, MessageDataSource.getInstance().getMessageCount("c1"));
        assertFalse(SendBird.isUsingLocalCaching());
        await("cache cleared", () -> !ChannelDataSource.getInstance().hasCachedChannel("c1"));
        assertEquals(0, DB.getDB().getChannelDao().count());
    }
}
