/*
 * Keeps a per-channel in-memory cache of pending and failed messages alongside a message database,
 * and tells registered listeners when a cached message changes sending status. Write paths such as
 * upsert, upsertAll and cancelAutoResendMessages queue a DB job through the inherited addDBJob
 * helpers, then update the two maps under localMessageLock and post the resulting status
 * transitions to every LocalMessageHandler on the UI thread. Read paths either query the DAO
 * through a DB job or read the maps under the same lock. Methods prefixed "unsafe" touch the maps
 * directly and expect the caller to already hold localMessageLock.
 */
package com.sendbird.android;

import com.sendbird.android.db.MessageDao;
import com.sendbird.android.log.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

class MessageDataSource extends BaseDataSource<MessageDao> {

    /**
     * Holder idiom: the singleton is built only when getInstance first touches this nested class,
     * and JVM class initialization makes that creation happen once even under concurrent calls.
     */
    private static class MessageCacheHolder {
        private static final MessageDataSource INSTANCE = new MessageDataSource();
    }

    public static MessageDataSource getInstance() {
        return MessageCacheHolder.INSTANCE;
    }

    /**
     * Channel URL to the messages whose status is PENDING, in insertion order; a plain HashMap, so
     * every access goes through localMessageLock.
     */
    private final Map<String, List<BaseMessage>> pendingMessageMap = new HashMap<>();
    /**
     * Channel URL to the messages whose status is FAILED; guarded by localMessageLock like the
     * pending map.
     */
    private final Map<String, List<BaseMessage>> failedMessageMap = new HashMap<>();
    /**
     * A ConcurrentHashMap lets the UI-thread notification loops iterate while handlers are added
     * or removed from other threads; it also rejects a null id or handler with a
     * NullPointerException.
     */
    private final Map<String, LocalMessageHandler> handlers = new ConcurrentHashMap<>();

    /**
     * Guards both message maps; being reentrant lets loadAllLocalMessages call clearMemoryCache
     * while it already holds the lock.
     */
    private final ReentrantLock localMessageLock = new ReentrantLock();

    private MessageDataSource() {}

    @Override
    boolean clearDb() {
        // Message chunks held by the channel data source are reset before the DB clear is queued,
        // so channel state does not point at rows about to be removed.
        ChannelDataSource.getInstance().resetAllMessageChunk();
        Logger.d(">> MessageDataSource::clearDb()");
        return addDBJobForced(new DBJob<MessageDao, Boolean>() {
            @Override
            public Boolean call(MessageDao messageDao) {
                messageDao.clear();
                return true;
            }
        }, true, true);
    }

    @Override
    void clearMemoryCache() {
        Logger.d(">> MessageDataSource::clearMemoryCache()");
        // Both maps are emptied under one lock hold, so no reader sees one cleared and the other
        // still filled.
        localMessageLock.lock();
        try {
            failedMessageMap.clear();
            pendingMessageMap.clear();
        } finally {
            localMessageLock.unlock();
        }
    }

    @Override
    MessageDao getDao() {
        return DB.getDB().getMessageDao();
    }

    // Local message handler
    interface LocalMessageHandler {
        void onUpsert(MessageUpsertResult result);
        void onCancelled(BaseMessage message);
    }

    /**
     * Registering under an id that is already present replaces the earlier handler, so each id has
     * at most one listener.
     */
    public void addLocalMessageHandler(String id, LocalMessageHandler handler) {
        Logger.d("id: %s, handler: %s", id, handler);
        handlers.put(id, handler);
    }

    public void removeLocalMessageHandler(String id) {
        Logger.d("removing %s", id);
        handlers.remove(id);
    }

    void loadAllLocalMessages() {
        Logger.d(">> MessageDataSource::loadAllLocalMessages()");
        addDBJob(new DBJob<MessageDao, Void>() {
            @Override
            public Void call(MessageDao messageDao) {
                // The lock is held across the whole reload, so other threads never read a map that
                // has been cleared but not yet refilled.
                localMessageLock.lock();
                try {
                    // A new start replaces what memory holds with what the DB holds.
                    clearMemoryCache();
                    // Pending rows returned by the DAO are grouped by channel URL, keeping the
                    // DAO's order inside each channel's list.
                    for (BaseMessage message : messageDao.deleteInvalidAndLoadAllPendingMessages()) {
                        List<BaseMessage> messages = pendingMessageMap.get(message.getChannelUrl());
                        if (messages == null) {
                            messages = new ArrayList<>();
                            messages.add(message);
                            pendingMessageMap.put(message.getChannelUrl(), messages);
                        } else {
                            messages.add(message);
                        }
                    }

                    // Failed rows are grouped the same way into the failed map.
                    for (BaseMessage message : messageDao.loadAllFailedMessages()) {
                        List<BaseMessage> messages = failedMessageMap.get(message.getChannelUrl());
                        if (messages == null) {
                            messages = new ArrayList<>();
                            messages.add(message);
                            failedMessageMap.put(message.getChannelUrl(), messages);
                        } else {
                            messages.add(message);
                        }
                    }
                } finally {
                    localMessageLock.unlock();
                }

                Logger.d("load all local messages finished()");
                return null;
            }
        }, null);
    }

    MessageUpsertResult upsert(final BaseMessage message) {
        Logger.d(">> MessageDataSource::upsert() messageId:[%s], requestId: [%s]", message.getMessageId(), message.getRequestId());

        // When logged out nothing is written and null is returned, so callers must handle a null
        // result.
        if (isUserLoggedOut()) {
            return null;
        }

        // A message with id 0 and no sender is ignored and yields null; either a nonzero id or a
        // sender is enough to proceed.
        if (message.getMessageId() == 0 && message.getSender() == null) {
            return null;
        }

        // The DAO's return value is discarded; the method's result comes from the memory cache
        // update below, not from the DB write.
        addDBJob(new DBJob<MessageDao, Long>() {
            @Override
            public Long call(MessageDao messageDao) {
                return messageDao.upsert(message);
            }
        }, null);

        // A single-element list produces exactly one result, so get(0) is that message's
        // transition.
        return updateMemoryCacheAndNotify(Collections.singletonList(message)).get(0);
    }

    private List<MessageUpsertResult> updateMemoryCacheAndNotify(final List<BaseMessage> messages) {
        Logger.d(">> MessageDataSource:: messages size: %s", messages.size());
        List<MessageUpsertResult> results = updateMemoryCache(messages);

        notifyUpsertResults(results);
        return results;
    }

    private void notifyUpsertResults(final List<MessageUpsertResult> upsertResults) {
        Logger.d(">> MessageDataSource::notifyUpsertResults results size: %s", upsertResults.size());
        // Handlers are read when the runnable runs on the UI thread, so one registered after this
        // call but before it runs also receives the results.
        SendBird.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Logger.d("handlers: %s", handlers.values().size());
                for (int i = 0; i < upsertResults.size(); i++) {
                    MessageUpsertResult result = upsertResults.get(i);
                    // NOTHING results stay in the returned list but are not sent to handlers; for
                    // example a PENDING message upserted again as PENDING is removed and re-added
                    // with no event.
                    if (result.getType() != MessageUpsertResult.UpsertType.NOTHING) {
                        for (LocalMessageHandler handler: handlers.values()) {
                            handler.onUpsert(result);
                        }
                    }
                }
            }
        });
    }

    // Message In Memory Cache
    private List<MessageUpsertResult> updateMemoryCache(final List<BaseMessage> messages) {
        Logger.d(">> MessageDataSource::updateMemoryCache messages size: %s", messages.size());
        // One lock hold covers the whole batch, so the results reflect the messages applied in
        // list order with no interleaving from other writers.
        localMessageLock.lock();
        try {
            List<MessageUpsertResult> results = new ArrayList<>();

            for (BaseMessage message : messages) {
                results.add(unsafeUpdateMemoryCache(message));
            }
            return results;
        } finally {
            localMessageLock.unlock();
        }
    }

    // Returns the previous cached message, the new one and the status transition between them
    private MessageUpsertResult unsafeUpdateMemoryCache(final BaseMessage message) {
        // The old copy is taken out by request id before the new one is inserted, which keeps at
        // most one entry per request id across both maps; a SUCCEEDED message is removed here and
        // not reinserted.
        BaseMessage oldMessage = unsafeRemoveMemoryCache(message);
        unsafeInsertToMemoryCache(message);

        // Only five transitions are reported: PENDING to SUCCEEDED or FAILED, FAILED to SUCCEEDED
        // or PENDING, and a new PENDING message; for example an uncached FAILED message or a
        // FAILED to FAILED update stays NOTHING.
        MessageUpsertResult.UpsertType upsertType = MessageUpsertResult.UpsertType.NOTHING;
        if (oldMessage != null) {
            switch (oldMessage.getSendingStatus()) {
                case PENDING:
                    switch (message.getSendingStatus()) {
                        case SUCCEEDED:
                            upsertType = MessageUpsertResult.UpsertType.PENDING_TO_SUCCEEDED;
                            break;
                        case FAILED:
                            upsertType = MessageUpsertResult.UpsertType.PENDING_TO_FAILED;
                            break;
                    }
                    break;
                case FAILED:
                    switch (message.getSendingStatus()) {
                        case SUCCEEDED:
                            upsertType = MessageUpsertResult.UpsertType.FAILED_TO_SUCCEEDED;
                            break;

                        case PENDING:
                            upsertType = MessageUpsertResult.UpsertType.FAILED_TO_PENDING;
                            break;
                    }
                    break;
            }
        } else {
            // With no cached predecessor, only a PENDING message counts as newly created.
            if (message.getSendingStatus() == BaseMessage.SendingStatus.PENDING) {
                upsertType = MessageUpsertResult.UpsertType.PENDING_CREATED;
            }
        }

        return new MessageUpsertResult(oldMessage, message, upsertType);
    }

    // Remove message that were in PENDING or FAILED status from memory cache.
    // PENDING / FAILED messages are stored until they are succeeded or canceled by user
    private BaseMessage unsafeRemoveMemoryCache(BaseMessage message) {
        // The pending list is searched before the failed list and the first match is returned, so
        // at most one cached entry is removed per call.
        List<BaseMessage> pendingMessages = pendingMessageMap.get(message.getChannelUrl());
        if (pendingMessages != null) {
            BaseMessage oldMessage = findAndDelete(pendingMessages, message.getRequestId());
            if (oldMessage != null) {
                return oldMessage;
            }
        }

        return unsafeRemoveMemoryFailedMessage(message);
    }

    /**
     * Searches only the failed list of the message's channel; returns null if that channel has no
     * failed list or no match.
     */
    private BaseMessage unsafeRemoveMemoryFailedMessage(BaseMessage message) {
        List<BaseMessage> failedMessages = failedMessageMap.get(message.getChannelUrl());
        if (failedMessages != null) {
            return findAndDelete(failedMessages, message.getRequestId());
        }

        return null;
    }

    private BaseMessage findAndDelete(List<BaseMessage> messages, String requestId) {
        for (Iterator<BaseMessage> iterator = messages.iterator(); iterator.hasNext();) {
            BaseMessage message = iterator.next();
            // Matching compares request ids, calling equals on the cached message's id, so cached
            // messages need a non-null request id; only the first match is removed.
            if (message.getRequestId().equals(requestId)) {
                iterator.remove();
                return message;
            }
        }

        return null;
    }

    private void unsafeInsertToMemoryCache(final BaseMessage message) {
        // Only PENDING and FAILED messages are stored; any other status leaves the message out of
        // both maps.
        if (message.getSendingStatus() == BaseMessage.SendingStatus.PENDING) {
            List<BaseMessage> messages = pendingMessageMap.get(message.getChannelUrl());
            if (messages == null) {
                messages = new ArrayList<>();
                messages.add(message);
                pendingMessageMap.put(message.getChannelUrl(), messages);
            } else {
                messages.add(message);
            }
        } else if (message.getSendingStatus() == BaseMessage.SendingStatus.FAILED) {
            List<BaseMessage> messages = failedMessageMap.get(message.getChannelUrl());
            if (messages == null) {
                messages = new ArrayList<>();
                messages.add(message);
                failedMessageMap.put(message.getChannelUrl(), messages);
            } else {
                messages.add(message);
            }
        }
    }

    List<MessageUpsertResult> upsertAll(final List<BaseMessage> messages) {
        Logger.d(">> MessageDataSource:: messages size: %s", messages.size());
        // Delegates with notify set to true, so handlers hear about every non-NOTHING transition.
        return upsertAll(messages, true);
    }

    List<MessageUpsertResult> upsertAll(final List<BaseMessage> messages, boolean notify) {
        Logger.d(">> MessageDataSource::upsertAll(), messages size: %s, notify: %s", messages.size(), notify);

        // Logged out yields an empty list, with no DB job and no cache change.
        if (isUserLoggedOut()) {
            return Collections.emptyList();
        }

        addDBJob(new DBJob<MessageDao, Boolean>() {
            @Override
            public Boolean call(MessageDao messageDao) {
                return messageDao.upsertAll(messages);
            }
        }, true);

        // The memory update runs even when notify is false; the caller then gets the transitions
        // and decides what to report.
        List<MessageUpsertResult> results = updateMemoryCache(messages);
        if (notify) {
            notifyUpsertResults(results);
        }

        return results;
    }

    BaseMessage updateReaction(final ReactionEvent event) {
        Logger.d(">> MessageDataSource::updateReaction()");
        return addDBJob(new DBJob<MessageDao, BaseMessage>() {
            @Override
            public BaseMessage call(MessageDao messageDao) {
                // Loads the stored message, applies the reaction, and writes it back only when
                // applyReactionEvent reports a change; a missing or unchanged message yields null.
                BaseMessage message = messageDao.get(event.getMessageId());
                if (message == null) {
                    return null;
                }

                if (message.applyReactionEvent(event)) {
                    messageDao.upsert(message);
                    return message;
                }

                return null;
            }
        }, null);
    }

    BaseMessage updateThreadInfo(final ThreadInfoUpdateEvent event) {
        Logger.d(">> MessageDataSource::updateThreadInfo()");
        return addDBJob(new DBJob<MessageDao, BaseMessage>() {
            @Override
            public BaseMessage call(MessageDao messageDao) {
                // Same load, apply and write-back as updateReaction, keyed by the event's target
                // message id; null when the message is absent or the event changes nothing.
                BaseMessage message = messageDao.get(event.getTargetMessageId());
                if (message == null) {
                    return null;
                }

                if (message.applyThreadInfoUpdateEvent(event)) {
                    messageDao.upsert(message);
                    return message;
                }

                return null;
            }
        }, null);
    }

    int deleteAll(final String channelUrl) {
        Logger.d(">> MessageDataSource::deleteAll(): %s", channelUrl);

        // Chunk state and cached pending/failed lists for the channel are dropped first, then the
        // DB delete is queued; the returned count comes from the forced DB job.
        ChannelDataSource.getInstance().resetMessageChunk(Collections.singletonList(channelUrl));
        clearMemoryCache(Collections.singletonList(channelUrl));
        return addDBJobForced(new DBJob<MessageDao, Integer>() {
            @Override
            public Integer call(MessageDao messageDao) {
                return messageDao.deleteAll(channelUrl);
            }
        }, 0, false);
    }

    int deleteAll(final List<String> channelUrls) {
        Logger.d(">> MessageDataSource::deleteAll(): %s", channelUrls.size());

        // Same order as the single-channel form, applied to every URL in the list.
        ChannelDataSource.getInstance().resetMessageChunk(channelUrls);
        clearMemoryCache(channelUrls);

        return addDBJobForced(new DBJob<MessageDao, Integer>() {
            @Override
            public Integer call(MessageDao messageDao) {
                return messageDao.deleteAll(channelUrls);
            }
        }, 0, false);
    }

    private void clearMemoryCache(List<String> channelUrls) {
        Logger.d(">> MessageDataSource::clearMemoryCache(), channels: %s", channelUrls.size());

        localMessageLock.lock();
        try {
            for (String channelUrl : channelUrls) {
                // Removes the channel's whole pending and failed lists rather than individual
                // messages.
                pendingMessageMap.remove(channelUrl);
                failedMessageMap.remove(channelUrl);
            }
        } finally {
            localMessageLock.unlock();
        }
    }

    int deleteAllByIds(final List<Long> messageIds) {
        Logger.d(">> MessageDataSource::deleteAllByIds(). ids: %s", messageIds.size());
        // Only the DB is touched here; the pending and failed maps are left as they are.
        return addDBJobForced(new DBJob<MessageDao, Integer>() {
            @Override
            public Integer call(MessageDao messageDao) {
                return messageDao.deleteAllByIds(messageIds);
            }
        }, 0, false);
    }

    int delete(final long msgId) {
        Logger.d(">> MessageDataSource::delete(), messageId = %s", msgId);
        return addDBJobForced(new DBJob<MessageDao, Integer>() {
            @Override
            public Integer call(MessageDao messageDao) {
                return messageDao.delete(msgId);
            }
        }, 0, false);
    }

    int deleteAllBefore(final String channelUrl, final long messageOffset) {
        Logger.d(">> MessageDataSource::deleteAllBefore(), messageOffset = %s", messageOffset);
        // The channel URL and message offset are passed unchanged to the DAO, which decides what
        // "before" covers.
        return addDBJobForced(new DBJob<MessageDao, Integer>() {
            @Override
            public Integer call(MessageDao messageDao) {
                return messageDao.deleteAllBefore(channelUrl, messageOffset);
            }
        }, 0, false);
    }

    List<BaseMessage> loadMessages(final long ts, final BaseChannel channel, final MessageListParams params) {
        Logger.d(">> MessageDataSource::loadMessages(). ts: %s, channel: %s, params: %s", ts, channel.getUrl(), params.toString());
        // A DB read; when the job gives no list, an empty list is passed as the fallback argument.
        return addDBJob(new DBJob<MessageDao, List<BaseMessage>>() {
            @Override
            public List<BaseMessage> call(MessageDao messageDao) {
                return messageDao.loadMessages(ts, channel, params);
            }
        }, Collections.<BaseMessage>emptyList());
    }

    List<BaseMessage> loadFailedMessages(BaseChannel channel) {
        Logger.d(">> MessageDataSource::loadFailedMessages() channel: %s", channel.getUrl());
        if (isUserLoggedOut()) {
            return Collections.emptyList();
        }

        localMessageLock.lock();
        try {
            List<BaseMessage> messages = failedMessageMap.get(channel.getUrl());
            // The list returned is the map's own list, not a copy, so later cache changes to that
            // channel show through it.
            return messages == null ? Collections.<BaseMessage>emptyList() : messages;
        } finally {
            localMessageLock.unlock();
        }
    }

    List<String> deleteFailedMessages(final BaseChannel channel, final List<BaseMessage> failedMessages) {
        Logger.d(">> MessageDataSource::removeFailedMessages() channel: %s, failed messages size: %s", channel.getUrl(), failedMessages.size());
        // The DAO's list of deleted ids is discarded; the returned ids come from the memory
        // removal below.
        addDBJobForced(new DBJob<MessageDao, List<String>>() {
            @Override
            public List<String> call(MessageDao messageDao) {
                return messageDao.deleteFailedMessages(channel, failedMessages);
            }
        }, Collections.<String>emptyList(), false);

        localMessageLock.lock();
        try {
            List<String> removedRequestIds = new ArrayList<>();
            for (BaseMessage message : failedMessages) {
                // Only the failed list is searched, so a message cached as PENDING is neither
                // removed nor reported; the id added comes from the cached copy.
                BaseMessage removedMessage = unsafeRemoveMemoryFailedMessage(message);
                if (removedMessage != null) {
                    removedRequestIds.add(removedMessage.getRequestId());
                }
            }
            return removedRequestIds;
        } finally {
            localMessageLock.unlock();
        }
    }

    void deleteAllFailedMessages(final BaseChannel channel) {
        Logger.d(">> MessageDataSource::removeAllFailedMessages(). channel: %s", channel.getUrl());
        addDBJobForced(new DBJob<MessageDao, Boolean>() {
            @Override
            public Boolean call(MessageDao messageDao) {
                return messageDao.deleteAllFailedMessages(channel);
            }
        }, false, false);

        localMessageLock.lock();
        try {
            // Drops the channel's entire failed list in one step.
            failedMessageMap.remove(channel.getUrl());
        } finally {
            localMessageLock.unlock();
        }
    }

    List<BaseMessage> loadPendingMessages(BaseChannel channel) {
        Logger.d(">> MessageDataSource::loadPendingMessages(). channel: %s", channel.getUrl());
        if (isUserLoggedOut()) {
            return Collections.emptyList();
        }

        localMessageLock.lock();
        try {
            List<BaseMessage> messages = pendingMessageMap.get(channel.getUrl());
            // As with failed messages, the caller receives the map's own list when one exists.
            return messages == null ? Collections.<BaseMessage>emptyList() : messages;
        } finally {
            localMessageLock.unlock();
        }
    }

    List<BaseMessage> loadAllPendingMessages() {
        Logger.d(">> MessageDataSource::loadAllPendingMessages()");
        if (isUserLoggedOut()) {
            return Collections.emptyList();
        }

        localMessageLock.lock();
        try {
            List<BaseMessage> messages = new ArrayList<>();

            // Copies every channel's pending messages into a new list; the channel order follows
            // HashMap iteration and is not fixed.
            for (List<BaseMessage> pendingMessages : pendingMessageMap.values()) {
                messages.addAll(pendingMessages);
            }
            return messages;
        } finally {
            localMessageLock.unlock();
        }
    }

    BaseMessage getOldestMessage() {
        return addDBJob(new DBJob<MessageDao, BaseMessage>() {
            @Override
            public BaseMessage call(MessageDao messageDao) {
                return messageDao.getOldestMessage();
            }
        }, null);
    }

    BaseMessage getMessage(final long messageId) {
        Logger.d(">> MessageDataSource::BaseMessage(), messageId = %s", messageId);
        // A DB lookup by server message id; the memory maps are not consulted.
        return addDBJob(new DBJob<MessageDao, BaseMessage>() {
            @Override
            public BaseMessage call(MessageDao messageDao) {
                return messageDao.get(messageId);
            }
        }, null);
    }

    void deleteLocalMessage(final BaseMessage message, final boolean notify) {
        Logger.d(">> MessageDataSource::cancelMessage(), requestId = %s, notify: %s", message.getRequestId(), notify);
        addDBJobForced(new DBJob<MessageDao, List<Boolean>>() {
            @Override
            public List<Boolean> call(MessageDao messageDao) {
                return messageDao.deleteLocalMessages(Collections.singletonList(message));
            }
        }, Collections.<Boolean>emptyList(), false);

        localMessageLock.lock();
        try {
            // Removes the message by request id from whichever of the pending or failed lists
            // holds it; the removed copy is not used.
            unsafeRemoveMemoryCache(message);
        } finally {
            localMessageLock.unlock();
        }

        // Handlers get onCancelled whenever notify is true, even if the message was not found in
        // memory.
        if (notify) {
            SendBird.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    for (LocalMessageHandler handler : handlers.values()) {
                        handler.onCancelled(message);
                    }
                }
            });
        }
    }

    List<BaseMessage> loadAutoResendRegisteredMessages() {
        Logger.d(">> MessageDataSource::loadAutoResendRegisteredMessages()");
        return addDBJob(new DBJob<MessageDao, List<BaseMessage>>() {
            @Override
            public List<BaseMessage> call(MessageDao messageDao) {
                return messageDao.loadAutoResendRegisteredMessages();
            }
        }, Collections.<BaseMessage>emptyList());
    }

    void cancelAutoResendMessages(final List<BaseMessage> messages) {
        Logger.d(">> messages size: %s", messages.size());
        final List<BaseMessage> failedMessages = new ArrayList<>();
        for (BaseMessage message : messages) {
            // Clones are changed so the callers' objects keep their status and auto-resend flag;
            // each clone becomes FAILED with auto-resend turned off.
            BaseMessage clonedMessage = BaseMessage.clone(message);
            clonedMessage.sendingStatus = BaseMessage.SendingStatus.FAILED;
            clonedMessage.setAutoResendRegistered(false);
            failedMessages.add(clonedMessage);
        }

        addDBJobForced(new DBJob<MessageDao, Boolean>() {
            @Override
            public Boolean call(MessageDao messageDao) {
                return messageDao.upsertAll(failedMessages);
            }
        }, true, false);
        // A clone whose request id is cached as PENDING replaces it and yields PENDING_TO_FAILED,
        // which is then sent to handlers.
        notifyUpsertResults(updateMemoryCache(failedMessages));
    }

    BaseMessage getPendingMessage(String channelUrl, String requestId) {
        localMessageLock.lock();
        try {
            // Linear search through the channel's pending list; null when the channel has no list
            // or no request id matches.
            List<BaseMessage> pendingMessages = pendingMessageMap.get(channelUrl);
            if (pendingMessages != null) {
                for (BaseMessage message : pendingMessages) {
                    if (message.getRequestId().equals(requestId)) {
                        return message;
                    }
                }
            }

            return null;
        } finally {
            localMessageLock.unlock();
        }
    }

    List<UserMessage> updatePoll(final Poll poll) {
        Logger.d(">> MessageDataSource::updatePoll(). poll: %s", poll);
        return addDBJob(new DBJob<MessageDao, List<UserMessage>>() {
            @Override
            public List<UserMessage> call(MessageDao messageDao) {
                // Every stored message carrying this poll id gets the new poll object and is
                // written back; the updated list is returned, empty when no message refers to the
                // poll.
                List<UserMessage> messages = messageDao.loadMessagesWithPoll(poll.getId());
                for (UserMessage message : messages) {
                    message.setPoll(poll);
                }
                messageDao.upsertAll(messages);
                return messages;
            }
        }, Collections.<UserMessage>emptyList());
    }

    int getMessageCount(final String channelUrl) {
        Logger.d(">> MessageDataSource::getMessageCount(). channelUrl: %s", channelUrl);
        return addDBJob(new DBJob<MessageDao, Integer>() {
            @Override
            public Integer call(MessageDao messageDao) {
                // Counts stored rows for the channel through a DB job, with 0 passed as the
                // fallback argument.
                return messageDao.countIn(channelUrl);
            }
        }, 0);
    }

    int getCountInChunk(final GroupChannel groupChannel) {
        Logger.d(">> MessageDataSource::getCount(), channelUrl=%s, chunk=%s", groupChannel.getUrl(), groupChannel.getMessageChunk());
        return addDBJob(new DBJob<MessageDao, Integer>() {
            @Override
            public Integer call(MessageDao messageDao) {
                // Counts the channel's messages that fall within its message chunk as the DAO
                // defines it.
                return messageDao.getCountInChunk(groupChannel);
            }
        }, 0);
    }

    /**
     * Used as the guard for upsert, upsertAll and the pending/failed loaders, which return null or
     * an empty list when this is true.
     */
    private boolean isUserLoggedOut() {
        return SendBird.isLoggedOut();
    }
}
