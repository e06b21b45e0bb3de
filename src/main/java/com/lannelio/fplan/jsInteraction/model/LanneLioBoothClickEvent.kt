/*
 * Wraps the clicked booth; target is null when the payload omits it.
 */
package com.lannelio.fplan.jsInteraction.model

import kotlinx.serialization.Serializable

@Serializable
data class LanneLioBoothClickEvent(
    val target: LanneLioBooth? = null
)
