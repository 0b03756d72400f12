/*
 * Stores chat messages in one SQLite table whose rows hold the whole message as a serialized blob,
 * plus copies of a few fields kept as columns so rows can be filtered, ordered and counted. Writes
 * turn a message into columns with toContentValues, and reads rebuild it from the blob with
 * cursorToEntity. The SQL itself runs through helpers inherited from ContentProvider on the writer
 * and reader databases passed in. Batch writes wrap per-item calls in one writer transaction, and
 * they nest inside the transaction each upsert opens itself. List loads build their WHERE clause
 * with SQLiteQueryBuilder from a sending status, an optional channel and list params.
 */
package com.sendbird.android;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.sendbird.android.db.MessageDao;
import com.sendbird.android.log.Logger;
import com.sendbird.android.log.Tag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * getTableName and the two conversion hooks below connect ContentProvider's generic helpers to
 * this table.
 */
final class MessageDaoImpl extends ContentProvider<BaseMessage> implements MessageDao {

    private static final String MESSAGE_TABLE = "sendbird_message_table";

    // columns of sendbird_message_table
    private static final String COLUMN_CHANNEL_URL = "channel_url";
    private static final String COLUMN_MESSAGE_ID = "message_id";
    private static final String COLUMN_MESSAGE_TYPE = "message_type";
    private static final String COLUMN_REQUEST_ID = "request_id";
    private static final String COLUMN_CREATED_AT = "created_at";
    private static final String COLUMN_UPDATED_AT = "updated_at";
    private static final String COLUMN_SENDING_STATUS = "sending_status";
    private static final String COLUMN_CUSTOM_TYPE = "custom_type";
    private static final String COLUMN_SENDER_USER_ID = "sender_user_id";
    private static final String COLUMN_PARENT_MESSAGE_ID = "parent_message_id";
    private static final String COLUMN_IS_REPLY_TO_CHANNEL = "is_reply_to_channel";
    private static final String COLUMN_SERIALIZED_DATA = "serialized_data";
    private static final String COLUMN_AUTO_RESEND_REGISTERED = "auto_resend_registered";
    private static final String COLUMN_POLL_ID = "poll_id";

    /**
     * The composite key (message_id, request_id) makes a second insert with the same pair fail
     * with SQLiteConstraintException, which upsert catches to fall back to an update; created_at
     * must be given on every insert.
     */
    public static String MESSAGE_TABLE_CREATE =
                    "CREATE TABLE IF NOT EXISTS sendbird_message_table " +
                    "(channel_url TEXT, " +
                    "message_id INTEGER, " +
                    "request_id INTEGER, " +
                    "created_at INTEGER NOT NULL, " +
                    "updated_at INTEGER DEFAULT 0, " +
                    "sending_status TEXT DEFAULT 'none', " +
                    "custom_type TEXT, " +
                    "sender_user_id TEXT, " +
                    "message_type TEXT, " +
                    "parent_message_id INTEGER DEFAULT 0, " +
                    "is_reply_to_channel INTEGER DEFAULT 0, " +
                    "poll_id INTEGER DEFAULT 0, " +
                    "serialized_data BLOB, " +
                    "auto_resend_registered INTEGER DEFAULT 0, " +
                    "PRIMARY KEY (message_id, request_id))";

    public static String MESSAGE_TABLE_DROP =
                    "DROP TABLE IF EXISTS sendbird_message_table" + ";";

    /**
     * Only the count queries use this projection, and they read nothing but the row count.
     */
    private static final String[] MESSAGE_COLUMNS = {COLUMN_CHANNEL_URL, COLUMN_MESSAGE_ID,
            COLUMN_REQUEST_ID, COLUMN_CREATED_AT, COLUMN_UPDATED_AT, COLUMN_SENDING_STATUS,
            COLUMN_CUSTOM_TYPE, COLUMN_SENDER_USER_ID, COLUMN_MESSAGE_TYPE, COLUMN_PARENT_MESSAGE_ID,
            COLUMN_IS_REPLY_TO_CHANNEL, COLUMN_AUTO_RESEND_REGISTERED, COLUMN_POLL_ID,
            COLUMN_SERIALIZED_DATA};

    /**
     * 259,200,000 ms, which still fits in an int; it is subtracted from the current time to get
     * the cutoff for stale auto-resend messages.
     */
    private static final int TIME_TO_KEEP_AUTO_RESEND = 1000 * 60 * 60 * 24 * 3; // 3 days

    public MessageDaoImpl(SQLiteDatabase writer, SQLiteDatabase reader) {
        super(writer, reader);
    }

    @Override
    protected BaseMessage cursorToEntity(Cursor cursor) {
        // Every query whose cursor reaches here projects serialized_data, so the column index
        // lookup finds it; the other columns are never read back.
        return BaseMessage.buildFromSerializedData(cursor.getBlob(cursor.getColumnIndex(COLUMN_SERIALIZED_DATA)));
    }

    @Override
    protected ContentValues toContentValues(BaseMessage message) {
        // Each filter column is derived from the same message that is serialized, so the WHERE
        // clauses match what the blob decodes to.
        ContentValues values = new ContentValues();
        values.put(COLUMN_CHANNEL_URL, message.getChannelUrl());
        values.put(COLUMN_MESSAGE_ID, message.getMessageId());
        values.put(COLUMN_REQUEST_ID, message.getRequestId());
        values.put(COLUMN_CREATED_AT, message.getCreatedAt());
        values.put(COLUMN_UPDATED_AT, message.getUpdatedAt());
        values.put(COLUMN_SENDING_STATUS, message.sendingStatus.getValue());
        values.put(COLUMN_CUSTOM_TYPE, message.getCustomType());
        // A message with no sender stores an empty string, not null, so the sender filter's IS NOT
        // NULL check passes and only the IN list decides.
        values.put(COLUMN_SENDER_USER_ID, message.getSender() != null ? message.getSender().getUserId() : "");
        values.put(COLUMN_MESSAGE_TYPE, getMessageType(message));
        values.put(COLUMN_PARENT_MESSAGE_ID, message.getParentMessageId());
        values.put(COLUMN_IS_REPLY_TO_CHANNEL, message.isReplyToChannel());
        // Only a UserMessage can carry a poll id; every other row stores 0, the same as the column
        // default, and loadMessagesWithPoll selects on this column.
        if (message instanceof UserMessage) {
            UserMessage userMessage = (UserMessage)message;
            values.put(COLUMN_POLL_ID, userMessage.getPoll() != null ? userMessage.getPoll().getId() : 0L);
        } else {
            values.put(COLUMN_POLL_ID, 0);
        }
        values.put(COLUMN_SERIALIZED_DATA, message.serialize());
        // The boolean is stored as 0 or 1, which is why loadAutoResendRegisteredMessages compares
        // this column with 1.
        values.put(COLUMN_AUTO_RESEND_REGISTERED, message.isAutoResendRegistered());
        return values;
    }

    /**
     * Any message that is neither a UserMessage nor a FileMessage is labelled ADMIN; the message
     * type filter and loadMessagesWithPoll compare against these values.
     */
    private String getMessageType(BaseMessage message) {
        if (message instanceof UserMessage) {
            return BaseChannel.MessageTypeFilter.USER.value();
        } else if (message instanceof FileMessage) {
            return BaseChannel.MessageTypeFilter.FILE.value();
        } else {
            return BaseChannel.MessageTypeFilter.ADMIN.value();
        }
    }

    @Override
    public int count() {
        Logger.dt(Tag.DB, ">> MessageDaoImpl::count()");
        Cursor cursor = null;
        try {
            // All rows and columns are fetched only to read getCount; a null cursor counts as 0.
            cursor = query(MESSAGE_TABLE, MESSAGE_COLUMNS, null, null, null, null);
            return cursor == null ? 0 : cursor.getCount();
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    @Override
    public int countIn(String channelUrl) {
        Logger.dt(Tag.DB, ">> MessageDaoImpl::count()");
        Cursor cursor = null;
        try {
            // The channel URL is passed as a bound argument, so only rows of that one channel are
            // counted.
            cursor = query(MESSAGE_TABLE,
                    MESSAGE_COLUMNS,
                    "channel_url = ?", new String[]{channelUrl},
                    null,
                    null);
            if (cursor == null) {
                return 0;
            }

            int count = cursor.getCount();
            Logger.dt(Tag.DB, ">> MessageDaoImpl::count(). count: %s", count);
            return count;

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    @Override
    public int getCountInChunk(GroupChannel groupChannel) {
        Logger.dt(Tag.DB, ">> MessageDaoImpl::getChunkMessageCount(%s). chunk=%s",
                groupChannel.getUrl(), groupChannel.getMessageChunk());

        // A channel without a chunk reports 0 without touching the database.
        if (groupChannel.getMessageChunk() == null) {
            return 0;
        }

        MessageChunk chunk = groupChannel.getMessageChunk();
        // Both chunk bounds are inclusive. The timestamps go in as strings, and SQLite converts
        // them to numbers when comparing with the INTEGER created_at column, so chunk 100..200
        // counts rows at 100 and at 200.
        String[] keys = { groupChannel.getUrl(), String.valueOf(chunk.getOldestTs()), String.valueOf(chunk.getLatestTs())};
        Cursor cursor = null;
        try {
            String whereClause = "channel_url = ? AND created_at >= ? AND created_at <= ?";
            cursor = query(MESSAGE_TABLE, MESSAGE_COLUMNS, whereClause, keys, null, null);
            if (cursor == null) {
                return 0;
            }

            int count = cursor.getCount();
            Logger.dt(Tag.DB, ">> MessageDaoImpl::getChunkMessageCount(). count: %s", count);
            return count;

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Removes all messages at the DB
     *
     */
    @Override
    public void clear() {
        Logger.dt(Tag.DB, ">> MessageDaoImpl::clear()");
        // A null WHERE clause removes every row of every channel.
        delete(MESSAGE_TABLE, null, null);
    }

    @Override
    public int deleteAll(String channelUrl) {
        Logger.dt(Tag.DB, ">> MessageDaoImpl::deleteAll(), channelUrl=%s", channelUrl);

        String whereClause = "channel_url = ?";
        String[] whereArgs = new String[] { channelUrl };
        return delete(MESSAGE_TABLE, whereClause, whereArgs);
    }

    @Override
    public int deleteAll(List<String> channelUrls) {

        Logger.dt(Tag.DB, ">> MessageDaoImpl::deleteAll(), channelUrl size=%s", channelUrls.size());

        int deleteCount = 0;
        try {
            // All channels are cleared in one transaction, so an exception part way rolls back the
            // deletes already done; the result is the sum of each channel's deleted rows.
            getWriter().beginTransaction();
            for (String url : channelUrls) {
                deleteCount += deleteAll(url);
            }
            getWriter().setTransactionSuccessful();
        } finally {
            getWriter().endTransaction();
        }

        return deleteCount;
    }

    /**
     * Removes the messages with the given message ids.
     */
    @Override
    public int deleteAllByIds(List<Long> messageIds) {
        Logger.dt(Tag.DB, ">> MessageDaoImpl::deleteAllByIds(), size=%s", messageIds.size());

        int count = 0;

        // An empty list returns 0 before any transaction is opened.
        if (messageIds.isEmpty()) {
            return count;
        }

        try {
            getWriter().beginTransaction();
            for (long id : messageIds) {
                // The id is a long, so it is written into the clause as a numeric literal; rows
                // with this message id are removed whatever their channel or request id.
                String whereClause = "message_id=" + id;
                int affectedRows = super.delete(MESSAGE_TABLE, whereClause, null);
                Logger.dt(Tag.DB, "deleteAllByIds(). [%s] affectedRows : %s", id, affectedRows);
                count += affectedRows;
            }
            getWriter().setTransactionSuccessful();
        } finally {
            getWriter().endTransaction();
        }

        return count;
    }

    @Override
    public int deleteAllBefore(final String channelUrl, final long startingTs) {
        Logger.dt(Tag.DB, "deleteAllBefore() in channel: %s, ts: %s", channelUrl, startingTs);
        // The bound is inclusive: with startingTs 1000, a row created at 1000 is deleted along
        // with all earlier rows of that channel.
        int affectedRows = delete(MESSAGE_TABLE,
                "channel_url =? AND created_at <= ?",
                new String[]{ channelUrl, String.valueOf(startingTs)});
        Logger.dt(Tag.DB, "deleteAllBefore(). affectedRows: %s", affectedRows);
        return affectedRows;
    }

    @Override
    public int delete(long messageId) {
        Logger.dt(Tag.DB, "delete messageId: %s", messageId);
        // This matches on message id alone, so matching rows in any channel or with any request id
        // are removed.
        String whereClause = "message_id = ?";
        String[] whereArgs = new String[]{ String.valueOf(messageId) };
        return delete(MESSAGE_TABLE, whereClause, whereArgs);
    }

    /**
     * Inserts a new message or updates a message if exists.
     */
    @Override
    public long upsert(BaseMessage message) {
        Logger.dt(Tag.DB, ">> MessageDaoImpl::upsert() messageId:[%s], requestId: [%s]", message.getMessageId(), message.getRequestId());

        long result;

        // The values are built before the transaction, and the same values serve both the insert
        // and the fallback update.
        ContentValues values = toContentValues(message);

        // Called from upsertAll or deleteInvalidAndLoadAllPendingMessages, this becomes a nested
        // transaction that commits only when the outer one does.
        getWriter().beginTransaction();
        try {
            // When the incoming message is SUCCEEDED, unsent rows with its request id are removed
            // first, so the sent copy does not sit beside a pending or failed row for the same
            // request.
            deleteLocalMessage(message);
            try {
                // On success the result is the new row id.
                result = super.insertOrThrow(MESSAGE_TABLE, values);
            } catch (SQLiteConstraintException e) {
                // On a key clash the stored row is overwritten only if it is not newer. Example:
                // stored updated_at 200 and incoming 150 update 0 rows, the result is 0, and child
                // replies are not refreshed.
                String whereClause = "updated_at <= ? AND message_id = ?";
                String[] whereArgs = new String[] { String.valueOf(message.getUpdatedAt()), String.valueOf(message.getMessageId()) };
                result = super.update(MESSAGE_TABLE, values, whereClause, whereArgs);
            }

            // Child replies are refreshed only when a row was stored (insert row id or updated
            // row count above 0), so they never take a parent that was not stored.
            if (result > 0 && message.hasChildMessages()) {
                updateParentMessageInChildMessages(message);
            }

            getWriter().setTransactionSuccessful();
        } finally {
            getWriter().endTransaction();
        }
        return result;
    }

    /**
     * Each stored reply to the parent is decoded, given the new parent data and written back
     * through update, so update's updated_at guard still applies to every child; all of this runs
     * inside upsert's transaction.
     */
    private void updateParentMessageInChildMessages(BaseMessage parentMessage) {
        Logger.dt(Tag.DB, "updateParentMessageInChildMessage, parent messageId: %s", parentMessage.getMessageId());
        Cursor cursor = null;
        String[] keys = new String[] {COLUMN_SERIALIZED_DATA};
        String where = COLUMN_PARENT_MESSAGE_ID + " = ?";
        String[] whereArgs = {String.valueOf(parentMessage.getMessageId())};

        try {
            cursor = query(MESSAGE_TABLE, keys, where, whereArgs, null);

            // A parent with no stored children returns at once.
            if (cursor == null || cursor.getCount() == 0) {
                return;
            }

            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                BaseMessage message = cursorToEntity(cursor);
                if (message != null) {
                    message.applyParentMessage(parentMessage);
                    update(message);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public List<Boolean> deleteLocalMessages(List<BaseMessage> messages) {
        Logger.dt(Tag.DB, ">> MessageDaoImpl::deleteLocalMessages()");

        List<Boolean> deleted;
        getWriter().beginTransaction();
        try {
            deleted = new ArrayList<>();
            for (BaseMessage message : messages) {
                deleted.add(deleteLocalMessage(message));
            }
            getWriter().setTransactionSuccessful();
        } finally {
            getWriter().endTransaction();
        }

        return deleted;
    }

    private boolean deleteLocalMessage(BaseMessage message) {
        // Only a SUCCEEDED message triggers removal; any other status returns false without
        // touching the table.
        if (message.getSendingStatus() != BaseMessage.SendingStatus.SUCCEEDED) {
            return false;
        }

        // Matches by request id in every channel and keeps the succeeded row itself, so only
        // pending or failed copies are removed.
        String whereClause = "request_id=? AND NOT sending_status=?";
        String[] whereArgs = new String[]{message.getRequestId(), BaseMessage.SendingStatus.SUCCEEDED.getValue()};
        return delete(MESSAGE_TABLE, whereClause, whereArgs) >= 1;
    }

    @Override
    public List<String> deleteFailedMessages(final BaseChannel baseChannel, final List<BaseMessage> messages) {
        Logger.dt(Tag.DB, "deleteFailedMessages in channel: %s, messages: %s", baseChannel.getUrl(), messages.size());
        List<String> deletedRequestIds = new ArrayList<>();
        for (BaseMessage message : messages) {
            if (deleteFailedMessage(baseChannel, message)) {
                deletedRequestIds.add(message.getRequestId());
            }
        }
        return deletedRequestIds;
    }

    private boolean deleteFailedMessage(BaseChannel baseChannel, BaseMessage message) {
        Logger.dt(Tag.DB, "deleteFailedMessage in channel: %s, messageId: %s, requestId: %s",
                baseChannel.getUrl(), message.getMessageId(), message.getRequestId());

        // Messages that are not FAILED are skipped and leave their rows in place.
        if (message.getSendingStatus() != BaseMessage.SendingStatus.FAILED) {
            return false;
        }

        String whereClause = "channel_url=? AND request_id=? AND sending_status=?";
        String[] whereArgs = new String[]{baseChannel.getUrl(), message.getRequestId(), BaseMessage.SendingStatus.FAILED.getValue()};
        return delete(MESSAGE_TABLE, whereClause, whereArgs) >= 1;
    }

    @Override
    public boolean deleteAllFailedMessages(final BaseChannel baseChannel) {
        Logger.dt(Tag.DB, "deleteAllFailedMessages in channel: %s", baseChannel.getUrl());
        String whereClause = "channel_url=? AND sending_status=?";
        String[] whereArgs = new String[]{baseChannel.getUrl(), BaseMessage.SendingStatus.FAILED.getValue()};
        // True when at least one failed row of the channel was removed, false when there were
        // none.
        return delete(MESSAGE_TABLE, whereClause, whereArgs) >= 1;
    }

    /**
     * Updates a message.
     */
    @Override
    public long update(BaseMessage message) {
        // Returns the number of rows changed. It matches by message id alone and changes nothing
        // when the stored updated_at is greater than the message's, for example stored 300 against
        // incoming 250.
        ContentValues values = toContentValues(message);
        String whereClause = "updated_at <= ? AND message_id = ?";
        String[] whereArgs = new String[] { String.valueOf(message.getUpdatedAt()), String.valueOf(message.getMessageId()) };
        return super.update(MESSAGE_TABLE, values, whereClause, whereArgs);
    }

    @Override
    public boolean upsertAll(List<? extends BaseMessage> messages) {
        // An empty list returns false without opening a transaction; otherwise true is returned
        // whatever each upsert returned, and exceptions propagate.
        if (messages.isEmpty()) {
            return false;
        }

        Logger.dt(Tag.DB, ">> MessageDaoImpl::upsertAll()");

        getWriter().beginTransaction();
        try {
            // Each upsert runs its own transaction nested in this one, so the whole batch is
            // committed or rolled back together.
            for (BaseMessage message : messages) {
                upsert(message);
            }
            getWriter().setTransactionSuccessful();
        } finally {
            getWriter().endTransaction();
        }

        return true;
    }

    @Override
    public List<UserMessage> loadMessagesWithPoll(long pollId) {
        Logger.dt(Tag.DB, "loadMessagesWithPoll pollId: %s", pollId);
        Cursor cursor = null;
        List<UserMessage> result = new ArrayList<>();
        try {
            String[] keys = {COLUMN_SERIALIZED_DATA};
            // Only rows stored as USER with this poll id match; rows of other types always carry
            // poll id 0.
            String where = COLUMN_POLL_ID + " = ? AND " + COLUMN_MESSAGE_TYPE + " = ?";
            String[] whereArgs = new String[] {String.valueOf(pollId), BaseChannel.MessageTypeFilter.USER.value()};
            cursor = query(MESSAGE_TABLE, keys, where, whereArgs, null);

            if (cursor == null || cursor.getCount() == 0) {
                return result;
            }

            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                BaseMessage message = cursorToEntity(cursor);
                // Rows that decode to null or to another message type are dropped from the result.
                if (message instanceof UserMessage) {
                    result.add((UserMessage)message);
                }
            }

        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return result;
    }

    /**
     * Gets a message from the DB which has given messageId.
     */
    @Override
    public BaseMessage get(long messageId) {
        Logger.dt(Tag.DB, ">> MessageDaoImpl::getMessage()");
        Cursor cursor = null;
        String[] keys = {COLUMN_SERIALIZED_DATA};
        String where = COLUMN_MESSAGE_ID + " = ?";
        String[] whereArgs = {String.valueOf(messageId)};

        try {
            // Several rows can share a message id when they differ in request id or channel; with
            // no ordering given, only the first row the cursor returns is decoded.
            cursor = query(MESSAGE_TABLE, keys, where, whereArgs, null);
            if (cursor == null || cursor.getCount() == 0) {
                return null;
            }

            cursor.moveToFirst();
            return cursorToEntity(cursor);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    /**
     * Loads pending messages for a channel url
     */
    @Override
    public List<BaseMessage> loadPendingMessages(BaseChannel channel) {
        Logger.dt(Tag.DB, "loadPendingMessages in channel: %s", channel.getUrl());
        // Pending rows of one channel, oldest first, with no limit (-1).
        SQLiteQueryBuilder qb = createQueryBuilder(channel, BaseMessage.SendingStatus.PENDING);
        return loadMessages(qb, "created_at ASC", -1);
    }

    /**
     * Loads all of the pending messages for all channels
     */
    @Override
    public List<BaseMessage> loadAllPendingMessages() {
        Logger.dt(Tag.DB, "loadAllPendingMessages");
        // A null channel leaves out the channel condition, so pending rows of every channel are
        // loaded.
        SQLiteQueryBuilder qb = createQueryBuilder(null, BaseMessage.SendingStatus.PENDING);
        return loadMessages(qb, "created_at ASC", -1);
    }

    @Override
    public List<BaseMessage> deleteInvalidAndLoadAllPendingMessages() {
        Logger.dt(Tag.DB, "deleteInvalidAndLoadAllPendingMessages");
        List<BaseMessage> result = null;

        // Pending rows are checked, rewritten and reloaded inside one writer transaction.
        getWriter().beginTransaction();
        try {
            List<BaseMessage> pendingMessages = loadAllPendingMessages();
            // Example: at a current time of 1,000,000,000,000 ms the cutoff is 999,740,800,000, so
            // a registered message created at 999,700,000,000 is older than the cutoff and is
            // marked failed below.
            long invalidPendingMessageTs = System.currentTimeMillis() - TIME_TO_KEEP_AUTO_RESEND;

            for (BaseMessage message : pendingMessages) {
                // A pending message not registered for auto resend is rewritten as FAILED with an
                // error code. A clone is changed and upserted, so the loaded object keeps its
                // state.
                if (!message.isAutoResendRegistered()) {
                    BaseMessage clonedMessage = BaseMessage.clone(message);
                    clonedMessage.setSendingStatus(BaseMessage.SendingStatus.FAILED);
                    clonedMessage.setErrorCode(800180);
                    upsert(clonedMessage);
                    continue;
                }

                // A registered message older than the cutoff becomes FAILED and is unregistered,
                // so it is not auto-resent again.
                if (message.getCreatedAt() < invalidPendingMessageTs) {
                    // Should change the message as failed.
                    BaseMessage clonedMessage = BaseMessage.clone(message);
                    clonedMessage.setSendingStatus(BaseMessage.SendingStatus.FAILED);
                    clonedMessage.setAutoResendRegistered(false);
                    upsert(clonedMessage);
                }
            }

            // Reloading from the table returns the rows as they were written, not the in-memory
            // list; messages whose upsert changed no row are still listed as pending.
            result = loadAllPendingMessages();
            getWriter().setTransactionSuccessful();
        } finally {
            getWriter().endTransaction();
        }

        return result;
    }

    @Override
    public List<BaseMessage> loadAutoResendRegisteredMessages() {
        Logger.dt(Tag.DB, "loadAutoResendRegisteredMessages");
        // The builder already holds the pending-status condition, so appending " AND ..." yields
        // both conditions; 1 matches the stored true value.
        SQLiteQueryBuilder qb = createQueryBuilder(null, BaseMessage.SendingStatus.PENDING);
        qb.appendWhere(" AND ");
        qb.appendWhere(COLUMN_AUTO_RESEND_REGISTERED + " = " + 1);

        return loadMessages(qb, "created_at ASC", -1);
    }

    /**
     * Loads all failed messages for a channel url
     */
    @Override
    public List<BaseMessage> loadFailedMessages(BaseChannel channel) {
        Logger.dt(Tag.DB, "loadFailedMessages for channel: %s", channel.getUrl());
        // Failed rows of one channel, oldest first, with no limit.
        SQLiteQueryBuilder qb = createQueryBuilder(channel, BaseMessage.SendingStatus.FAILED);
        return loadMessages(qb, "created_at ASC", -1);
    }

    /**
     * Loads all of the failed messages for all channels
     */
    @Override
    public List<BaseMessage> loadAllFailedMessages() {
        Logger.dt(Tag.DB, "loadAllFailedMessages");
        SQLiteQueryBuilder qb = createQueryBuilder(null, BaseMessage.SendingStatus.FAILED);
        return loadMessages(qb, "created_at ASC", -1);
    }

    @Override
    public List<BaseMessage> loadMessages(long ts, BaseChannel channel, MessageListParams params) {
        Logger.dt(Tag.DB, ">> MessageDaoImpl::loadMessages(), ts=%s, channel: %s, params: %s", ts, channel.getUrl(), params.toString());
        List<BaseMessage> result = new ArrayList<>();

        // Rows strictly after ts, nearest first, capped at the next result size.
        if (params.getNextResultSize() > 0) {
            SQLiteQueryBuilder qb = createQueryBuilderForSucceeded(channel, params);
            qb.appendWhere(" AND ");
            qb.appendWhere(COLUMN_CREATED_AT + " > " + ts);

            List<BaseMessage> list = loadMessages(qb, "created_at ASC", params.getNextResultSize());
            Logger.dt(Tag.DB, ">> MessageDaoImpl::loadMessages(). nextResultSize: %s, listSize: %s", params.getNextResultSize(), list.size());
            result.addAll(list);
        }

        // Rows exactly at ts are loaded with no limit when both directions are requested or the
        // params are inclusive, and they are put in front of the later rows.
        if ((params.getPreviousResultSize() > 0 && params.getNextResultSize() > 0) || params.isInclusive()) {
            SQLiteQueryBuilder qb = createQueryBuilderForSucceeded(channel, params);
            qb.appendWhere(" AND ");
            qb.appendWhere(COLUMN_CREATED_AT + " = " + ts);

            List<BaseMessage> list = loadMessages(qb, "created_at ASC", -1);
            Logger.dt(Tag.DB, ">> MessageDaoImpl::loadMessages(). equals listSize: %s", list.size());
            result.addAll(0, list);
        }

        if (params.getPreviousResultSize() > 0) {
            SQLiteQueryBuilder qb = createQueryBuilderForSucceeded(channel, params);
            qb.appendWhere(" AND ");
            // Sorting descending with a limit takes the rows nearest ts, not the oldest ones; the
            // list is reversed afterwards to restore ascending order.
            qb.appendWhere(COLUMN_CREATED_AT + " < " + ts);

            // skip messages created before the channel's message offset timestamp
            if (channel instanceof GroupChannel) {
                final long offsetTime = ((GroupChannel)channel).getMessageOffsetTimestamp();
                // An offset of 0 or less adds no lower bound; otherwise the bound is strict, so
                // rows created exactly at the offset are excluded.
                if (offsetTime > 0) {
                    qb.appendWhere(" AND ");
                    qb.appendWhere(COLUMN_CREATED_AT + ">" + offsetTime);
                }
            }

            List<BaseMessage> list = loadMessages(qb, "created_at DESC", params.getPreviousResultSize());
            Logger.dt(Tag.DB, ">> MessageDaoImpl::loadMessages(). prevResultSize: %s, listSize: %s", params.getPreviousResultSize(), list.size());
            Collections.reverse(list);

            result.addAll(0, list);
        }

        // Reversing at the end flips the whole window to newest first.
        if (params.shouldReverse()) {
            Collections.reverse(result);
        }

        Logger.dt(Tag.DB, ">> MessageDaoImpl::loadMessages(). total size: %s", result.size());
        return result;
    }

    /**
     * Loads the messages matching the query builder in the given order; a negative limit means no limit.
     */
    private List<BaseMessage> loadMessages(SQLiteQueryBuilder qb, String orderBy, int limit) {
        Logger.dt(Tag.DB, "loadMessage(), query builder: %s, order: %s, limit: %s", qb.toString(), orderBy, limit);
        List<BaseMessage> messages = new ArrayList<>();
        Cursor cursor = null;

        try {
            final String[] keys = {COLUMN_SERIALIZED_DATA};
            String limitClause = limit >= 0 ? String.valueOf(limit) : null;

            cursor = qb.query(getReader(),
                    keys,
                    null, null,
                    null, null,
                    orderBy, limitClause);

            if (cursor == null || cursor.getCount() == 0) {
                return messages;
            }

            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                BaseMessage m = cursorToEntity(cursor);
                // Rows whose blob decodes to null are skipped, so the list can be shorter than the
                // row count.
                if (m != null) {
                    messages.add(m);
                }
            }

            Logger.dt(Tag.DB, "++ total fetched message size=%s", messages.size());
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        Logger.dt(Tag.DB, "loadMessage(). size: %s", messages.size());
        return messages;
    }

    /**
     * Every builder starts with a status condition, so callers can always append " AND ..."; the
     * values are escaped and quoted by appendWhereEscapeString, and a null channel covers all
     * channels.
     */
    private SQLiteQueryBuilder createQueryBuilder(BaseChannel channel, BaseMessage.SendingStatus sendingStatus) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(MESSAGE_TABLE);

        // filter by sending status
        qb.appendWhere(COLUMN_SENDING_STATUS + " = ");
        qb.appendWhereEscapeString(sendingStatus.getValue());

        if (channel != null) {
            qb.appendWhere(" AND ");
            qb.appendWhere(COLUMN_CHANNEL_URL + " = ");
            qb.appendWhereEscapeString(channel.getUrl());
        }

        return qb;
    }

    /**
     * The message list queries always read SUCCEEDED rows only, then narrow them with the params.
     */
    private SQLiteQueryBuilder createQueryBuilderForSucceeded(BaseChannel channel, MessageListParams params) {
        SQLiteQueryBuilder qb = createQueryBuilder(channel, BaseMessage.SendingStatus.SUCCEEDED);
        return applyParamsToQueryBuilder(qb, params);
    }

    private SQLiteQueryBuilder applyParamsToQueryBuilder(SQLiteQueryBuilder queryBuilder, MessageListParams params) {

        // custom type filter
        final Collection<String> customTypes = params.getRefinedCustomTypes();
        // An empty custom type set, or one containing "*", adds no custom type condition.
        if (!customTypes.isEmpty() && !customTypes.contains("*")) {
            queryBuilder.appendWhere(" AND ");
            queryBuilder.appendWhere(COLUMN_CUSTOM_TYPE + " IS NOT NULL AND "
                    + COLUMN_CUSTOM_TYPE + " IN " + toQueryString(new ArrayList<>(customTypes)));
        }

        // user ids filter
        final List<String> senderUserIds = params.getSenderUserIds();
        // A null sender list adds no sender condition.
        if (senderUserIds != null) {
            queryBuilder.appendWhere(" AND ");
            queryBuilder.appendWhere(COLUMN_SENDER_USER_ID + " IS NOT NULL AND "
                    + COLUMN_SENDER_USER_ID + " IN " + toQueryString(senderUserIds));
        }

        final BaseChannel.MessageTypeFilter messageTypeFilter = params.getMessageType();
        // A null filter or ALL adds nothing; any other filter compares with the type written by
        // getMessageType.
        if (messageTypeFilter != null && messageTypeFilter != BaseChannel.MessageTypeFilter.ALL) {
            // Filters message types
            queryBuilder.appendWhere(" AND ");
            queryBuilder.appendWhere(COLUMN_MESSAGE_TYPE + " = ");
            queryBuilder.appendWhereEscapeString(messageTypeFilter.value());
        }

        final ReplyTypeFilter replyTypeFilter = params.getReplyTypeFilter();
        // NONE keeps only rows with no parent (parent id 0 by default); ONLY_REPLY_TO_CHANNEL also
        // keeps replies flagged to the channel; any other value adds nothing. The brackets keep
        // the OR inside the AND chain.
        switch (replyTypeFilter) {
            case NONE: {
                queryBuilder.appendWhere(" AND ");
                queryBuilder.appendWhere(COLUMN_PARENT_MESSAGE_ID + " <= 0");
                break;
            }
            case ONLY_REPLY_TO_CHANNEL: {
                queryBuilder.appendWhere(" AND ");
                queryBuilder.appendWhere("(");
                queryBuilder.appendWhere(COLUMN_PARENT_MESSAGE_ID + " <= 0");
                queryBuilder.appendWhere(" OR ");
                queryBuilder.appendWhere(COLUMN_IS_REPLY_TO_CHANNEL + " = 1");
                queryBuilder.appendWhere(")");
                break;
            }
            default:
                break;
        }

        return queryBuilder;
    }

    @Override
    public BaseMessage getOldestMessage() {
        Logger.dt(Tag.DB, ">> MessageDaoImpl::getOldestMessage()");
        Cursor cursor = null;
        try {
            String[] keys = {COLUMN_SERIALIZED_DATA};
            String orderBy = COLUMN_CREATED_AT + " ASC";
            String limit = String.valueOf(1);
            cursor = query(MESSAGE_TABLE, keys, null, null, orderBy, limit);
            if (cursor==null || cursor.getCount() == 0) {
                return null;
            }
            cursor.moveToFirst();
            return cursorToEntity(cursor);
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
    }

    @Override
    protected String getTableName() {
        return MESSAGE_TABLE;
    }
}
