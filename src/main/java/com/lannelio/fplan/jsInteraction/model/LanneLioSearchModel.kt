/*
 * Pairs a relevance score with a search item and forwards the item's id, name, externalId and
 * rawType, ordering results by score and then by name.
 */
package com.lannelio.fplan.jsInteraction.model

import kotlinx.serialization.Serializable

@Serializable
public data class LanneLioSearchModel(
    val score: Double,
    val item: LanneLioSearchItemType,
) : Comparable<LanneLioSearchModel> {

    public val id: String
        get() = item.id

    public val name: String
        get() = item.name

    public val externalId: String?
        get() = item.externalId

    public val rawType: LanneLioSearchItemType.RawType
        get() = item.rawType

    /**
     * Ascending, so lower scores sort first; when scores are exactly equal, names are compared
     * ignoring case, so "apple" sorts before "Banana".
     */
    override fun compareTo(other: LanneLioSearchModel): Int = if (score == other.score) {
        name.compareTo(other.name, ignoreCase = true)
    } else {
        score.compareTo(other.score)
    }
}
