/*
 * Serializable line segment whose endpoints use the keys p0 and p1; weight is optional and
 * defaults to null.
 */
package com.lannelio.fplan.jsInteraction.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LanneLioLine(
    @SerialName("p0")
    val startPoint: LanneLioPoint,
    @SerialName("p1")
    val endPoint: LanneLioPoint,
    val weight: Double? = null
)
