/*
 * Serializable zoom settings with one optional padding value, which is null when left unset.
 */
package com.lannelio.fplan.jsInteraction.model

import kotlinx.serialization.Serializable

@Serializable
data class LanneLioZoomOptions(
    val padding: Int? = null,
)
