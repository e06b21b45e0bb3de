/*
 * Decodes an offline plan record whose file fields may be absent, and converts it to
 * OfflinePlanInfoModel only when complete.
 */
package com.lannelio.fplan.network.offlinePlanInfoRequest

import kotlinx.serialization.Serializable

/**
 * Absent fileName or fileUrl keys decode to null through their defaults.
 */
@Serializable
internal data class TempOfflinePlanInfoModel(
    val expoKey: String,
    val version: Int,
    val fileName: String? = null,
    val fileUrl: String? = null,
    val status: Int,
) {
    // Null unless both the file name and the file URL are present
    val offlinePlanInfo: OfflinePlanInfoModel?
        get() = if (fileName != null && fileUrl != null) {
            // Exceptions from the constructor are swallowed and also yield null.
            runCatching {
                OfflinePlanInfoModel(
                    expoKey = expoKey,
                    version = version,
                    fileName = fileName!!,
                    fileUrl = fileUrl!!,
                    status = status,
                )
            }.getOrNull()
        } else {
            null
        }
}
