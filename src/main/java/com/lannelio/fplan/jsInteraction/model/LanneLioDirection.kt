/*
 * Decodes one route between two booths: distance text, travel time, endpoints and the lines along
 * the path.
 */
package com.lannelio.fplan.jsInteraction.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so any missing JSON key decodes; the JSON key "time" fills
 * duration.
 */
@Serializable
data class LanneLioDirection(
    val distance: String = "",
    @SerialName("time")
    val duration: Double = 0.0,
    val from: LanneLioBooth? = null,
    val to: LanneLioBooth? = null,
    val lines: List<LanneLioLine> = listOf()
)
