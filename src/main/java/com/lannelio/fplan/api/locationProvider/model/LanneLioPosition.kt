package com.lannelio.fplan.api.locationProvider.model

import kotlinx.serialization.Serializable

/**
 * Represents user position coordinates in the venue.
 *
 * Has two coordinate systems:
 * - **In-door (IPS):** includes [x], [y], [z] and optionally [angle].
 * - **Out-door (GPS):** includes [lat] and [lng].
 */
@Serializable
data class LanneLioPosition(val x: Double? = null, val y: Double? = null, @Serializable(with = LanneLioFloorTypeSerializer::class) val z: LanneLioFloorType? = null, val angle:Double? = null, val lat: Double? = null, val lng: Double? = null)
