/*
 * Serializable selector whose name and externalId both default to null when absent.
 */
package com.lannelio.fplan.jsInteraction.model

import kotlinx.serialization.Serializable

@Serializable
data class LanneLioPOISelector(
    val name: String? = null,
    val externalId: String? = null
)
