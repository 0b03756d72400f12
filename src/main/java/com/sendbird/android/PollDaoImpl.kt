/*
 * Caches polls in an SQLite table, one row per poll id holding the title, timestamps, a
 * soft-delete flag and the serialized poll. Reads rebuild the poll from the serialized blob alone.
 * Writes go through upsert, which tries a plain insert and, when that throws, merges the incoming
 * poll with the cached copy inside a writer transaction. Deletion only sets the flag, so public
 * reads hide the row while the merge path still finds it.
 */
package com.sendbird.android

import android.content.ContentValues
import android.database.Cursor
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase

import com.sendbird.android.db.PollDao
import com.sendbird.android.log.Logger
import com.sendbird.android.log.Tag

internal class PollDaoImpl(writer: SQLiteDatabase, reader: SQLiteDatabase) : ContentProvider<Poll>(writer, reader), PollDao {
    /**
     * With includeDeleted false only rows whose deleted flag is 0 are counted; a null cursor
     * counts as 0.
     */
    override fun count(includeDeleted: Boolean): Int {
        Logger.dt(Tag.DB, ">> PollDaoImpl::count() includeDeleted: $includeDeleted")

        var cursor: Cursor? = null
        try {
            val selection = if (includeDeleted) null else "$COLUMN_IS_DELETED = ?"
            val selectionArgs = if (!includeDeleted) arrayOf("0") else null
            cursor =
                query(POLL_TABLE, POLL_COLUMNS, selection, selectionArgs, null, null)

            return cursor?.count ?: 0
        } finally {
            cursor?.let { if (!it.isClosed) it.close() }
        }
    }

    override fun clear(): Int {
        Logger.dt(Tag.DB, ">> PollDaoImpl::clear()")

        return delete(POLL_TABLE, null, null)
    }

    /**
     * Soft delete: the row stays and only its deleted flag becomes 1, so get(pollId) and
     * count(false) skip it while the merge in update still reads it.
     */
    override fun delete(pollId: Long): Int {
        Logger.dt(Tag.DB, ">> PollDaoImpl::delete() pollId=$pollId")

        val whereArgs = arrayOf(pollId.toString())
        val cv = ContentValues()
        cv.put(COLUMN_IS_DELETED, "1")

        return super.update(POLL_TABLE, cv, "$COLUMN_POLL_ID = ?", whereArgs)
    }

    override fun upsert(poll: Poll): Poll {
        Logger.dt(Tag.DB, ">> PollDaoImpl::upsert(): $poll")

        // An insert that throws SQLException, such as a clash on the poll_id primary key, falls
        // back to merging with the cached row.
        return try {
            super.insertOrThrow(POLL_TABLE, toContentValues(poll))
            poll
        } catch (e: SQLException) {
            update(poll)
        }
    }

    private fun update(poll: Poll): Poll {
        Logger.dt(Tag.DB, ">> PollDaoImpl::update(): $poll")

        // Newest timestamp across the poll and its options, e.g. poll at 100 with options at 150
        // and 120 gives 150; -1 when the poll has no details.
        val pollUpdatedAt = poll.details?.let { details ->
            details.updatedAt.coerceAtLeast(details.options.maxOfOrNull { it.updatedAt } ?: -1L)
        } ?: -1L

        var mergedPoll = poll

        try {
            writer.beginTransaction()

            val cachePoll = get(poll.id, true)
            // Returning here skips setTransactionSuccessful, so the transaction ends uncommitted
            // and the caller gets the incoming poll as it came.
            cachePoll ?: return poll // Merge is only possible if there's a cache

            mergedPoll = Poll.merge(poll, cachePoll)
            val cv = toContentValues(mergedPoll)
            // With a known timestamp the row is only overwritten if its stored updated_at is not
            // newer, so an older poll arriving late cannot replace fresher cached data; the merged
            // poll is returned either way.
            if (pollUpdatedAt > 0) {
                super.update(
                    POLL_TABLE,
                    cv,
                    "$COLUMN_POLL_ID = ? AND $COLUMN_UPDATED_AT <= ?",
                    arrayOf(poll.id.toString(), pollUpdatedAt.toString())
                )
            } else {
                super.update(POLL_TABLE, cv, "$COLUMN_POLL_ID = ?", arrayOf(poll.id.toString()))
            }

            writer.setTransactionSuccessful()
            Logger.dt(Tag.DB, "mergedPoll: $mergedPoll")
        } finally {
            writer.endTransaction()
        }

        return mergedPoll
    }

    override fun get(pollId: Long) = get(pollId, false)

    /**
     * The private overload lets update see soft-deleted rows; the public get passes false and adds
     * the deleted = 0 filter.
     */
    private fun get(pollId: Long, includeDeleted: Boolean): Poll? {
        Logger.dt(Tag.DB, ">> PollDaoImpl::get(). pollId: $pollId, includeDeleted: $includeDeleted")

        val whereClause = if (includeDeleted) "$COLUMN_POLL_ID = ?" else "$COLUMN_POLL_ID = ? AND $COLUMN_IS_DELETED = ?"
        val whereArgs = if (includeDeleted) arrayOf(pollId.toString()) else arrayOf(pollId.toString(), "0")
        var cursor: Cursor? = null
        try {
            cursor = query(POLL_TABLE, POLL_COLUMNS_SERIALIZE, whereClause, whereArgs, null)
            if (cursor == null || cursor.count == 0) {
                return null
            }
            // Only the first row is read; poll_id is the primary key, so at most one row matches.
            cursor.moveToFirst()

            return cursorToEntity(cursor)
        } finally {
            cursor?.let { if (!it.isClosed) it.close() }
        }
    }

    override fun cursorToEntity(cursor: Cursor): Poll {
        // Only the serialized blob is used; the id and title columns in the projection are not
        // read here.
        val blob = cursor.getBlob(cursor.getColumnIndex(COLUMN_SERIALIZED_DATA))
        return Poll.buildFromSerializedData(blob)
    }

    override fun getTableName() = POLL_TABLE

    override fun toContentValues(poll: Poll): ContentValues {
        // The deleted flag is never written here, so upserting a soft-deleted poll updates its
        // data but leaves it hidden from get(pollId).
        val cv = ContentValues()
        with(cv) {
            put(COLUMN_POLL_ID, poll.id)
            put(COLUMN_POLL_TITLE, poll.title)

            // Without details only id and title are written; on insert the other columns take
            // their schema defaults, and on update they keep their stored values.
            poll.details?.let { details ->
                put(COLUMN_SERIALIZED_DATA, poll.serialize())
                put(COLUMN_CREATED_AT, details.createdAt)
                put(COLUMN_UPDATED_AT, details.updatedAt.coerceAtLeast(details.options.maxOfOrNull { it.updatedAt } ?: -1L))
            }
        }

        return cv
    }

    companion object {
        private const val POLL_TABLE = "sendbird_poll_table"
        private const val COLUMN_POLL_ID = "poll_id"
        private const val COLUMN_POLL_TITLE = "title"
        private const val COLUMN_CREATED_AT = "created_at"
        private const val COLUMN_UPDATED_AT = "updated_at"
        private const val COLUMN_IS_DELETED = "deleted"
        private const val COLUMN_SERIALIZED_DATA = "serialized_data"
        /**
         * poll_id as primary key is what lets a second insert of the same poll fail and send
         * upsert down the merge path.
         */
        internal const val POLL_TABLE_CREATE = "CREATE TABLE IF NOT EXISTS $POLL_TABLE (" +
            "$COLUMN_POLL_ID INTEGER PRIMARY KEY, " +
            "$COLUMN_POLL_TITLE TEXT, " +
            "$COLUMN_CREATED_AT INTEGER DEFAULT 0, " +
            "$COLUMN_UPDATED_AT INTEGER DEFAULT 0, " +
            "$COLUMN_IS_DELETED INTEGER DEFAULT 0, " +
            "$COLUMN_SERIALIZED_DATA BLOB)"
        internal const val POLL_TABLE_DROP = "DROP TABLE IF EXISTS $POLL_TABLE;"

        /**
         * Full column set, used when counting rows.
         */
        private val POLL_COLUMNS = arrayOf(
            COLUMN_POLL_ID,
            COLUMN_POLL_TITLE,
            COLUMN_CREATED_AT,
            COLUMN_UPDATED_AT,
            COLUMN_IS_DELETED,
            COLUMN_SERIALIZED_DATA
        )

        /**
         * Narrower projection for get, which only needs the serialized data.
         */
        private val POLL_COLUMNS_SERIALIZE = arrayOf(
            COLUMN_POLL_ID,
            COLUMN_POLL_TITLE,
            COLUMN_SERIALIZED_DATA
        )
    }
}
