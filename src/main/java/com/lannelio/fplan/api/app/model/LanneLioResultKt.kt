/*
 * Adds chaining helpers for LanneLioResult: onSuccess and onFailure run a side effect for their
 * case and return the same result, while map builds a new one.
 */
@file:JvmName("LanneLioResultKt")

package com.lannelio.fplan.api.app.model

public inline fun <T> LanneLioResult<T>.onSuccess(action: (value: T) -> Unit): LanneLioResult<T> {
    if (this is LanneLioResult.Success<T>) {
        action(value)
    }

    return this
}

public inline fun <T> LanneLioResult<T>.onFailure(action: (error: LanneLioError) -> Unit): LanneLioResult<T> {
    if (this is LanneLioResult.Failure) {
        action(error)
    }

    return this
}

/**
 * A Failure is rebuilt with its error, so transform runs only on Success values.
 */
public inline fun <T, R> LanneLioResult<T>.map(transform: (value: T) -> R): LanneLioResult<R> {
    return when (this) {
        is LanneLioResult.Failure -> LanneLioResult.failure(this.error)
        is LanneLioResult.Success<T> -> LanneLioResult.success(transform(this.value))
    }
}
