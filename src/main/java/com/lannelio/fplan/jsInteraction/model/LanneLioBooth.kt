/*
 * Serializable booth record; every field except id has a default, so JSON missing those keys still
 * decodes.
 */
package com.lannelio.fplan.jsInteraction.model

import kotlinx.serialization.Serializable

@Serializable
data class LanneLioBooth(
    val id: Int,
    val name: String = "",
    val layer: LanneLioLayer = LanneLioLayer(),
    val externalId: String = "",
    val isSpecial: Boolean = false,
    val exhibitors: List<Int> = emptyList()
)
