/*
 * Declares local storage access for polls keyed by poll ID, including deletion, counting and
 * clearing.
 */
package com.sendbird.android.db

import com.sendbird.android.Poll

internal interface PollDao {
    fun upsert(poll: Poll): Poll?

    fun get(pollId: Long): Poll?

    fun delete(pollId: Long): Int

    fun count(includeDeleted: Boolean): Int

    fun clear(): Int
}
