/*
 * Serializable category record; a missing name or exhibitors decodes to empty defaults.
 */
package com.lannelio.fplan.jsInteraction.model

import kotlinx.serialization.Serializable

@Serializable
data class LanneLioCategory(val id: Int, val name: String = "", val exhibitors: List<Int> = emptyList())
