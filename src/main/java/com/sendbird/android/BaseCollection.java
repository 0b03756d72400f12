/*
 * Base for collections that track a lifecycle state and turn SDK-wide socket and channel events
 * into protected callbacks for subclasses. registerEventHandler installs one connection handler
 * and one channel handler under per-instance keys. The channel handler drops events for non-group
 * channels and forwards the rest to hooks such as onChannelUpdated, onMessageAdded or
 * onChannelDeleted, which do nothing unless overridden. A user's removal from a channel goes
 * through onLeaveChannel, which chooses between an update and a deletion. The lifecycle field is
 * read and written only under lifecycleLock, and dispose marks the collection disposed before
 * removing both handlers.
 */
package com.sendbird.android;

import androidx.annotation.NonNull;

import com.sendbird.android.handlers.CollectionEventSource;
import com.sendbird.android.log.Logger;

import java.util.Collections;
import java.util.List;
import java.util.Map;

abstract class BaseCollection {
    enum UpdateAction {
        ADD, DELETE, UPDATE, NONE
    }

    /**
     * Keys for the handlers added in registerEventHandler and removed in unregisterEventHandler,
     * so both calls must use the same string. Appending System.identityHashCode(this) gives
     * separate collection instances normally separate keys.
     */
    private final String CONNECTION_HANDLER_ID
            = "COLLECTION_CONNECTION_HANDLER_ID_" + System.identityHashCode(this);
    private final String CHANNEL_HANDLER_ID
            = "COLLECTION_CHANNEL_HANDLER_ID_" + System.identityHashCode(this);

    /**
     * Starts as CREATED and changes only through setCollectionLifecycle; every read and write goes
     * through lifecycleLock via the getter and setter below.
     */
    private CollectionLifecycle collectionLifecycle = CollectionLifecycle.CREATED;
    /**
     * Guards collectionLifecycle; it is protected so subclasses can hold it while checking and
     * changing the state together.
     */
    final protected Object lifecycleLock = new Object();

    /**
     * Only INITIALIZED counts as live, so CREATED, INITIALIZED_CACHE and DISPOSED all return
     * false. The state is read once into a local, so the logged value is the compared value.
     */
    protected boolean isLive() {

        CollectionLifecycle collectionLifecycle = getCollectionLifecycle();
        Logger.d("BaseCollection lifecycle: %s", collectionLifecycle);
        return collectionLifecycle == CollectionLifecycle.INITIALIZED;
    }

    /**
     * Returns quietly when live; otherwise it maps the state to an error: CREATED or
     * INITIALIZED_CACHE give code 800100, and DISPOSED gives 800600. A state not named in the
     * switch falls through and returns without throwing.
     */
    protected void throwIfNotLive() throws SendBirdException {
        if (isLive()) {
            return;
        }

        switch (getCollectionLifecycle()) {
            case CREATED:
            case INITIALIZED_CACHE:
                throw new SendBirdException("Collection has not been initialized.", 800100);
            case DISPOSED:
                throw new SendBirdException("Collection has been disposed.", 800600);
        }
    }

    /**
     * Sets DISPOSED before removing the handlers, so isDisposed() already returns true while
     * unregistering runs. Calling it again just repeats both steps.
     */
    public void dispose() {
        setCollectionLifecycle(CollectionLifecycle.DISPOSED);
        unregisterEventHandler();
    }

    protected boolean isDisposed() {
        return getCollectionLifecycle() == CollectionLifecycle.DISPOSED;
    }

    /**
     * Locking on lifecycleLock makes each write visible to readers that also lock, such as
     * getCollectionLifecycle.
     */
    protected void setCollectionLifecycle(@NonNull CollectionLifecycle lifecycle) {
        synchronized (lifecycleLock) {
            Logger.d("setCollectionLifeCycle::lifeCycle: %s", lifecycle);
            collectionLifecycle = lifecycle;
        }
    }

    protected CollectionLifecycle getCollectionLifecycle() {
        synchronized (lifecycleLock) {
            return collectionLifecycle;
        }
    }

    /**
     * Installs a connection handler with SocketManager and a channel handler with EventController,
     * each keyed by this instance's ID. Reconnect start and success map to onReconnectStarted and
     * to the abstract onReconnected.
     */
    void registerEventHandler() {
        SocketManager socketManager = SocketManager.getInstance();
        socketManager.addInternalConnectionHandler(CONNECTION_HANDLER_ID,
                new SendBird.ConnectionHandler() {
                    @Override
                    public void onReconnectStarted() {
                        BaseCollection.this.onReconnectStarted();
                    }

                    @Override
                    public void onReconnectSucceeded() {
                        BaseCollection.this.onReconnected();
                    }

                    // A failed reconnect leaves the collection as it is, and no hook is called.
                    @Override
                    public void onReconnectFailed() {
                        // do nothing here
                    }
                });

        EventController eventController = EventController.getInstance();
        // Each channel callback either drops events whose channel is not a GroupChannel or already
        // receives group channels, so subclass hooks see only group channels. Events with no
        // dedicated hook, such as receipts, typing, mute, freeze, metadata and operator changes,
        // all collapse to onChannelUpdated with a distinct CollectionEventSource.
        eventController.addInternalChannelHandler(CHANNEL_HANDLER_ID,
                new SendBird.ChannelHandler() {
                    @Override
                    public void onMessageReceived(BaseChannel channel, BaseMessage message) {
                        if (channel instanceof GroupChannel) {
                            BaseCollection.this.onMessageAdded(CollectionEventSource.EVENT_MESSAGE_RECEIVED,
                                    (GroupChannel) channel, message);
                        }
                    }

                    @Override
                    public void onMessageDeleted(BaseChannel channel, long msgId) {
                        if (channel instanceof GroupChannel) {
                            BaseCollection.this.onMessageDeleted(CollectionEventSource.EVENT_MESSAGE_DELETED,
                                    (GroupChannel) channel, msgId);
                        }
                    }

                    @Override
                    public void onMessageUpdated(BaseChannel channel, BaseMessage message) {
                        if (channel instanceof GroupChannel) {
                            // A single updated message is wrapped in a one-element list so it
                            // shares the list-based onMessagesUpdated hook.
                            // Collections.singletonList is immutable, so overrides must not modify
                            // it.
                            BaseCollection.this.onMessagesUpdated(CollectionEventSource.EVENT_MESSAGE_UPDATED,
                                    (GroupChannel) channel, Collections.singletonList(message));
                        }
                    }

                    @Override
                    public void onChannelChanged(BaseChannel channel) {
                        if (channel instanceof GroupChannel) {
                            BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_CHANNEL_CHANGED,
                                    (GroupChannel) channel);
                        }
                    }

                    @Override
                    public void onUserReceivedInvitation(GroupChannel channel, User inviter, List<User> invitees) {
                        BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_USER_RECEIVED_INVITATION,
                                channel);
                    }

                    @Override
                    public void onDeliveryReceiptUpdated(GroupChannel groupChannel) {
                        BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_DELIVERY_RECEIPT_UPDATED,
                                groupChannel);
                    }

                    @Override
                    public void onReadReceiptUpdated(GroupChannel groupChannel) {
                        BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_READ_RECEIPT_UPDATED,
                                groupChannel);
                    }

                    @Override
                    public void onChannelMemberCountChanged(List<GroupChannel> groupChannelList) {
                        // Member-count changes arrive for several channels at once, so they go to
                        // the list-based hook instead of onChannelUpdated.
                        BaseCollection.this.onChannelsUpdated(CollectionEventSource.EVENT_CHANNEL_MEMBER_COUNT_CHANGED,
                                groupChannelList);
                    }

                    @Override
                    public void onUserMuted(BaseChannel channel, User user) {
                        if (channel instanceof GroupChannel) {
                            BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_USER_MUTED,
                                    (GroupChannel) channel);
                        }
                    }

                    @Override
                    public void onUserUnmuted(BaseChannel channel, User user) {
                        if (channel instanceof GroupChannel) {
                            BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_USER_UNMUTED,
                                    (GroupChannel) channel);
                        }
                    }

                    @Override
                    public void onChannelFrozen(BaseChannel baseChannel) {
                        if (baseChannel instanceof GroupChannel) {
                            BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_CHANNEL_FROZEN,
                                    (GroupChannel) baseChannel);
                        }
                    }

                    @Override
                    public void onChannelUnfrozen(BaseChannel baseChannel) {
                        if (baseChannel instanceof GroupChannel) {
                            BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_CHANNEL_UNFROZEN,
                                    (GroupChannel) baseChannel);
                        }
                    }

                    public void onChannelHidden(GroupChannel groupChannel) {
                        BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_CHANNEL_HIDDEN, groupChannel);
                    }

                    public void onOperatorUpdated(BaseChannel baseChannel) {
                        if (baseChannel instanceof GroupChannel) {
                            BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_OPERATOR_UPDATED, (GroupChannel) baseChannel);
                        }
                    }

                    @Override
                    public void onTypingStatusUpdated(GroupChannel groupChannel) {
                        BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_TYPING_STATUS_UPDATED, groupChannel);
                    }

                    @Override
                    public void onUserLeft(GroupChannel channel, User user) {
                        // A null user can't be compared with the current user in onLeaveChannel,
                        // so the event is dropped instead of being treated as an update.
                        if (user == null) {
                            return;
                        }
                        BaseCollection.this.onLeaveChannel(CollectionEventSource.EVENT_USER_LEFT, channel, user);
                    }

                    @Override
                    public void onUserBanned(BaseChannel channel, User user) {
                        if (user == null) {
                            return;
                        }
                        if (channel instanceof GroupChannel) {
                            BaseCollection.this.onLeaveChannel(CollectionEventSource.EVENT_USER_BANNED, (GroupChannel) channel, user);
                        }
                    }

                    @Override
                    public void onUserUnbanned(BaseChannel channel, User user) {
                        if (channel instanceof GroupChannel) {
                            BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_USER_UNBANNED, (GroupChannel) channel);
                        }
                    }

                    @Override
                    public void onUserDeclinedInvitation(GroupChannel channel, User inviter, User invitee) {
                        // Declining an invitation is handled like leaving: if the decliner is the
                        // current user, the channel is treated as deleted for this collection.
                        if (invitee == null) {
                            return;
                        }
                        BaseCollection.this.onLeaveChannel(CollectionEventSource.EVENT_USER_DECLINED_INVITATION, channel, invitee);
                    }

                    @Override
                    public void onUserJoined(GroupChannel channel, User user) {
                        // A join is always an update, even when the joining user is the current
                        // user; only departures go through onLeaveChannel.
                        BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_USER_JOINED, channel);
                    }

                    @Override
                    public void onChannelDeleted(String channelUrl, BaseChannel.ChannelType channelType) {
                        // A deletion delivers only a URL and a type, so the URL overload of
                        // onChannelDeleted is used and open-channel deletions are ignored.
                        if (channelType == BaseChannel.ChannelType.GROUP) {
                            BaseCollection.this.onChannelDeleted(CollectionEventSource.EVENT_CHANNEL_DELETED, channelUrl);
                        }
                    }

                    @Override
                    public void onMentionReceived(BaseChannel baseChannel, BaseMessage baseMessage) {
                        if (baseChannel instanceof GroupChannel) {
                            BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_MENTION, (GroupChannel)baseChannel);
                        }
                    }

                    @Override
                    public void onMetaDataCreated(BaseChannel baseChannel, Map<String, String> map) {
                        if( baseChannel instanceof GroupChannel ) {
                            BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_CHANNEL_METADATA_CREATED, (GroupChannel)baseChannel);
                        }
                    }

                    @Override
                    public void onMetaDataUpdated(BaseChannel baseChannel, Map<String, String> map) {
                        if( baseChannel instanceof GroupChannel ) {
                            BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_CHANNEL_METADATA_UPDATED, (GroupChannel)baseChannel);
                        }
                    }

                    @Override
                    public void onMetaDataDeleted(BaseChannel baseChannel, List<String> list) {
                        if( baseChannel instanceof GroupChannel ) {
                            BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_CHANNEL_METADATA_DELETED, (GroupChannel)baseChannel);
                        }
                    }

                    @Override
                    public void onMetaCountersCreated(BaseChannel baseChannel, Map<String, Integer> map) {
                        if( baseChannel instanceof GroupChannel ) {
                            BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_CHANNEL_METACOUNTER_CREATED, (GroupChannel)baseChannel);
                        }
                    }

                    @Override
                    public void onMetaCountersUpdated(BaseChannel baseChannel, Map<String, Integer> map) {
                        if( baseChannel instanceof GroupChannel ) {
                            BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_CHANNEL_METACOUNTER_UPDATED, (GroupChannel)baseChannel);
                        }
                    }

                    @Override
                    public void onMetaCountersDeleted(BaseChannel baseChannel, List<String> list) {
                        if( baseChannel instanceof GroupChannel ) {
                            BaseCollection.this.onChannelUpdated(CollectionEventSource.EVENT_CHANNEL_METACOUNTER_DELETED, (GroupChannel)baseChannel);
                        }
                    }
                });
    }

    void unregisterEventHandler() {
        SocketManager socketManager = SocketManager.getInstance();
        socketManager.removeInternalConnectionHandler(CONNECTION_HANDLER_ID);

        EventController eventController = EventController.getInstance();
        eventController.removeInternalChannelHandler(CHANNEL_HANDLER_ID);
    }

    /**
     * Decides whether a departure removes the channel from this user's view. If the departing
     * user's ID matches the current user's, the channel goes to onChannelDeleted; otherwise, or
     * when no user is logged in, it is only an update. Example: with current user "u1", banning
     * "u1" gives onChannelDeleted(EVENT_USER_BANNED, channel), while banning "u2" gives
     * onChannelUpdated.
     */
    private void onLeaveChannel(@NonNull CollectionEventSource source,
                                @NonNull GroupChannel groupChannel,
                                @NonNull User user) {
        Logger.d("onLeaveChannel() source: %s, channel: %s, user: %s",
                source, groupChannel.getUrl(), user.getUserId());
        User currentUser = SendBird.getCurrentUser();
        if (currentUser == null || !currentUser.getUserId().equals(user.getUserId())) {
            onChannelUpdated(source, groupChannel);
        } else {
            onChannelDeleted(source, groupChannel);
        }
    }

    /**
     * The default hooks below are empty, so a subclass overrides only the events it handles. This
     * overload receives the whole channel, and the overload after it receives only a URL.
     */
    protected void onChannelDeleted(@NonNull CollectionEventSource source, @NonNull GroupChannel channel) {
        // do nothing
    }

    protected void onChannelUpdated(@NonNull CollectionEventSource source, @NonNull GroupChannel channel) {
        // do nothing
    }

    protected void onChannelDeleted(@NonNull CollectionEventSource source,
                                    @NonNull String channelUrl) {
        // do nothing
    }

    protected void onChannelsUpdated(@NonNull CollectionEventSource source,
                                     @NonNull List<GroupChannel> groupChannels) {
        // do nothing
    }

    protected void onMessageAdded(@NonNull CollectionEventSource source,
                                  @NonNull GroupChannel channel,
                                  @NonNull BaseMessage message) {
        // do nothing
    }

    protected void onMessagesUpdated(@NonNull CollectionEventSource source,
                                     @NonNull GroupChannel channel,
                                     @NonNull List<BaseMessage> messages) {
        // do nothing
    }

    protected void onMessageDeleted(@NonNull CollectionEventSource source,
                                    @NonNull GroupChannel channel,
                                    long msgId) {
        // do nothing
    }

    protected void onReconnectStarted() {
        // do nothing
    }

    /**
     * This is the only abstract hook, so every subclass must define what happens after
     * onReconnectSucceeded.
     */
    protected abstract void onReconnected();
}
