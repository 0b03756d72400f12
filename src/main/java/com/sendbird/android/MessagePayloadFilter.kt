package com.sendbird.android

/**
 * Extra message payload a message list request may ask for. None is asked for yet: the message
 * list API returns each message whole.
 */
class MessagePayloadFilter
