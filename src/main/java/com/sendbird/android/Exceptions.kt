/*
 * Builds SendBirdException values that pair a message with a SendBirdError code for malformed
 * data, invalid or null parameters, and queries already in progress.
 */
package com.sendbird.android

@Suppress("MemberVisibilityCanBePrivate")
object Exceptions {

    fun malformedData(message: String): SendBirdException {
        return SendBirdException(message, SendBirdError.ERR_MALFORMED_DATA)
    }

    fun invalidParams(msg: String): SendBirdException {
        return SendBirdException(msg, SendBirdError.ERR_INVALID_PARAMETER)
    }

    /**
     * Reports under the invalid-parameter error code.
     */
    fun paramIsNull(paramName: String): SendBirdException = invalidParams("parameter $paramName should not be null")

    fun queryInProgress(): SendBirdException = SendBirdException("Query in progress.", SendBirdError.ERR_QUERY_IN_PROGRESS)
}
