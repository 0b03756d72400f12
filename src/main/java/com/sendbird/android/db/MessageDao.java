/*
 * Contract for the local message store. It covers per-channel counts and deletes, single and bulk
 * writes, lookup by message id, and loads of pending, failed and auto-resend messages. It also
 * loads a channel's messages from a timestamp and list params.
 */
package com.sendbird.android.db;

import com.sendbird.android.BaseChannel;
import com.sendbird.android.BaseMessage;
import com.sendbird.android.GroupChannel;
import com.sendbird.android.MessageListParams;
import com.sendbird.android.UserMessage;

import java.util.List;

public interface MessageDao {
    int count();

    int countIn(String channelUrl);

    int getCountInChunk(GroupChannel groupChannel);

    void clear();

    int deleteAll(String channelUrl);

    int deleteAll(List<String> channelUrls);

    int deleteAllByIds(List<Long> messageIds);

    int deleteAllBefore(String channelUrl, long startingTs);

    int delete(long messageId);

    long upsert(BaseMessage message);

    List<Boolean> deleteLocalMessages(List<BaseMessage> messages);

    List<String> deleteFailedMessages(BaseChannel baseChannel, List<BaseMessage> messages);

    boolean deleteAllFailedMessages(BaseChannel baseChannel);

    long update(BaseMessage message);

    boolean upsertAll(List<? extends BaseMessage> messages);

    /**
     * Returns UserMessage, the type that holds a poll.
     */
    List<UserMessage> loadMessagesWithPoll(long pollId);

    BaseMessage get(long messageId);

    List<BaseMessage> loadPendingMessages(BaseChannel channel);

    List<BaseMessage> loadAllPendingMessages();

    List<BaseMessage> deleteInvalidAndLoadAllPendingMessages();

    List<BaseMessage> loadAutoResendRegisteredMessages();

    List<BaseMessage> loadFailedMessages(BaseChannel channel);

    List<BaseMessage> loadAllFailedMessages();

    List<BaseMessage> loadMessages(long ts, BaseChannel channel, MessageListParams params);

    BaseMessage getOldestMessage();
}
