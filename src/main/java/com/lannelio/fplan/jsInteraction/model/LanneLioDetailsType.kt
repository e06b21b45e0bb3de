/*
 * Lists the values a LanneLioDetails type can take; each constant is read and written as its
 * SerialName string, not its Kotlin name.
 */
package com.lannelio.fplan.jsInteraction.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Object representing the different types for Details
 */
@Serializable
enum class LanneLioDetailsType {
    @SerialName("booth")
    BOOTH,

    @SerialName("category")
    CATEGORY,

    @SerialName("exhibitor")
    EXHIBITOR,

    @SerialName("route")
    ROUTE
}
