/*
 * Models a plan's lifecycle as Initialization, Loading with a percentage, Ready, or Error with a
 * LanneLioError. Callers read the state through the boolean helpers and percentageProgress, since
 * the subtypes are internal. Equality and hashing both come from the rendered text, so two
 * Loading(40) values match because both render "Loading 40%".
 */
package com.lannelio.fplan.api.app.model

public sealed class LanneLioPlanStatus {
    public val isReady: Boolean get() = this === Ready

    public val isInitializing: Boolean get() = this === Initialization

    public fun isError(): Boolean = when (this) {
        is Error -> true
        else -> false
    }

    /**
     * With no argument, any Loading matches. With an argument, only that exact percentage matches,
     * so isLoading(50) is false for Loading(40).
     */
    public fun isLoading(progress: Int? = null): Boolean = when (this) {
        is Loading -> if (progress == null) true else progress == this.percentage
        else -> false
    }

    public val percentageProgress: Int? get() = (this as? Loading)?.percentage

    // Type checks rather than equality: equals() is based on toString().
    final override fun toString(): String = when (this) {
        is Initialization -> "Initialization"
        is Loading -> "Loading $percentage%"
        is Ready -> "Ready"
        is Error -> "Error $error"
    }

    final override fun equals(other: Any?): Boolean {
        if (other !is LanneLioPlanStatus) return false

        return this.toString() == other.toString()
    }

    final override fun hashCode(): Int {
        return toString().hashCode()
    }

    internal object Initialization : LanneLioPlanStatus()
    internal object Ready : LanneLioPlanStatus()
    internal data class Loading internal constructor(val percentage: Int) : LanneLioPlanStatus()
    internal data class Error internal constructor(val error: LanneLioError) : LanneLioPlanStatus()
}
