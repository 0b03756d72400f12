/*
 * Routes each incoming Command by its type. Message events update MessageDataSource and
 * PollDataSource, receipt and system events update ChannelDataSource, and most then notify every
 * registered ChannelHandler on the UI thread. Channel objects in events are upserted into the
 * cache, except when the current user leaves, is banned or declines an invite; then the channel is
 * built from the event and removed from the cache. Reaction, thread and poll events only update
 * the caches and notify no handler. A failure while handling one event is logged and dropped, so
 * later events are still processed.
 */
package com.sendbird.android

import com.sendbird.android.log.Logger
import com.sendbird.android.shadow.com.google.gson.JsonElement
import com.sendbird.android.shadow.com.google.gson.JsonObject
import java.util.concurrent.ConcurrentHashMap

/**
 * Turns server events into cache updates and [SendBird.ChannelHandler] calls, made on the UI thread.
 */
internal object EventController {
    /**
     * Handlers are keyed by the caller's id, so registering again with the same id replaces the
     * earlier handler.
     */
    private val channelHandlers = ConcurrentHashMap<String, SendBird.ChannelHandler>()

    // The user concerned leaves the channel: it is dropped from the cache.
    private val leavingCategories = setOf("user_left", "user_banned", "user_declined_invite")

    @JvmStatic
    fun getInstance(): EventController = this

    fun addInternalChannelHandler(id: String, handler: SendBird.ChannelHandler) {
        channelHandlers[id] = handler
    }

    fun removeInternalChannelHandler(id: String) {
        channelHandlers.remove(id)
    }

    fun onEvent(command: Command) {
        Logger.d("onEvent: $command")
        val obj = command.body
        val messages = MessageDataSource.getInstance()
        try {
            when (command.type) {
                "MESG", "FILE", "ADMM" -> onMessage(obj, false)
                "MEDI" -> onMessage(obj, true)
                "DELM" -> {
                    // The message is removed from the cache even when the event has no channel
                    // object; handlers are told only when it has one.
                    val msgId = obj["msg_id"].asLong
                    messages.delete(msgId)
                    channelOf(obj)?.let { channel -> broadcast { it.onMessageDeleted(channel, msgId) } }
                }
                "READ" -> broadcastGroup(channelOf(obj)) { h, g -> h.onReadReceiptUpdated(g) }
                "DLVR" -> broadcastGroup(channelOf(obj)) { h, g -> h.onDeliveryReceiptUpdated(g) }
                "MRCT" -> messages.updateReaction(ReactionEvent(obj))
                "MTHD" -> messages.updateThreadInfo(ThreadInfoUpdateEvent(obj))
                "PEDI" -> PollDataSource.updatePollUpdateEvent(PollUpdateEvent.create(obj))?.let { messages.updatePoll(it) }
                "VOTE" -> PollDataSource.updatePollVoteEvent(PollVoteEvent(obj))?.let { messages.updatePoll(it) }
                "SYEV" -> onSystemEvent(obj)
                else -> Logger.d("unhandled event: ${command.type}")
            }
        } catch (e: Exception) {
            Logger.e(e)
        }
    }

    private fun onMessage(obj: JsonObject, updated: Boolean) {
        // Events without a channel object, or whose message createMessage cannot build, are
        // dropped silently.
        val channel = channelOf(obj) ?: return
        val message = BaseMessage.createMessage(obj, channel.url, typeOf(obj)) ?: return
        MessageDataSource.getInstance().upsert(message)
        PollDataSource.upsertPollFrom(message) // so that poll events reach the messages carrying the poll
        // An edited message skips sendMACK and the mention check, and triggers only
        // onMessageUpdated.
        if (updated) {
            broadcast { it.onMessageUpdated(channel, message) }
            return
        }

        Command.sendMACK(channel.url, message.messageId)
        // A mention counts only when a mentioned user's id equals the current user's; a missing
        // list means no mention.
        val mentioned = message.mentionedUsers.orEmpty().any { isCurrentUser(it) }
        // For each handler the three callbacks run together in one UI-thread pass, in the order
        // received, changed, then mention.
        broadcast {
            it.onMessageReceived(channel, message)
            it.onChannelChanged(channel)
            if (mentioned) it.onMentionReceived(channel, message)
        }
    }

    private fun onSystemEvent(obj: JsonObject) {
        val cat = obj["cat"].asString
        val url = obj["channel_url"].asString
        val type = typeOf(obj)
        // Deletion needs no channel object: the cache entry is removed by url, and handlers get
        // the url and type.
        if (cat == "channel_deleted") {
            ChannelDataSource.getInstance().delete(url)
            broadcast { it.onChannelDeleted(url, type) }
            return
        }

        // A missing or non-object data field becomes an empty object, so the users read from it
        // are simply null.
        val data = obj["data"]?.takeIf { it.isJsonObject }?.asJsonObject ?: JsonObject()
        val user = userOf(data["user"])
        val inviter = userOf(data["inviter"])
        val invitee = userOf(data["invitee"])
        // When data has no user, the invitee is checked instead. For example, when the current
        // user leaves, the channel is built from the event without a cache upsert. Its cache entry
        // is deleted even if the event carries no channel, and handlers still get onUserLeft.
        val channel = if (cat in leavingCategories && isCurrentUser(user ?: invitee)) {
            obj["channel"]?.takeIf { it.isJsonObject }?.let { ChannelDataSource.getInstance().apply(type, it, false) }
                .also { ChannelDataSource.getInstance().delete(url) }
        } else {
            channelOf(obj)
        } ?: return

        when (cat) {
            "channel_changed" -> broadcast { it.onChannelChanged(channel) }
            "channel_hidden" -> broadcastGroup(channel) { h, g -> h.onChannelHidden(g) }
            "channel_frozen" -> broadcast { it.onChannelFrozen(channel) }
            "channel_unfrozen" -> broadcast { it.onChannelUnfrozen(channel) }
            "operators_updated" -> broadcast { it.onOperatorUpdated(channel) }
            "user_joined" -> broadcastGroup(channel) { h, g -> h.onUserJoined(g, user) }
            "user_left" -> broadcastGroup(channel) { h, g -> h.onUserLeft(g, user) }
            "user_invited" -> {
                // Entries that are not user objects are skipped, and a missing invitees array
                // gives an empty list.
                val invitees = data["invitees"]?.asJsonArray?.mapNotNull { userOf(it) }.orEmpty()
                broadcastGroup(channel) { h, g -> h.onUserReceivedInvitation(g, inviter, invitees) }
            }
            "user_declined_invite" -> broadcastGroup(channel) { h, g -> h.onUserDeclinedInvitation(g, inviter, invitee) }
            "user_muted" -> broadcast { it.onUserMuted(channel, user) }
            "user_unmuted" -> broadcast { it.onUserUnmuted(channel, user) }
            "user_banned" -> broadcast { it.onUserBanned(channel, user) }
            "user_unbanned" -> broadcast { it.onUserUnbanned(channel, user) }
            "member_count_changed" -> broadcastGroup(channel) { h, g -> h.onChannelMemberCountChanged(arrayListOf(g)) }
            "typing_status_changed" -> broadcastGroup(channel) { h, g -> h.onTypingStatusUpdated(g) }
            "metadata_created" -> broadcast { it.onMetaDataCreated(channel, entries(data, "metadata") { v -> v.asString }) }
            "metadata_updated" -> broadcast { it.onMetaDataUpdated(channel, entries(data, "metadata") { v -> v.asString }) }
            "metadata_deleted" -> broadcast { it.onMetaDataDeleted(channel, keys(data)) }
            "metacounters_created" -> broadcast { it.onMetaCountersCreated(channel, entries(data, "metacounter") { v -> v.asInt }) }
            "metacounters_updated" -> broadcast { it.onMetaCountersUpdated(channel, entries(data, "metacounter") { v -> v.asInt }) }
            "metacounters_deleted" -> broadcast { it.onMetaCountersDeleted(channel, keys(data)) }
            else -> Logger.d("unhandled system event: $cat")
        }
    }

    /**
     * Any channel_type other than the open type's value, including a missing one, is treated as
     * GROUP.
     */
    private fun typeOf(obj: JsonObject): BaseChannel.ChannelType =
        if (obj["channel_type"]?.asString == BaseChannel.ChannelType.OPEN.value) BaseChannel.ChannelType.OPEN
        else BaseChannel.ChannelType.GROUP

    /**
     * Returns what the cache upsert gives back for the event's channel object, or null when the
     * event has none.
     */
    private fun channelOf(obj: JsonObject): BaseChannel? = obj["channel"]?.takeIf { it.isJsonObject }
        ?.let { ChannelDataSource.getInstance().upsert(typeOf(obj), it, false) }

    private fun userOf(el: JsonElement?): User? = el?.takeIf { it.isJsonObject }?.let { User(it) }

    private fun isCurrentUser(user: User?): Boolean =
        user != null && SendBird.getCurrentUser()?.userId == user.userId

    /**
     * A missing or non-object map gives an empty map; each value is converted by the value
     * function, to strings for metadata and ints for metacounters.
     */
    private fun <T> entries(data: JsonObject, key: String, value: (JsonElement) -> T): Map<String, T> =
        data[key]?.takeIf { it.isJsonObject }?.asJsonObject?.entrySet().orEmpty().associate { it.key to value(it.value) }

    private fun keys(data: JsonObject): List<String> = data["keys"]?.asJsonArray?.map { it.asString }.orEmpty()

    private fun broadcastGroup(channel: BaseChannel?, call: (SendBird.ChannelHandler, GroupChannel) -> Unit) {
        // Open channels and null are skipped without any call.
        if (channel is GroupChannel) broadcast { call(it, channel) }
    }

    private fun broadcast(call: NonNullRunnable<SendBird.ChannelHandler>) {
        // The handler list is copied on the calling thread, so handlers added or removed before
        // the UI thread runs do not change this delivery.
        val handlers = channelHandlers.values.toList()
        SendBird.runOnUIThread { handlers.forEach { call.run(it) } }
    }
}
