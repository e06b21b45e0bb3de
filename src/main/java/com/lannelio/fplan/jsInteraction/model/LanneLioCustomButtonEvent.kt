package com.lannelio.fplan.jsInteraction.model

import com.lannelio.fplan.jsInteraction.serialization.UrlAsStringSerializer
import kotlinx.serialization.Serializable
import java.net.URL

/**
 * Absent JSON fields decode to these defaults; an absent button URL is the empty "https:" URL.
 */
@Serializable
data class LanneLioCustomButtonEvent(
    val externalId: String = "",
    val buttonNumber: Int = 0,
    @Serializable(UrlAsStringSerializer::class)
    val buttonUrl: URL = URL("https:"),
) {
    /**
     * Alias without backing field, so it is never serialized.
     */
    val id: String get() = externalId
}
