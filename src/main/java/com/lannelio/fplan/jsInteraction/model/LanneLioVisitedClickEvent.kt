/*
 * Holds a click event's name, external id and visited flag under matching JSON keys.
 */
package com.lannelio.fplan.jsInteraction.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LanneLioVisitedClickEvent(
    @SerialName("name")
    val name: String,
    @SerialName("externalId")
    val externalId: String = "",
    @SerialName("visited")
    val visited: Boolean
) {
    /**
     * Mirrors externalId, so it is empty when that key is absent; having no backing field, it is
     * not serialized.
     */
    val id: String
        get() = externalId
}
