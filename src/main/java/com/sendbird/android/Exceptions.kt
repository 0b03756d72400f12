package com.sendbird.android

@Suppress("MemberVisibilityCanBePrivate")
object Exceptions {

    fun malformedData(message: String): SendBirdException {
        return SendBirdException(message, 800130)
    }

    // 800110
    fun invalidParams(msg: String): SendBirdException {
        return SendBirdException(msg, 800110)
    }

    fun paramIsNull(paramName: String): SendBirdException = invalidParams("parameter $paramName should not be null")

    fun queryInProgress(): SendBirdException = SendBirdException("Query in progress.", 800170)
}
