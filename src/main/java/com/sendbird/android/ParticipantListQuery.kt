/*
 * Query over the participants of an open channel, keyed by channel URL; the public channel
 * constructor and the static create factory both end in the same internal constructor.
 */
package com.sendbird.android

/**
 * Query for retrieving the participants of an open channel.
 */
public class ParticipantListQuery internal constructor(
    channelUrl: String
) : UserListQuery(
    UserListQuery.QueryType.PARTICIPANT,
    BaseChannel.ChannelType.OPEN,
    channelUrl
) {

    public constructor(
        channel: BaseChannel
    ) : this(channel.url)

    public companion object {
        @JvmStatic
        public fun create(
            channelUrl: String
        ): ParticipantListQuery {
            return ParticipantListQuery(channelUrl)
        }
    }
}
