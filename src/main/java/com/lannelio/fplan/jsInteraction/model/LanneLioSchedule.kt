/*
 * Holds one schedule entry that kotlinx.serialization can encode and decode, with its link
 * converted through a nullable URL-as-string serializer.
 */
package com.lannelio.fplan.jsInteraction.model

import com.lannelio.fplan.jsInteraction.serialization.NullableUrlAsStringSerializer
import java.net.URL
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing from the input; all others are required when decoding.
 */
@Serializable
public data class LanneLioSchedule(
    val id: Int,
    public val boothId: Int,
    public val exhibitorId: Int? = null,
    public val externalId: String = "",
    public val name: String,
    public val description: String,
    public val startDate: String,
    public val endDate: String,
    @Serializable(NullableUrlAsStringSerializer::class)
    public val link: URL? = null
) {
    /**
     * Returns only the name, so any string use of a schedule shows its name and hides every other
     * field.
     */
    override fun toString(): String {
        return name
    }
}
