/*
 * Serializable exhibitor record keyed by an Int id, carrying a name, an externalId and a list of
 * Int booth numbers.
 */
package com.lannelio.fplan.jsInteraction.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding requires only id and name; a missing externalId or booths falls back to its default.
 */
@Serializable
data class LanneLioExhibitor(
    @SerialName("id")
    val id: Int,
    @SerialName("name")
    val name: String,
    @SerialName("externalId")
    val externalId: String = "",
    @SerialName("booths")
    val booths: List<Int> = emptyList()
)
