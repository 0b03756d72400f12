/*
 * Immutable holder of two message lists, prev and next, each with its own has-more flag, plus the
 * upsert results recorded for those messages. It only stores and returns the values given to its
 * constructor, except that upsertedToSentMessages builds its list from upsertResults through
 * ListExtensionsKt.filterMapToSentMessages.
 */
package com.sendbird.android;

import com.sendbird.android.utils.ListExtensionsKt;

import java.util.List;

final class GapCheckResult {
    private final List<BaseMessage> prevMessages;
    private final List<BaseMessage> nextMessages;
    private final boolean prevHasMore;
    private final boolean nextHasMore;
    private final List<MessageUpsertResult> upsertResults;

    public GapCheckResult(List<BaseMessage> prevMessages, List<BaseMessage> nextMessages, boolean prevHasMore, boolean nextHasMore, List<MessageUpsertResult> upsertResults) {
        this.prevMessages = prevMessages;
        this.nextMessages = nextMessages;
        this.prevHasMore = prevHasMore;
        this.nextHasMore = nextHasMore;
        this.upsertResults = upsertResults;
    }

    public List<BaseMessage> getPrevMessages() {
        return prevMessages;
    }

    public List<BaseMessage> getNextMessages() {
        return nextMessages;
    }

    public boolean prevHasMore() {
        return prevHasMore;
    }

    public boolean nextHasMore() {
        return nextHasMore;
    }

    public List<MessageUpsertResult> getUpsertResults() {
        return upsertResults;
    }

    public List<BaseMessage> upsertedToSentMessages() {
        return ListExtensionsKt.filterMapToSentMessages(upsertResults);
    }
}
