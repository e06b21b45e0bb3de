package com.lannelio.fplan.jsInteraction.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Selectors for booths and exhibitors.
 * Structure: { "booths": [...], "exhibitors": [...] }
 */
@Serializable
data class LanneLioPOISelectors(
    @SerialName("booths")
    val booths: List<LanneLioPOISelector>? = null,
    @SerialName("exhibitors")
    val exhibitors: List<LanneLioPOISelector>? = null
)
