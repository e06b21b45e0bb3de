package com.lannelio.fplan.ui

import com.lannelio.fplan.api.app.model.LanneLioError
import com.lannelio.fplan.api.app.model.LanneLioResult
import com.lannelio.fplan.utils.JsonUtils

import kotlinx.serialization.decodeFromString

/**
 * Converts a JavaScript function call result from a JSON string into a strongly-typed object.
 *
 * This function is designed to safely parse a JSON string returned from a JavaScript execution
 * into a specified Kotlin type [T]. It handles errors gracefully and returns an `LanneLioResult`
 * that encapsulates either the successfully decoded object or a detailed error.
 *
 * @param raw The JSON string received from the JavaScript environment. It is expected to not
 *            be null or blank.
 * @return An `LanneLioResult<T>`:
 *         - `success(value)` if the JSON string was successfully parsed into an instance of `T`.
 *         - `failure(LanneLioError.DecodingError)` if any exception occurs during parsing,
 *           such as invalid JSON format, a mismatch with the target class structure, or an
 *           unexpected null/missing value.
 *
 * @throws IllegalArgumentException if the provided `raw` string is blank, though this is
 *         caught internally and returned as a failure result.
 */
internal inline fun <reified T> parseJsResult(raw: String): LanneLioResult<T> {
    // Catching Throwable turns every parse or validation failure into a DecodingError result, so
    // no exception reaches the caller.
    return try {
        // Ensure the raw string is valid before attempting to parse it.
        require(raw.isNotBlank()) { "Input JSON string is null or blank" }

        // Use kotlinx.serialization to decode the JSON string into an object of type T.
        // The configured Json instance (JsonUtils.instance) is used.
        val decodedObject = JsonUtils.instance.decodeFromString<T>(raw)

        // A blank input such as "  " fails with the require message, and a JSON null decodes only
        // when T is nullable; otherwise the serializer fails and the catch below runs.
        LanneLioResult.success(decodedObject)
    } catch (e: Throwable) {
        // Catch any parsing or validation errors and wrap them in a failure result.
        LanneLioResult.failure(LanneLioError.DecodingError(e, e.message))
    }
}
