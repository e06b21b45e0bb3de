/*
 * Carries a route's waypoints as a list serialized under the "waypoints" key.
 */
package com.lannelio.fplan.jsInteraction.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When "waypoints" is absent from the input, decoding yields an empty list.
 */
@Serializable
data class LanneLioRouteInfo(
    @SerialName("waypoints")
    val waypoints: List<LanneLioRouteWaypoint> = listOf()
)
