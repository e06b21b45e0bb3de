package com.lannelio.fplan.utils

import kotlinx.serialization.json.Json

/**
 * Shared [Json] instance for serialization/deserialization.
 *
 * Configured with:
 * - [Json.encodeDefaults] = true — default values are included in the output.
 * - [Json.explicitNulls] = false — null properties are omitted from the output.
 * - [Json.ignoreUnknownKeys] = true — unknown JSON keys are ignored during deserialization.
 */
object JsonUtils {
    /**
     * Shared by the JSON extension helpers; changing a flag changes encoding and decoding for all
     * of them.
     */
    val instance: Json = Json {
        encodeDefaults = true
        explicitNulls = false
        ignoreUnknownKeys = true
    }
}
