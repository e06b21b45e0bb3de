/*
 * Serializable map placement settings: a bearing plus three anchor points, of which only p1 may be
 * omitted and then decodes as null.
 */
package com.lannelio.fplan.jsInteraction.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LanneLioGeoConfig(
    @SerialName("bearing")
    val bearing: Double,
    @SerialName("p0")
    val p0: LanneLioGeoAnchor,
    @SerialName("p1")
    val p1: LanneLioGeoAnchor? = null,
    @SerialName("p2")
    val p2: LanneLioGeoAnchor,
)
