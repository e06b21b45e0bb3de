package com.lannelio.fplan.jsInteraction.model

import com.lannelio.fplan.api.locationProvider.model.LanneLioPosition
import com.lannelio.fplan.jsInteraction.serialization.LanneLioRouteWaypointSerializer
import kotlinx.serialization.Serializable

/**
 * The input point of the route path.
 */
@Serializable(with = LanneLioRouteWaypointSerializer::class)
sealed class LanneLioRouteWaypoint {
    /**
     * This type shows that the point is a booth.
     */
    @Serializable
    data class Booth(val value: String) : LanneLioRouteWaypoint()

    /**
     * This type shows that the point is a position coordinate.
     */
    @Serializable
    data class Position(val value: LanneLioPosition) : LanneLioRouteWaypoint()
}
