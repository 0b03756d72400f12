/*
 * Models a group channel built from server JSON and refreshed in place by update, exposing its
 * state through getters. Besides the server fields it holds a MessageChunk under the object's
 * lock: updateMessageChunk merges new chunks in, refreshMessageChunk reloads the one stored for
 * this channel through ChannelDataSource, and update leaves it untouched. A static comparator
 * orders channels for list queries. The remaining methods run failed-message removal and message
 * change-log fetches on APITaskQueue, reporting to optional handlers. Equality and hashing use the
 * url alone.
 */
package com.sendbird.android;

import com.sendbird.android.db.GroupChannelDao;
import com.sendbird.android.handlers.MessageChangeLogsHandler;
import com.sendbird.android.handlers.RemoveAllFailedMessagesHandler;
import com.sendbird.android.handlers.RemoveFailedMessagesHandler;
import com.sendbird.android.log.Logger;
import com.sendbird.android.shadow.com.google.gson.JsonElement;
import com.sendbird.android.shadow.com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class GroupChannel extends BaseChannel {
    // The compareTo signature carries no metadata key: the last key set on a query is used.
    static volatile String metaDataOrderKey;

    private BaseMessage lastMessage;
    private boolean isSuper;
    private boolean isBroadcast;
    private boolean isPublic;
    private int memberCount;
    private Member.MemberState myMemberState;
    private List<Member> members;
    private Map<String, String> metaData;
    private int unreadMessageCount;
    private int unreadMentionCount;
    private long messageOffsetTimestamp;
    /**
     * Guarded by this object's lock; update never sets it, so a server refresh keeps the current
     * chunk.
     */
    private MessageChunk messageChunk;

    GroupChannel(JsonElement el) {
        update(el);
    }

    @Override
    void update(JsonElement el) {
        super.update(el);
        // Every field below is overwritten from this JSON: absent members or metadata leave empty
        // collections, and an absent or non-object last_message leaves null.
        JsonObject object = el.getAsJsonObject();
        JsonElement last = object.get("last_message");
        lastMessage = last != null && last.isJsonObject()
                ? BaseMessage.createMessage(last, getUrl(), ChannelType.GROUP) : null;
        isSuper = BaseMessage.getBoolean(object, "is_super");
        isBroadcast = BaseMessage.getBoolean(object, "is_broadcast");
        isPublic = BaseMessage.getBoolean(object, "is_public");
        memberCount = (int) BaseMessage.getLong(object, "member_count");
        String state = getString(object, "member_state");
        // A missing member_state means NONE. Other values are upper-cased with Locale.US, so the
        // mapping to constant names does not depend on the device locale, and a value naming no
        // constant makes valueOf throw.
        myMemberState = state == null ? Member.MemberState.NONE
                : Member.MemberState.valueOf(state.toUpperCase(Locale.US));
        members = new ArrayList<>();
        if (object.has("members") && object.get("members").isJsonArray()) {
            for (JsonElement member : object.getAsJsonArray("members")) {
                members.add(new Member(member));
            }
        }
        metaData = new HashMap<>();
        if (object.has("metadata") && object.get("metadata").isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : object.getAsJsonObject("metadata").entrySet()) {
                metaData.put(entry.getKey(), entry.getValue().getAsString());
            }
        }
        // Counts are read as longs and narrowed to int.
        unreadMessageCount = (int) BaseMessage.getLong(object, "unread_message_count");
        unreadMentionCount = (int) BaseMessage.getLong(object, "unread_mention_count");
        messageOffsetTimestamp = BaseMessage.getLong(object, "message_offset_timestamp");
    }

    public BaseMessage getLastMessage() {
        return lastMessage;
    }

    public boolean isSuper() {
        return isSuper;
    }

    public boolean isBroadcast() {
        return isBroadcast;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public int getMemberCount() {
        return memberCount;
    }

    public Member.MemberState getMyMemberState() {
        return myMemberState;
    }

    public List<Member> getMembers() {
        return members;
    }

    public int getUnreadMessageCount() {
        return unreadMessageCount;
    }

    public int getUnreadMentionCount() {
        return unreadMentionCount;
    }

    public long getMessageOffsetTimestamp() {
        return messageOffsetTimestamp;
    }

    synchronized MessageChunk getMessageChunk() {
        return messageChunk;
    }

    // A chunk is taken when none is held, merged when the two meet; false otherwise.
    synchronized boolean updateMessageChunk(MessageChunk chunk) {
        if (chunk == null) {
            return false;
        }
        if (messageChunk == null) {
            messageChunk = chunk;
            return true;
        }
        return messageChunk.merge(chunk);
    }

    // Takes the chunk stored on this channel's DB row, when there is one (read outside the lock).
    void refreshMessageChunk() {
        GroupChannel stored = ChannelDataSource.getInstance().addDBJob(
                new BaseDataSource.DBJob<GroupChannelDao, GroupChannel>() {
                    @Override
                    public GroupChannel call(GroupChannelDao dao) {
                        return dao.get(getUrl());
                    }
                }, null);
        // With no stored row the current chunk is kept; otherwise it is replaced rather than
        // merged, under the same lock updateMessageChunk uses.
        if (stored != null) {
            synchronized (this) {
                messageChunk = stored.getMessageChunk();
            }
        }
    }

    synchronized void resetMessageChunk() {
        messageChunk = null;
    }

    public static GroupChannelListQuery createMyGroupChannelListQuery() {
        return new GroupChannelListQuery();
    }

    static GroupChannelListQuery createMyGroupChannelListQueryWithoutFilter(String token) {
        GroupChannelListQuery query = new GroupChannelListQuery();
        // Includes empty channels and continues from the given token.
        query.setIncludeEmpty(true);
        query.setToken(token);
        return query;
    }

    /**
     * A negative result places a before b. For example, with LATEST_LAST_MESSAGE and DESC, a's
     * last message at 100 and b's at 200 give -1, negated to 1, so b comes first. Ties in either
     * sort order fall to ascending url, which is never negated, so two channels compare equal only
     * when their urls match. A null b sorts after a.
     */
    static int compareTo(GroupChannel a, GroupChannel b, GroupChannelListQuery.Order order, SortOrder sortOrder) {
        if (b == null) {
            return -1;
        }
        int result;
        switch (order) {
            case LATEST_LAST_MESSAGE:
                // A channel without a last message is placed by its own creation time.
                result = Long.compare(a.getLastMessageTs(), b.getLastMessageTs());
                break;
            case CHRONOLOGICAL:
                result = Long.compare(a.getCreatedAt(), b.getCreatedAt());
                break;
            case CHANNEL_NAME_ALPHABETICAL:
                // Names compare case-sensitively by character code, and a missing name counts as
                // the empty string.
                result = orEmpty(a.getName()).compareTo(orEmpty(b.getName()));
                break;
            default:
                // Any other order uses the metadata value under the shared key; a channel lacking
                // it, or a null key, compares as the empty string.
                String key = metaDataOrderKey;
                result = orEmpty(a.metaData.get(key)).compareTo(orEmpty(b.metaData.get(key)));
        }
        if (sortOrder == SortOrder.DESC) {
            result = -result;
        }
        return result != 0 ? result : a.getUrl().compareTo(b.getUrl());
    }

    private long getLastMessageTs() {
        return lastMessage != null ? lastMessage.getCreatedAt() : getCreatedAt();
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    public void removeFailedMessages(final List<BaseMessage> messages, final RemoveFailedMessagesHandler handler) {
        APITaskQueue.addTask(new JobResultTask<List<String>>() {
            @Override
            public List<String> call() {
                // The list the data source returns for this channel is handed to the handler as
                // requestIds.
                return MessageDataSource.getInstance().deleteFailedMessages(GroupChannel.this, messages);
            }

            @Override
            public void onResultForUiThread(List<String> requestIds, SendBirdException e) {
                if (handler != null) {
                    handler.onResult(requestIds, e);
                }
            }
        });
    }

    public void removeAllFailedMessages(final RemoveAllFailedMessagesHandler handler) {
        APITaskQueue.addTask(new JobResultTask<Boolean>() {
            @Override
            public Boolean call() {
                // The handler receives only the exception argument; the Boolean result is not
                // passed on.
                MessageDataSource.getInstance().deleteAllFailedMessages(GroupChannel.this);
                return true;
            }

            @Override
            public void onResultForUiThread(Boolean result, SendBirdException e) {
                if (handler != null) {
                    handler.onResult(e);
                }
            }
        });
    }

    // An empty token asks for the change logs since the beginning (change_ts 0).
    public void getMessageChangeLogs(final String token, final MessageChangeLogsHandler handler) {
        Logger.d(">> GroupChannel::getMessageChangeLogs() [%s] token: %s", getUrl(), token);
        APITaskQueue.addTask(new JobResultTask<JsonObject>() {
            @Override
            public JsonObject call() throws Exception {
                return APIClient.getInstance().getMessageChangeLogs(false, getUrl(), token, 0L).getAsJsonObject();
            }

            @Override
            public void onResultForUiThread(JsonObject result, SendBirdException e) {
                if (handler == null) {
                    return;
                }
                if (e != null) {
                    handler.onError(e);
                    return;
                }
                // Messages that createMessage cannot build are left out, so updated can be shorter
                // than the server's array. Deleted entries are objects whose message_id is
                // collected, and next becomes the token for the following call. Nothing here
                // writes to the message cache.
                List<BaseMessage> updated = new ArrayList<>();
                for (JsonElement el : result.getAsJsonArray("updated")) {
                    BaseMessage message = BaseMessage.createMessage(el, getUrl(), ChannelType.GROUP);
                    if (message != null) {
                        updated.add(message);
                    }
                }
                List<Long> deleted = new ArrayList<>();
                for (JsonElement el : result.getAsJsonArray("deleted")) {
                    deleted.add(el.getAsJsonObject().get("message_id").getAsLong());
                }
                handler.onResult(updated, deleted, getString(result, "next"));
            }
        });
    }

    @Override
    public boolean equals(Object o) {
        // Two instances with the same url are equal whatever their other state, matching hashCode
        // and the url tiebreak in compareTo.
        return o instanceof GroupChannel && getUrl().equals(((GroupChannel) o).getUrl());
    }

    @Override
    public int hashCode() {
        return getUrl().hashCode();
    }
}
