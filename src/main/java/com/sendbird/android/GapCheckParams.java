/*
 * Immutable value holding a channel URL and type plus two ranges, prev and next, each given as a
 * start timestamp, an end timestamp and a count. All fields are set once in the constructor.
 * equals and hashCode compare every field except channelType, so they stay consistent with each
 * other.
 */
package com.sendbird.android;

class GapCheckParams {
    private final String channelUrl;
    private final BaseChannel.ChannelType channelType;
    private final long prevStartTs;
    private final long prevEndTs;
    private final int prevCount;
    private final long nextStartTs;
    private final long nextEndTs;
    private final int nextCount;

    GapCheckParams(String channelUrl, BaseChannel.ChannelType channelType,
                   long prevStartTs, long prevEndTs, int prevCount,
                   long nextStartTs, long nextEndTs, int nextCount) {
        this.channelUrl = channelUrl;
        this.channelType = channelType;
        this.prevStartTs = prevStartTs;
        this.prevEndTs = prevEndTs;
        this.prevCount = prevCount;

        this.nextStartTs = nextStartTs;
        this.nextEndTs = nextEndTs;
        this.nextCount = nextCount;
    }

    String getChannelUrl() {
        return channelUrl;
    }

    BaseChannel.ChannelType getChannelType() {
        return channelType;
    }

    long getPrevStartTs() {
        return prevStartTs;
    }

    long getPrevEndTs() {
        return prevEndTs;
    }

    int getPrevCount() {
        return prevCount;
    }

    long getNextStartTs() {
        return nextStartTs;
    }

    long getNextEndTs() {
        return nextEndTs;
    }

    int getNextCount() {
        return nextCount;
    }

    /**
     * channelType is not compared, so two params that differ only in type are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        GapCheckParams that = (GapCheckParams) o;

        if (prevStartTs != that.prevStartTs) return false;
        if (prevEndTs != that.prevEndTs) return false;
        if (prevCount != that.prevCount) return false;
        if (nextStartTs != that.nextStartTs) return false;
        if (nextEndTs != that.nextEndTs) return false;
        if (nextCount != that.nextCount) return false;

        return channelUrl.equals(that.channelUrl);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, so equal objects get equal hashes.
        return HashUtils.generateHashCode(channelUrl, prevStartTs, prevEndTs, prevCount, nextStartTs, nextEndTs, nextCount);
    }

    @Override
    public String toString() {
        return "HugeGapParams{" +
                "channelUrl='" + channelUrl + '\'' +

                ", prevStartTs=" + prevStartTs +
                ", prevEndTs=" + prevEndTs +
                ", prevCount=" + prevCount +

                ", nextStartTs=" + nextStartTs +
                ", nextEndTs=" + nextEndTs +
                ", nextCount=" + nextCount +
                '}';
    }
}
