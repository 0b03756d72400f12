/*
 * Holds the SDK's process-wide state in a single instance and in static volatile fields: app ID,
 * server URLs, caching switch, current user, logout flag and session handler. init must run first,
 * since it stores the application context that LocalCachePrefs reads and builds the
 * NetworkReceiver. Work that touches the network or the local database is queued as JobResultTask
 * objects on APITaskQueue. connect, disconnect and reconnect hand off to SocketManager.
 */
package com.sendbird.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sendbird.android.handlers.CompletionHandler;
import com.sendbird.android.handlers.GetAllowFriendDiscoveryHandler;
import com.sendbird.android.handlers.InitResultHandler;
import com.sendbird.android.handlers.SessionHandler;

import java.util.List;
import java.util.Map;

public class SendBird {
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final SendBird instance = new SendBird();

    /**
     * Static and volatile so that a write on one thread is seen by others. Apart from
     * setUseLocalCaching, nothing here takes a lock.
     */
    private static volatile String applicationId;
    private static volatile String apiUrl;
    private static volatile String wsUrl;
    private static volatile boolean useLocalCaching;
    private static volatile boolean loggedOut;
    private static volatile User currentUser;
    private static volatile SessionHandler sessionHandler;

    private volatile Context appContext;
    volatile NetworkReceiver networkReceiver;

    private SendBird() {}

    public static SendBird getInstance() {
        return instance;
    }

    public Context getAppContext() {
        return appContext;
    }

    public static void init(String appId, Context context, final boolean useLocalCaching, final InitResultHandler handler) {
        applicationId = appId;
        // Server URLs come from the JVM system properties chat.api.url and chat.ws.url, and are
        // null when those are unset.
        apiUrl = System.getProperty("chat.api.url");
        wsUrl = System.getProperty("chat.ws.url");
        // Keeping the application context rather than the one passed in avoids holding an Activity
        // beyond its lifetime.
        instance.appContext = context.getApplicationContext();
        instance.networkReceiver = new NetworkReceiver(instance.appContext);
        // Inside the task, useLocalCaching is the final parameter, not this field. A
        // setUseLocalCaching call made before the task runs therefore does not change what init
        // loads.
        SendBird.useLocalCaching = useLocalCaching;
        loggedOut = false; // a new start: the caches load as on the first init, also after a disconnect
        APITaskQueue.addTask(new JobResultTask<Boolean>() {
            @Override
            public Boolean call() {
                if (useLocalCaching) {
                    DB.open(instance.appContext, handler);
                    ChannelDataSource.getInstance().loadAll();
                    MessageDataSource.getInstance().loadAllLocalMessages();
                    MessageAutoResender.INSTANCE.loadAutoResendRegisteredMessages();
                }
                // Returns true in both cases, so with caching off init succeeds without touching
                // the database.
                return true;
            }

            @Override
            public void onResultForUiThread(Boolean result, SendBirdException e) {
                if (e == null) {
                    handler.onInitSucceed();
                } else {
                    handler.onInitFailed(e);
                }
            }
        });
    }

    public static String getApplicationId() {
        return applicationId;
    }

    static String getApiUrl() {
        return apiUrl;
    }

    static String getWsUrl() {
        return wsUrl;
    }

    public static boolean isUsingLocalCaching() {
        return useLocalCaching;
    }

    public static synchronized boolean setUseLocalCaching(boolean useLocalCaching) {
        // The compare and the write happen under the class lock, so the result says whether this
        // call changed the value. For example, true then false returns true, and false then false
        // returns false. init writes the field without this lock.
        boolean changed = SendBird.useLocalCaching != useLocalCaching;
        SendBird.useLocalCaching = useLocalCaching;
        return changed;
    }

    public static User getCurrentUser() {
        return currentUser;
    }

    static void setCurrentUser(User user) {
        currentUser = user;
        // A null user marks the SDK as logged out, and any other user clears the flag.
        loggedOut = user == null;
    }

    public static boolean isLoggedOut() {
        return loggedOut;
    }

    public static void connect(String userId, String accessToken, ConnectHandler handler) {
        SocketManager.getInstance().connect(userId, accessToken, handler);
    }

    public static void disconnect(DisconnectHandler handler) {
        // Set before the hand-off, so isLoggedOut is already true while SocketManager disconnects.
        loggedOut = true;
        SocketManager.getInstance().disconnect(handler);
    }

    public static void reconnect() {
        SocketManager.getInstance().reconnect();
    }

    public static void setSessionHandler(SessionHandler handler) {
        sessionHandler = handler;
    }

    static SessionHandler getSessionHandler() {
        return sessionHandler;
    }

    public static void getAllowFriendDiscovery(final GetAllowFriendDiscoveryHandler handler) {
        APITaskQueue.addTask(new JobResultTask<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return APIClient.getInstance().getAllowFriendDiscovery().getAsJsonObject()
                        .get("allow_friend_discovery").getAsBoolean();
            }

            @Override
            public void onResultForUiThread(Boolean result, SendBirdException e) {
                handler.onComplete(result, e);
            }
        });
    }

    public static void clearCachedData(final Context context, final CompletionHandler handler) {
        APITaskQueue.addTask(new JobResultTask<Boolean>() {
            @Override
            public Boolean call() {
                // Database rows and memory caches are cleared first, and channel sync is disposed
                // after that.
                clearCache(ClearCache.DB_AND_MEMORY);
                ChannelSyncManager.INSTANCE.dispose();
                // The database file is deleted only when DB reports it closed. An open database
                // keeps its file, which the clearCache step above has emptied.
                if (!DB.getDB().isOpened()) {
                    context.deleteDatabase(DB.NAME);
                }
                // The chat_local_cache preferences are emptied as the last step.
                LocalCachePrefs.clearAll();
                return true;
            }

            @Override
            public void onResultForUiThread(Boolean result, SendBirdException e) {
                handler.onResult(e);
            }
        });
    }

    static void clearCache(ClearCache clearCache) {
        // Maps the enum to two flags. MEMORY_ONLY gives db false and memory true, and
        // DB_AND_MEMORY sets both.
        boolean db = clearCache == ClearCache.DB_ONLY || clearCache == ClearCache.DB_AND_MEMORY;
        boolean memory = clearCache == ClearCache.MEMORY_ONLY || clearCache == ClearCache.DB_AND_MEMORY;
        // Each of the three sources (channels, messages and polls) has its database cleared before
        // its memory cache when both are requested.
        for (BaseDataSource<?> source : new BaseDataSource<?>[] {
                ChannelDataSource.getInstance(), MessageDataSource.getInstance(), PollDataSource.INSTANCE}) {
            if (db) {
                source.clearDb();
            }
            if (memory) {
                source.clearMemoryCache();
            }
        }
    }

    public static void runOnUIThread(Runnable runnable) {
        // On the main thread the runnable runs at once, before this method returns. From any other
        // thread it is posted to the main looper and runs later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }

    public interface ConnectHandler {
        void onConnected(User user, SendBirdException e);
    }

    public interface DisconnectHandler {
        void onDisconnected();
    }

    public interface ConnectionHandler {
        void onReconnectStarted();

        void onReconnectSucceeded();

        void onReconnectFailed();
    }

    /**
     * Only onMessageReceived is abstract. Every other event has an empty default, so a subclass
     * overrides just the events it handles.
     */
    public abstract static class ChannelHandler {
        public abstract void onMessageReceived(BaseChannel channel, BaseMessage message);

        public void onMessageUpdated(BaseChannel channel, BaseMessage message) {}

        public void onMessageDeleted(BaseChannel channel, long msgId) {}

        public void onMentionReceived(BaseChannel channel, BaseMessage message) {}

        public void onChannelChanged(BaseChannel channel) {}

        public void onChannelDeleted(String channelUrl, BaseChannel.ChannelType channelType) {}

        public void onChannelFrozen(BaseChannel channel) {}

        public void onChannelUnfrozen(BaseChannel channel) {}

        public void onChannelHidden(GroupChannel channel) {}

        public void onChannelMemberCountChanged(List<GroupChannel> channels) {}

        public void onOperatorUpdated(BaseChannel channel) {}

        public void onReadReceiptUpdated(GroupChannel channel) {}

        public void onDeliveryReceiptUpdated(GroupChannel channel) {}

        public void onTypingStatusUpdated(GroupChannel channel) {}

        public void onUserReceivedInvitation(GroupChannel channel, User inviter, List<User> invitees) {}

        public void onUserDeclinedInvitation(GroupChannel channel, User inviter, User invitee) {}

        public void onUserJoined(GroupChannel channel, User user) {}

        public void onUserLeft(GroupChannel channel, User user) {}

        public void onUserMuted(BaseChannel channel, User user) {}

        public void onUserUnmuted(BaseChannel channel, User user) {}

        public void onUserBanned(BaseChannel channel, User user) {}

        public void onUserUnbanned(BaseChannel channel, User user) {}

        public void onMetaDataCreated(BaseChannel channel, Map<String, String> metaDataMap) {}

        public void onMetaDataUpdated(BaseChannel channel, Map<String, String> metaDataMap) {}

        public void onMetaDataDeleted(BaseChannel channel, List<String> keys) {}

        public void onMetaCountersCreated(BaseChannel channel, Map<String, Integer> metaCounterMap) {}

        public void onMetaCountersUpdated(BaseChannel channel, Map<String, Integer> metaCounterMap) {}

        public void onMetaCountersDeleted(BaseChannel channel, List<String> keys) {}
    }
}
