/*
 * Holds an operation's outcome as either a Success with a value or a Failure with a LanneLioError.
 * Both constructors are internal, so callers build results through the companion factories and
 * read them back with getOrNull or errorOrNull.
 */
package com.lannelio.fplan.api.app.model

public sealed class LanneLioResult<out T> {
    public val isSuccess: Boolean get() = this is Success

    public val isFailure: Boolean get() = this is Failure

    public data class Success<out T> internal constructor(val value: T) : LanneLioResult<T>()
    /**
     * Failure is typed LanneLioResult<Nothing>, so with the out variance it fits any
     * LanneLioResult<T>.
     */
    public data class Failure internal constructor(val error: LanneLioError) : LanneLioResult<Nothing>()

    /**
     * A Failure and a Success holding null both give null here, so check isSuccess to tell them
     * apart.
     */
    public fun getOrNull(): T? = when (this) {
        is Success -> value
        is Failure -> null
    }

    public fun errorOrNull(): LanneLioError? = when (this) {
        is Success -> null
        is Failure -> error
    }

    public companion object {
        public fun <T> success(value: T): LanneLioResult<T> = Success(value)

        public fun failure(error: LanneLioError): LanneLioResult<Nothing> = Failure(error)
    }
}
