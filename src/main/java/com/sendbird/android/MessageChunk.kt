/*
 * Records a closed createdAt range of messages held locally, and whether older messages before
 * that range have been synced. from builds a chunk from a message list, merge widens a chunk with
 * one that overlaps or touches it, and contains checks messages or timestamps against the range.
 */
package com.sendbird.android

import com.sendbird.android.log.Logger
import com.sendbird.android.log.Tag
import kotlin.math.max
import kotlin.math.min

internal class MessageChunk(
    var oldestTs: Long,
    var latestTs: Long,
    // if previous chunk of this chunk is not loaded yet, this will be false
    var prevSyncDone: Boolean
) {
    /**
     * Text form of the range, used in logs.
     */
    val range: String
        get() = "[$oldestTs-$latestTs]"

    /**
     * Returns false and leaves this chunk unchanged when the ranges do not meet. prevSyncDone
     * comes from whichever chunk starts earlier; for example, this [100-200] false merged with
     * target [50-150] true gives [50-200] true.
     */
    fun merge(target: MessageChunk): Boolean {
        Logger.dt(
            Tag.MESSAGE_SYNC,
            "merge $this with target $target, intersects : ${this.intersectsWith(target)}"
        )

        if (!intersectsWith(target)) return false

        prevSyncDone = when {
            target.oldestTs < oldestTs -> target.prevSyncDone
            target.oldestTs > oldestTs -> prevSyncDone
            else -> prevSyncDone || target.prevSyncDone
        }

        oldestTs = min(oldestTs, target.oldestTs)
        latestTs = max(latestTs, target.latestTs)
        return true
    }

    fun contains(list: List<BaseMessage>): Boolean {
        if (list.isEmpty()) return false
        // Only the first and last items are read, so the list is assumed sorted by createdAt, in
        // either direction.
        val listMin = min(list.first().createdAt, list.last().createdAt)
        val listMax = max(list.first().createdAt, list.last().createdAt)

        return oldestTs <= listMin && latestTs >= listMax
    }

    fun contains(ts: Long) = oldestTs <= ts && latestTs >= ts

    /**
     * Ranges that share only an endpoint count as intersecting, for example [100-200] and
     * [200-300].
     */
    private fun intersectsWith(target: MessageChunk) =
        if (oldestTs <= target.oldestTs) latestTs >= target.oldestTs else oldestTs <= target.latestTs

    override fun toString(): String {
        return "MessageChunk(range=$range, prevSyncDone=$prevSyncDone)"
    }

    companion object {
        @JvmStatic
        fun from(messages: List<BaseMessage>, hasPrev: Boolean = true): MessageChunk? {
            return if (messages.isEmpty()) null
            else MessageChunk(
                min(messages.first().createdAt, messages.last().createdAt),
                max(messages.first().createdAt, messages.last().createdAt),
                !hasPrev
            )
        }
    }
}
