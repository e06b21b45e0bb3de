/*
 * Encodes and decodes JSON with the shared JsonUtils instance; decodeOrThrow rejects null or blank
 * input, and decodeOrNull turns it into null.
 */
package com.lannelio.fplan.utils

import kotlinx.serialization.encodeToString

internal inline fun <reified T> T.jsonString(): String = JsonUtils.instance.encodeToString(this)

internal inline fun <reified T> String?.decodeOrThrow(): T =
    if (this.isNullOrBlank()) {
        throw IllegalArgumentException("Input JSON string is null or blank")
    } else {
        JsonUtils.instance.decodeFromString<T>(this)
    }

internal inline fun <reified T> String?.decodeOrNull(): T? =
    runCatching {
        // A blank string still reaches the decoder, and its failure is caught and becomes null.
        if (this != null) {
            JsonUtils.instance.decodeFromString(this)
        } else {
            null
        }
    }.getOrNull()
