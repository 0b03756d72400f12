/*
 * Keeps pending messages in an in-memory queue and resends them one at a time, in order, on a
 * single background thread while the connection is marked online. register and
 * loadAutoResendRegisteredMessages fill the queue, skipping duplicates by requestId. onConnected
 * sets the online flag and starts the chain; onDisconnected clears the flag and cancels running
 * tasks. Each run peeks at the head, fetches its channel and waits for the resend, then drops the
 * head, drops every message of a deleted channel, or leaves the head in place for the next
 * trigger. The optional hook sees each handled result.
 */
package com.sendbird.android

import com.sendbird.android.BaseChannel.ResendFileMessageHandler
import com.sendbird.android.BaseChannel.ResendUserMessageHandler
import com.sendbird.android.BaseMessage.SendingStatus
import com.sendbird.android.MessageAutoResender.AutoResendResult.AutoResendableFailed
import com.sendbird.android.MessageAutoResender.AutoResendResult.ChannelDeleted
import com.sendbird.android.MessageAutoResender.AutoResendResult.NonAutoResendableFailed
import com.sendbird.android.MessageAutoResender.AutoResendResult.Succeeded
import com.sendbird.android.log.Logger
import com.sendbird.android.log.Tag
import java.util.concurrent.BlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicReference

internal object MessageAutoResender {
    private val messageDataSource: MessageDataSource = MessageDataSource.getInstance()
    /**
     * The head is the message being resent; it leaves the queue only when a result calls for it,
     * so a retryable failure keeps it at the front.
     */
    internal val registeredQueue: BlockingQueue<BaseMessage> = LinkedBlockingQueue()
    /**
     * Futures of submitted runs; finished ones are pruned on each submit, and all are cancelled on
     * disconnect or cancelAll.
     */
    private val tasks: MutableList<Future<*>> = mutableListOf()
    /**
     * A single thread means at most one resend runs at a time, which keeps the queue order.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    /**
     * Read on the executor thread before each resend, so clearing it stops the chain at the next
     * run.
     */
    private val online: AtomicReference<Boolean> = AtomicReference(false)

    internal var hook: AutoResendHook? = null

    /**
     * Only fills the queue; resending starts when onConnected or register triggers it.
     */
    fun loadAutoResendRegisteredMessages() {
        val pendingMessages = messageDataSource.loadAllPendingMessages()
            .filterNot { isQueued(it) }
        registeredQueue.addAll(pendingMessages)
    }

    /**
     * Returns false for any message not in PENDING status, and true without persisting again if
     * one with the same requestId is already queued.
     */
    fun register(message: BaseMessage): Boolean {
        if (message.sendingStatus != SendingStatus.PENDING) {
            return false
        }

        if (isQueued(message)) return true

        message.isAutoResendRegistered = true
        message.sendingStatus = SendingStatus.PENDING
        messageDataSource.upsert(message)

        Logger.dt(Tag.AUTO_RESENDER, "register new message")
        registeredQueue.add(message)
        // When offline the message just waits in the queue until onConnected.
        if (online.get()) resendHeadAndRepeat()
        return true
    }

    /**
     * Duplicates are judged only by requestId, with a linear scan of the queue.
     */
    private fun isQueued(message: BaseMessage) = registeredQueue.any { it.requestId == message.requestId }

    /**
     * Synchronized guards the tasks list. Calling this again from inside the task queues the next
     * run behind the current one on the single thread instead of nesting it on the stack.
     */
    @Synchronized
    internal fun resendHeadAndRepeat() {
        Logger.dt(Tag.AUTO_RESENDER, "resendHeadAndRepeat called [queue : ${registeredQueue.size}]")
        val future = executor.submit(Runnable {
            val message = registeredQueue.peek()
            // An empty queue or an offline state ends the chain without a result or hook call.
            if (message != null && online.get()) {
                val result = getChannelAndResend(message)
                Logger.dt(Tag.AUTO_RESENDER, "auto resend result : $result")

                if (result is ChannelDeleted) {
                    ChannelDataSource.getInstance().delete(message.channelUrl)
                    // Removes every queued message for that channel, not just the head; for
                    // example, three queued messages for the same url are all dropped at once.
                    registeredQueue.removeAll { it.channelUrl == message.channelUrl }
                    resendHeadAndRepeat()
                } else if (result is Succeeded ||
                           result is NonAutoResendableFailed
                ) {
                    registeredQueue.poll()
                    resendHeadAndRepeat()
                } else if (result is AutoResendableFailed) {
                    // the message stays at the head of the queue until the next trigger
                }

                // Called for each handled result, including a retryable failure that leaves the
                // queue unchanged.
                hook?.afterHandleAutoResendResult(result)
            }
        })
        tasks.removeAll { it.isDone }
        tasks.add(future)
    }

    /**
     * A SendBirdException from the channel lookup counts as retryable, and a missing channel
     * counts as deleted. After the resend, a returned message with an error is checked first
     * against the deleted-channel codes, then for auto-resendability.
     */
    fun getChannelAndResend(message: BaseMessage): AutoResendResult {
        val channel = try {
            getChannelBlocking(message)
        } catch (e: SendBirdException) {
            return AutoResendableFailed(message, e)
        } ?: return ChannelDeleted(failOnGetChannel = true)

        val (resendResult, e) = resendBaseMessageBlocking(channel, message)
        Logger.dt(Tag.AUTO_RESENDER, "resend result status:${resendResult?.sendingStatus}, e:$e")

        return when {
            // With no message returned the error is taken as present, and the failure is not
            // retried.
            resendResult == null -> NonAutoResendableFailed(null, e!!)
            e == null -> Succeeded(resendResult)
            // For example, error code 900020 gives ChannelDeleted with failOnGetChannel false,
            // even if the message itself could be auto-resent.
            resendResult.mErrorCode in channelDeletedErrorCodes -> ChannelDeleted(failOnGetChannel = false)
            resendResult.isAutoResendable() -> AutoResendableFailed(resendResult, e)
            else -> NonAutoResendableFailed(resendResult, e)
        }
    }

    /**
     * Any other exception, including a SendBirdException with another code, yields null, which
     * getChannelAndResend reads as a deleted channel.
     */
    private fun getChannelBlocking(message: BaseMessage) = try {
        BaseChannel.getChannelBlocking(message.channelType, message.channelUrl)
    } catch (e: Exception) {
        // a network or server failure is passed on: the channel may still be there
        if (e is SendBirdException && (e.code == SendBirdError.ERR_NETWORK || e.code == SendBirdError.ERR_REQUEST_FAILED)) throw e
        null
    }

    /**
     * Turns the callback-based resend into a blocking call on the executor thread and returns the
     * message and error passed to onSent.
     */
    private fun resendBaseMessageBlocking(
        channel: BaseChannel,
        baseMessage: BaseMessage
    ): Pair<BaseMessage?, SendBirdException?> {
        val latch = CountDownLatch(1)
        var result: Pair<BaseMessage?, SendBirdException?>? = null

        when (baseMessage) {
            is UserMessage ->
                channel.autoResendMessage(
                    baseMessage,
                    object : ResendUserMessageHandler {
                        override fun onSent(message: UserMessage?, e: SendBirdException?) {
                            result = message to e
                            latch.countDown()
                        }
                    }
                )
            is FileMessage ->
                channel.autoResendMessage(
                    baseMessage,
                    object : ResendFileMessageHandler {
                        override fun onSent(message: FileMessage?, e: SendBirdException?) {
                            result = message to e
                            latch.countDown()
                        }
                    }
                )
        }
        // Waits with no timeout; a cancel(true) from onDisconnected interrupts this wait, which
        // ends the task.
        latch.await()
        return result!!
    }

    @Synchronized
    fun onConnected() {
        Logger.dt(Tag.AUTO_RESENDER, "onConnected")
        online.set(true)
        resendHeadAndRepeat()
    }

    @Synchronized
    fun onDisconnected() {
        Logger.dt(Tag.AUTO_RESENDER, "onDisconnected")
        online.set(false)
        tasks.forEach { it.cancel(true) }
        tasks.clear()
    }

    @Synchronized
    fun cancelAll() {
        Logger.dt(Tag.AUTO_RESENDER, "clearAll")
        tasks.forEach { it.cancel(true) }
        tasks.clear()

        messageDataSource.cancelAutoResendMessages(registeredQueue.toList())
        registeredQueue.clear()
    }

    /**
     * The result of one resend attempt, which decides how the queue changes.
     */
    sealed class AutoResendResult {
        class Succeeded(val message: BaseMessage) : AutoResendResult() {
            override fun toString(): String {
                return "Succeeded(message=${message.summarizedToString()})"
            }
        }

        /**
         * The message stays at the head of the queue.
         */
        class AutoResendableFailed(val message: BaseMessage, val e: SendBirdException) :
            AutoResendResult() {
            override fun toString(): String {
                return "AutoResendableFailed(message=${message.summarizedToString()}, e=$e)"
            }
        }

        /**
         * message is null when the resend handler returned no message.
         */
        class NonAutoResendableFailed(val message: BaseMessage?, val e: SendBirdException) :
            AutoResendResult() {
            override fun toString(): String {
                return "NonAutoResendableFailed(message=${message?.summarizedToString()}, e=$e)"
            }
        }

        /**
         * true when the channel lookup found no channel, false when the resend error code marked
         * the channel as deleted.
         */
        data class ChannelDeleted(val failOnGetChannel: Boolean) : AutoResendResult()
    }

    /**
     * Runs on the executor thread after the queue has been updated for that result.
     */
    interface AutoResendHook {
        fun afterHandleAutoResendResult(autoResendResult: AutoResendResult)
    }
}
