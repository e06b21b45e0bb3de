/*
 * Holds four Boolean flags that kotlinx.serialization maps to JSON keys of the same names.
 */
package com.lannelio.fplan.jsInteraction.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every flag has a default of true, so a key missing from decoded input reads as true.
 */
@Serializable
data class LanneLioElementsVisibility(
    @SerialName("controls")
    val controls: Boolean = true,
    @SerialName("levels")
    val levels: Boolean = true,
    @SerialName("header")
    val header: Boolean = true,
    @SerialName("overlay")
    val overlay: Boolean = true
)
