package com.lannelio.fplan.jsInteraction.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Data class for details of a floor plan item
 */
@Serializable
data class LanneLioDetails(
    @SerialName("id")
    val id: Int = 0,
    @SerialName("type")
    val type: LanneLioDetailsType,
    @SerialName("name")
    val name: String = "",
    @SerialName("externalId")
    val externalId: String = "",
    @SerialName("boothsNames")
    val boothsNames: List<String> = emptyList()
)
