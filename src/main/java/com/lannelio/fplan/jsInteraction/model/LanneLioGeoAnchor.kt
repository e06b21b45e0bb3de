/*
 * Pairs x and y with lat and lng, all Doubles and, having no defaults, all required when decoded.
 */
package com.lannelio.fplan.jsInteraction.model

import kotlinx.serialization.Serializable

@Serializable
data class LanneLioGeoAnchor(
    val x: Double,
    val y: Double,
    val lat: Double,
    val lng: Double,
)
