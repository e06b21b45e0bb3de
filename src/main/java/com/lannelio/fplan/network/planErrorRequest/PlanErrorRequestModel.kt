/*
 * Holds the serialized error report body, and osName defaults to Android when not passed.
 */
package com.lannelio.fplan.network.planErrorRequest

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The SerialName keys, not the property names, set the JSON field names.
 */
@Serializable
internal data class PlanErrorRequestModel(
    @SerialName("sdk_os_name")
    val osName: String = "Android",
    @SerialName("message")
    val message: String,
    @SerialName("sdk_host")
    val host: String,
    @SerialName("sdk_error_type")
    val errorType: String
)
