/*
 * Turns each LanneLioError variant into a log priority, a one-line message and an optional
 * throwable, then writes that triple to Android's Log. toLogParts builds the Triple, and
 * logSdkError consumes it. Every variant in toLogParts maps to Log.ERROR. buildLogContext
 * assembles the message from the presenter ID, the plan link, a variant label and an optional
 * detail such as the cause's message or the offending link or path.
 */
package com.lannelio.fplan.utils

import android.util.Log
import com.lannelio.fplan.api.app.model.LanneLioError
import com.lannelio.fplan.api.app.model.LanneLioLinkType
import java.util.UUID

/**
 * Produces the Android log priority, formatted message, and optional throwable for an [LanneLioError].
 */
internal fun LanneLioError.toLogParts(presenterId: UUID, planLink: LanneLioLinkType): Triple<Int, String, Throwable?> = when (this) {
    // ERROR
    is LanneLioError.InternalError -> Triple(
        Log.ERROR,
        buildLogContext(presenterId, planLink, "InternalError", message),
        cause,
    )

    is LanneLioError.DecodingError -> Triple(
        Log.ERROR,
        buildLogContext(presenterId, planLink, "DecodingError", message),
        cause,
    )

    is LanneLioError.DownloadingPlanError -> Triple(
        Log.ERROR,
        buildLogContext(presenterId, planLink, "DownloadingPlanError", cause.message),
        cause,
    )

    is LanneLioError.LocationProviderError -> Triple(
        Log.ERROR,
        buildLogContext(presenterId, planLink, "LocationProviderError", message),
        cause,
    )

    is LanneLioError.InvalidExpoKey -> Triple(
        Log.ERROR,
        buildLogContext(presenterId, planLink, "InvalidExpoKey"),
        null,
    )

    is LanneLioError.InvalidPlanLink -> Triple(
        Log.ERROR,
        buildLogContext(presenterId, planLink, "InvalidPlanLink", "invalid=$link"),
        null,
    )

    is LanneLioError.InvalidZipFilePath -> Triple(
        Log.ERROR,
        buildLogContext(presenterId, planLink, "InvalidZipFilePath", "path=$path"),
        null,
    )

    is LanneLioError.PlanInfoRequestTimeout -> Triple(
        Log.ERROR,
        buildLogContext(presenterId, planLink, "PlanInfoRequestTimeout"),
        null,
    )

    is LanneLioError.JavaScriptEvaluationError -> Triple(
        Log.ERROR,
        buildLogContext(presenterId, planLink, "JavaScriptEvaluationError", cause.message),
        cause,
    )

    is LanneLioError.PlanLoadingError -> Triple(
        Log.ERROR,
        buildLogContext(presenterId, planLink, "PlanLoadingError", message),
        null,
    )

    is LanneLioError.PlanNavigationError -> Triple(
        Log.ERROR,
        buildLogContext(presenterId, planLink, "PlanNavigationError", cause.message),
        cause,
    )

    is LanneLioError.PlanDidTerminate -> Triple(
        Log.ERROR,
        buildLogContext(presenterId, planLink, "PlanDidTerminate"),
        null,
    )

    is LanneLioError.PlanMessageError -> Triple(
        Log.ERROR,
        buildLogContext(presenterId, planLink, "PlanMessageError", cause?.message),
        cause,
    )
}

/**
 * Logs the given [Triple] using [Log] at the appropriate level.
 *
 * Stack traces are only emitted when [debug] is true, and only for [Log.WARN] and [Log.ERROR].
 * Unknown priorities are logged as verbose.
 *
 * @param tag Log tag.
 * @param parts Triple obtained from [toLogParts].
 * @param debug Whether to include the throwable in the log output.
 */
internal fun logSdkError(tag: String, parts: Triple<Int, String, Throwable?>, debug: Boolean) {
    // The destructuring order matches the Triple built by toLogParts: priority, message,
    // throwable.
    val (priority, msg, throwable) = parts

    // The throwable is attached only in debug mode; otherwise the else branch logs the same
    // message with no stack trace, so non-debug logs carry only the one-line context.
    if (debug && throwable != null) {
        when (priority) {
            // DEBUG and INFO drop the throwable even in debug mode, because only the WARN and
            // ERROR calls receive it.
            Log.DEBUG -> Log.d(tag, msg)
            Log.INFO -> Log.i(tag, msg)
            Log.WARN -> Log.w(tag, msg, throwable)
            Log.ERROR -> Log.e(tag, msg, throwable)
            else -> Log.v(tag, msg)
        }
    } else {
        // Any priority other than these four falls through to verbose, in both branches.
        when (priority) {
            Log.DEBUG -> Log.d(tag, msg)
            Log.INFO -> Log.i(tag, msg)
            Log.WARN -> Log.w(tag, msg)
            Log.ERROR -> Log.e(tag, msg)
            else -> Log.v(tag, msg)
        }
    }
}

// ---------- Helpers ----------

private fun buildLogContext(
    presenterId: UUID,
    planLink: LanneLioLinkType,
    prefix: String,
    extra: String? = null,
): String = buildString {
    // For InvalidPlanLink with link x, this yields "InvalidPlanLink | presenterId=<id>,
    // link=<planLink>, invalid=x", so each line names the presenter and plan it came from.
    append("$prefix | presenterId=$presenterId, link=$planLink")
    // A null or blank detail, such as a cause with no message, is skipped so the line does not end
    // with a dangling comma.
    if (!extra.isNullOrBlank()) {
        append(", $extra")
    }
}
