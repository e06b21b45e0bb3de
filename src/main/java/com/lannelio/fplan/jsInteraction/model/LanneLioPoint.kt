package com.lannelio.fplan.jsInteraction.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Координата в плоскости плана.
 *
 * @param x координата X (число)
 * @param y координата Y (число)
 * @param layer слой (необязательный)
 */
@Serializable
data class LanneLioPoint(
    @SerialName("x")
    val x: Double,
    @SerialName("y")
    val y: Double,
    @SerialName("layer")
    val layer: String? = null
)
