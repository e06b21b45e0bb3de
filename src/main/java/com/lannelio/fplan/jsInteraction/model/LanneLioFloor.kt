/*
 * Holds one floor as a kotlinx.serialization record; the JSON keys "active" and "disabled" fill
 * isActive and isDisabled.
 */
package com.lannelio.fplan.jsInteraction.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LanneLioFloor(
    val name: String,
    val shortName: String = "",
    val description: String = "",
    val index: Int,
    @SerialName("active")
    val isActive: Boolean = false,
    @SerialName("disabled")
    val isDisabled: Boolean = false
){
    /**
     * Getter-only with no backing field, so it is left out of serialization and always equals
     * index.
     */
    val id: Int get() = index
}
