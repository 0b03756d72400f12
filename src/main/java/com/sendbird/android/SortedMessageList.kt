/*
 * Caches messages in a tree-based sorted set whose comparator both orders them and decides which
 * entries count as the same message. Order is by createdAt, newest first for DESC and oldest first
 * for ASC, so latest, oldest and the two counting walks choose their end of the set from the
 * order. Most members lock on the instance, and replacing writes remove an entry before re-adding
 * it.
 */
package com.sendbird.android

import com.sendbird.android.log.Logger

internal class SortedMessageList constructor(
    private val order: SortOrder = SortOrder.DESC
) {
    /**
     * Ties on createdAt are broken by messageId when either id is positive, else by requestId, and
     * this tie-break does not flip with order. E.g. in DESC a createdAt of 200 sorts before 100
     * (returns -1), while two messages at the same ts with ids 0 and 5 put the 0 first. A result
     * of 0 makes the set hold only one of the two.
     */
    internal val comparator: Comparator<BaseMessage> = Comparator { m1, m2 ->
        when {
            (m1.createdAt > m2.createdAt) -> if (order == SortOrder.DESC) -1 else 1
            (m1.createdAt < m2.createdAt) -> if (order == SortOrder.DESC) 1 else -1
            // same ts: a sent message is told apart by its id, an unsent one by its request id
            (m1.messageId > 0 || m2.messageId > 0) -> m1.messageId.compareTo(m2.messageId)
            else -> compareValues(m1.requestId, m2.requestId)
        }
    }
    /**
     * Membership, contains and remove all go through the comparator, not equals.
     */
    private val cachedMessage = sortedSetOf(comparator)

    fun isEmpty() = cachedMessage.isEmpty()
    fun isNotEmpty() = cachedMessage.isNotEmpty()

    val latestMessage: BaseMessage?
        @Synchronized get() = if (order == SortOrder.DESC) {
            cachedMessage.firstOrNull()
        } else {
            cachedMessage.lastOrNull()
        }

    val oldestMessage: BaseMessage?
        @Synchronized get() = if (order == SortOrder.DESC) {
            cachedMessage.lastOrNull()
        } else {
            cachedMessage.firstOrNull()
        }

    @Synchronized
    fun clear() {
        cachedMessage.clear()
    }

    @Synchronized
    fun add(message: BaseMessage) {
        cachedMessage.add(message)
    }

    @Synchronized
    fun addAll(messageList: Collection<BaseMessage>) {
        cachedMessage.addAll(messageList)
    }

    @Synchronized
    fun removeByMessageId(msgId: Long): BaseMessage? {
        // Linear scan by id; only the first match is removed, and null comes back when none
        // matches.
        return cachedMessage.firstOrNull { it.messageId == msgId }?.also { msg ->
            cachedMessage.remove(msg)
        }
    }

    @Synchronized
    fun removeAllByMessageId(msgIds: List<Long>): List<BaseMessage> {
        return cachedMessage.filter { msgIds.contains(it.messageId) }.also { removedMsgs ->
            cachedMessage.removeAll(removedMsgs)
        }
    }

    @Synchronized
    fun contains(message: BaseMessage) = cachedMessage.contains(message)

    @Synchronized
    fun remove(message: BaseMessage) = cachedMessage.remove(message)

    @Synchronized
    fun removeAllIfExist(messages: List<BaseMessage>) = cachedMessage.removeAll(messages)

    @Synchronized
    fun updateOrInsert(message: BaseMessage): Boolean {
        // Adding to a TreeSet leaves an existing equal entry in place, so the old one is removed
        // first to make the new instance the stored one. The old entry is found only if createdAt
        // and ids still compare equal, and the result says whether it was found.
        val removed = cachedMessage.remove(message)
        cachedMessage.add(message)
        return removed
    }

    @Synchronized
    fun updateIfExist(message: BaseMessage): Boolean {
        val removed = cachedMessage.remove(message)
        if (removed) {
            cachedMessage.add(message)
        }
        return removed
    }

    @Synchronized
    fun filter(predicate: (BaseMessage) -> Boolean): List<BaseMessage> {
        return cachedMessage.filter(predicate)
    }

    @Synchronized
    fun insertAllIfNotExist(messages: List<BaseMessage>): List<BaseMessage> {
        // Every message ends up stored, with existing ones replaced; the returned list holds only
        // those that were not already present.
        return messages.filter { msg -> !updateOrInsert(msg) }
    }

    @Synchronized
    fun updateAllIfExist(messages: List<BaseMessage>): Boolean {
        var updated = false
        messages.forEach {
            // Uses a non-short-circuit or, so each message is still updated after the first
            // success.
            updated = updated or updateIfExist(it)
        }
        return updated
    }

    fun hasMessage() = cachedMessage.isNotEmpty()

    fun size() = cachedMessage.size

    @Synchronized
    fun get(messageId: Long) = cachedMessage.firstOrNull { it.messageId == messageId }

    /**
     * Counts how many messages have ts less than the provided ts.
     *
     * @param ts to be compared with stored message ts
     * @param inclusive true, means this ts is also counted
     */
    @Synchronized
    fun getCountBefore(ts: Long, inclusive: Boolean): Int {
        var count = 0
        // Walks from the oldest end and stops at the first message not older than ts, so the count
        // is that prefix. E.g. ASC times 10, 20, 20, 30 with ts 20 give 3 when inclusive and 1
        // when not.
        val iterator = if (order == SortOrder.DESC) {
            cachedMessage.descendingIterator()
        } else {
            cachedMessage.iterator()
        }
        while (iterator.hasNext()) {
            val msg = iterator.next()
            if (msg.createdAt < ts || (inclusive && msg.createdAt == ts)) {
                count++
            } else {
                break
            }
        }
        Logger.d("getCountBefore ts=$ts, count=$count")
        return count
    }

    /**
     * Counts how many messages have ts greater than the provided ts.
     *
     * @param ts to be compared with stored message ts
     * @param inclusive true, means this ts is also counted
     */
    @Synchronized
    fun getCountAfter(ts: Long, inclusive: Boolean): Int {
        var count = 0
        // Mirror walk from the newest end; with times 10, 20, 20, 30 and ts 20 the count is 3 when
        // inclusive and 1 when not.
        val iterator = if (order == SortOrder.DESC) {
            cachedMessage.iterator()
        } else {
            cachedMessage.descendingIterator()
        }
        while (iterator.hasNext()) {
            val msg = iterator.next()
            if (msg.createdAt > ts || (inclusive && msg.createdAt == ts)) {
                count++
            } else {
                break
            }
        }
        Logger.d("getCountAfter ts=$ts, count=$count")
        return count
    }

    @Synchronized
    fun copyToList(): List<BaseMessage> {
        // A snapshot in the set's sort order, taken under the lock, so later adds or removes do
        // not show in it.
        return cachedMessage.toList()
    }
}
