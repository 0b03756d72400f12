/*
 * Keeps cached polls in the local database in step with messages and real-time poll events. Every
 * read and write runs as a lambda over the PollDao, passed to addDBJob or addDBJobForced from the
 * base class. The update and vote handlers first load the stored poll, and they write nothing when
 * no poll with that id is cached.
 */
package com.sendbird.android

import com.sendbird.android.db.PollDao
import com.sendbird.android.log.Logger

internal object PollDataSource : BaseDataSource<PollDao>() {
    override fun getDao(): PollDao = DB.getDB().pollDao

    override fun clearDb(): Boolean {
        Logger.d(">> PollDataSource::clearAll()")
        return addDBJobForced({ dao: PollDao ->
            dao.clear()
            true
        }, true, true)
    }

    override fun clearMemoryCache() {

    }

    fun count(includeDeleted: Boolean = false): Int {
        Logger.d(">> PollDataSource::count(). includeDeleted:$includeDeleted")
        return addDBJob({ dao -> dao.count(includeDeleted) }, 0)
    }

    fun upsertPollFrom(message: BaseMessage): Poll? {
        Logger.d(">> PollDataSource::upsertPollFrom(). messageId:${message.messageId}, requestId: ${message.requestId}")
        // Only a UserMessage carries a poll here, so any other message type, or a user message
        // with no poll, gives null and does no database work.
        return when (message) {
            is UserMessage -> message.poll?.let { upsert(it) }
            else -> null
        }
    }

    fun upsert(poll: Poll): Poll {
        Logger.d(">> PollDataSource::upsert()=%s", poll)
        return addDBJob({ dao -> dao.upsert(poll) }, poll)
    }

    fun get(pollId: Long): Poll? {
        Logger.d(">> PollDataSource::get(). pollId:$pollId")
        return addDBJob({ dao -> dao.get(pollId) }, null)
    }

    fun delete(pollId: Long): Int {
        Logger.d(">> PollDataSource::delete(). pollId:$pollId")
        return addDBJobForced({ dao ->
            dao.delete(pollId)
        }, 0, false)
    }

    fun updatePollUpdateEvent(event: PollUpdateEvent): Poll? {
        Logger.d(">> PollDataSource::updatePollUpdateEvent(): $event")
        return addDBJob({ dao ->
            dao.get(event.poll.id)?.let {
                // A removal event stores the removed instance of the cached poll, whichever copy
                // is newer.
                if (event.status == Poll.Status.REMOVED) {
                    dao.upsert(it.removedInstance())
                } else {
                    // Because this compares with == true, a null from firstIsNewer counts as not
                    // newer, and the event's poll is written.
                    if (Poll.firstIsNewer(it, event.poll) == true) {
                        it
                    } else {
                        dao.upsert(event.poll)
                    }
                }
            }
        }, null)
    }

    fun updatePollVoteEvent(event: PollVoteEvent): Poll? {
        Logger.d(">> PollDataSource::updatePollVoteEvent(): $event")
        return addDBJob({ dao ->

            dao.get(event.pollId)?.also { poll ->
                if (poll.details == null) {
                    Logger.w("cached poll detail is empty")
                    return@addDBJob poll
                }
                val isAnyApplied = poll.details.options.run {
                    var isAnyApplied = false
                    forEach {
                        // Uses or rather than || so that applyVoteEvent runs on every option, even
                        // after one has already reported a change.
                        isAnyApplied = isAnyApplied or it.applyVoteEvent(event)
                    }
                    isAnyApplied
                }
                // When no option changed, the also block still yields the cached poll, unwritten.
                if (isAnyApplied) {
                    return@addDBJob dao.upsert(poll)
                }
            }
        }, null)
    }
}
