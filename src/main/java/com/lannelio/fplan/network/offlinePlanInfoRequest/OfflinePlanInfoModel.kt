/*
 * Holds the offline-plan details the service returns: expo key, version, zip file name, download
 * URL and status. It can also build those details straight from a direct zip link. fromDirectLink
 * takes the last path segment of the link as `<expokey>_<version>.zip` and sets the status to
 * READY_STATUS, which is the value the polling request waits for.
 */
package com.lannelio.fplan.network.offlinePlanInfoRequest

import com.lannelio.fplan.api.downloader.LanneLioDownloadedPlanInfo
import kotlinx.serialization.Serializable
import java.net.URI
import java.net.URISyntaxException

@Serializable
internal data class OfflinePlanInfoModel(
    val expoKey: String,
    val version: Int,
    val fileName: String,
    val fileUrl: String,
    val status: Int,
) {
    /**
     * Recomputed on each access, and it carries only the key and the version.
     */
    val lanneLioDownloadedPlanInfo: LanneLioDownloadedPlanInfo
        get() = LanneLioDownloadedPlanInfo(
            expoKey = expoKey, version = version
        )

    internal companion object {
        private const val ZIP_SUFFIX = ".zip"
        private const val PLAN_NAME_SEPARATOR = "_"
        const val READY_STATUS = 2

        // Returns null only when the link cannot be parsed as a URI or has no scheme. A parsable
        // link whose file name does not match the pattern throws IllegalArgumentException instead.
        fun fromDirectLink(link: String): OfflinePlanInfoModel? {
            val uri = try {
                URI(link)
            } catch (_: URISyntaxException) {
                return null
            }

            uri.scheme ?: return null

            val path = uri.path ?: ""
            val fileName = path.substringAfterLast('/')

            val parts = fileName.split(PLAN_NAME_SEPARATOR)
            val expoKey = parts.firstOrNull() ?: ""
            // The name must split into exactly two parts. For example, `abc_3.zip` gives key `abc`
            // and version 3, while `a_b_3.zip` splits into three parts and is rejected.
            val version = if (parts.size == 2) parts.last().removeSuffix(ZIP_SUFFIX).toIntOrNull() else null

            if (!fileName.endsWith(ZIP_SUFFIX) || expoKey.isEmpty() || version == null) {
                throw IllegalArgumentException("Link does not point to a valid <expokey>_<version>.zip file: $link")
            }
            return OfflinePlanInfoModel(
                expoKey = expoKey,
                version = version,
                fileName = fileName,
                fileUrl = link,
                status = READY_STATUS,
            )
        }
    }
}
