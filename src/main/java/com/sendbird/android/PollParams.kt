/*
 * Describes a poll's settings as nullable values, so a field left unset (null) stays distinct from
 * one set to false or empty. The nested Builder collects these values through chainable methods,
 * and build() turns them into a read-only PollParams. The JvmName getters give Java callers names
 * such as isAnonymous() and allowsMultipleVotes().
 */
package com.sendbird.android

/**
 * Params describing a [Poll].
 */
data class PollParams constructor(
    val title: String?,
    val options: List<String>?,
    val data: String?,
    @get:JvmName("isAnonymous")
    val anonymous: Boolean?,
    @get:JvmName("allowsUserSuggestion")
    val allowUserSuggestion: Boolean?,
    @get:JvmName("allowsMultipleVotes")
    val allowMultipleVotes: Boolean?,
    val closeAt: Long?,
) {
    /**
     * Every property starts as null, so a field that is never set is passed to build() as null.
     */
    class Builder(
        var title: String? = null,
        var options: List<String>? = null,
        var data: String? = null,
        @get:JvmName("isAnonymous")
        var anonymous: Boolean? = null,
        @get:JvmName("allowsUserSuggestion")
        @set:JvmName("allowUserSuggestion")
        var allowUserSuggestion: Boolean? = null,
        @get:JvmName("allowsMultipleVotes")
        @set:JvmName("allowMultipleVotes")
        var allowMultipleVotes: Boolean? = null,
        var closeAt: Long? = null,
    ) {
        /**
         * Each method assigns its field and returns this builder through apply, so calls chain,
         * e.g. Builder().title("Q").closeAt(t).build().
         */
        fun title(title: String?) = apply {
            this.title = title
        }

        fun options(options: List<String>?) = apply {
            this.options = options
        }

        fun data(data: String?) = apply {
            this.data = data
        }

        fun anonymous(anonymous: Boolean?) = apply {
            this.anonymous = anonymous
        }

        fun allowUserSuggestion(allowUserSuggestion: Boolean?) = apply {
            this.allowUserSuggestion = allowUserSuggestion
        }

        fun allowMultipleVotes(allowMultipleVotes: Boolean?) = apply {
            this.allowMultipleVotes = allowMultipleVotes
        }

        fun closeAt(closeAt: Long?) = apply {
            this.closeAt = closeAt
        }

        /**
         * Later changes to the builder's fields don't alter the returned params, but the options
         * list is handed over by reference, not copied.
         */
        fun build() = PollParams(
            title = this.title,
            options = this.options,
            data = this.data,
            anonymous = this.anonymous,
            allowUserSuggestion = this.allowUserSuggestion,
            allowMultipleVotes = this.allowMultipleVotes,
            closeAt = this.closeAt
        )
    }
}
