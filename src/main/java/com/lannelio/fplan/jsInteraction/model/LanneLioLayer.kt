/*
 * Serializable layer name and description; either field missing from decoded input becomes an
 * empty string.
 */
package com.lannelio.fplan.jsInteraction.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LanneLioLayer(
    @SerialName("name")
    val name: String = "",
    @SerialName("description")
    val description: String = ""
)
