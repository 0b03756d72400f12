/*
 * Provides the Robolectric base for the chat tests. start launches a local ChatServer, publishes
 * its HTTP and websocket addresses as system properties, creates the named users over its API, and
 * then initialises SendBird. Library callbacks are delivered on the main looper, so await keeps
 * idling that looper until a condition holds or fifteen seconds pass; init and connect both turn
 * their callbacks into return values this way. The server field is the shared state: stopChat runs
 * after every test and, only when server is set, disconnects, clears the channel and message
 * memory caches, cancels auto-resends and shuts the server down.
 */
package com.sendbird.android;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import chatserver.ChatServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sendbird.android.handlers.InitResultHandler;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Starts the chat server stand-in, points the library at it, and starts the library as an app would. */
@RunWith(RobolectricTestRunner.class)
public abstract class ChatTestSupport {
    protected ChatServer server;

    protected static JsonObject json(String text) {
        // Lets tests write JSON with single quotes: every apostrophe becomes a double quote before
        // parsing, so {'a':'b'} parses as {"a":"b"}. A value can therefore never contain an
        // apostrophe, and text that is not a JSON object makes getAsJsonObject throw.
        return JsonParser.parseString(text.replace('\'', '"')).getAsJsonObject();
    }

    /** Runs the main looper until the condition holds (callbacks of the library arrive there). */
    protected static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            // Idling runs whatever is queued on the main looper, which is where the awaited
            // callbacks arrive; without it a condition set by such a callback would never become
            // true.
            shadowOf(Looper.getMainLooper()).idle();
            // The deadline is checked only after an idle pass, so a condition met on the last pass
            // still wins; fail throws and so ends the loop.
            if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
            Thread.sleep(10);
        }
    }

    /** Starts the server and initialises the library; users are created on the server first. */
    protected void start(boolean useLocalCaching, String... userIds) throws Exception {
        server = new ChatServer();
        server.start();
        // Both addresses are set before init, so anything that reads these properties during init
        // sees this server.
        System.setProperty("chat.api.url", server.apiUrl());
        System.setProperty("chat.ws.url", server.wsUrl());
        for (String userId : userIds) {
            // Each user's nickname is set to its user id.
            server.call("POST", "/v3/users", json("{'user_id':'" + userId + "','nickname':'" + userId + "'}"));
        }
        init(useLocalCaching);
    }

    protected static void init(boolean useLocalCaching) throws Exception {
        // Holds "ok" on success or the SendBirdException on failure; null means no callback has
        // arrived yet, which is what await polls for.
        AtomicReference<Object> result = new AtomicReference<>();
        SendBird.init("test-app", RuntimeEnvironment.getApplication(), useLocalCaching, new InitResultHandler() {
            public void onMigrationStarted() {
            }

            public void onInitSucceed() {
                result.set("ok");
            }

            public void onInitFailed(SendBirdException e) {
                result.set(e);
            }
        });
        await("init", () -> result.get() != null);
        // Rethrows the init failure so the test stops with the library's own error instead of
        // running uninitialised.
        if (result.get() instanceof SendBirdException) throw (SendBirdException) result.get();
    }

    protected User connect(String userId) throws Exception {
        AtomicReference<Object[]> result = new AtomicReference<>();
        // User and error are stored together as one array, so a single non-null reference signals
        // that the callback ran.
        SendBird.connect(userId, null, (user, e) -> result.set(new Object[]{user, e}));
        await("connect " + userId, () -> result.get() != null);
        // A non-null error at index 1 fails the test; otherwise index 0 holds the connected user.
        assertNull(result.get()[1]);
        return (User) result.get()[0];
    }

    @After
    public void stopChat() throws Exception {
        if (server == null) return; // a test that never started the library
        boolean[] done = {false};
        SendBird.disconnect(() -> done[0] = true);
        await("disconnect", () -> done[0]);
        // These data sources are singletons that outlive a test, so their memory caches are
        // emptied to keep one test's channels and messages out of the next.
        ChannelDataSource.getInstance().clearMemoryCache();
        MessageDataSource.getInstance().clearMemoryCache();
        MessageAutoResender.INSTANCE.cancelAll();
        // The server is shut down last, so disconnect has already completed against a live server.
        server.shutdown();
    }
}
