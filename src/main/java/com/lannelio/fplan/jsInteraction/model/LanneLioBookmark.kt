/*
 * A serializable bookmark whose defaulted fields let JSON without them still decode.
 */
package com.lannelio.fplan.jsInteraction.model

import kotlinx.serialization.Serializable

@Serializable
data class LanneLioBookmark(
    val name: String? = null,
    val externalId: String? = null,
    val bookmarked: Boolean = false
) {
    /**
     * This has no backing field, so it is not serialized, and it yields an empty string when
     * externalId is null.
     */
    val id: String
        get() = externalId ?: ""
}
