/*
 * Holds a search item's id, name, optional external id and nested entity type.
 */
package com.lannelio.fplan.jsInteraction.model

import com.lannelio.fplan.jsInteraction.serialization.LanneLioUnknownSearchItemSerializer
import kotlinx.serialization.Serializable

/**
 * Encoding and decoding go through the named custom serializer, not the generated one.
 */
@Serializable(with = LanneLioUnknownSearchItemSerializer::class)
data class LanneLioUnknownSearchItem(
    val id: String,
    val name: String,
    val externalId: String? = null,
    val entity: Entity,
) {
    @Serializable
    data class Entity(
        val type: String,
    )
}
