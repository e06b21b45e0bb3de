/*
 * Identifies a downloaded plan by expo key and version, serializable with kotlinx.serialization,
 * and sorts it by key and then by version.
 */
package com.lannelio.fplan.api.downloader

import kotlinx.serialization.Serializable

@Serializable
public data class LanneLioDownloadedPlanInfo(
    val expoKey: String,
    val version: Int,
) : Comparable<LanneLioDownloadedPlanInfo> {
    /**
     * For example, key "hall" and version 3 give "hall.v3".
     */
    public val id: String get() = "$expoKey.v$version"

    public val description: String get() = id

    /**
     * Keys compare ignoring case, but the data-class equals does not, so ("A", 1) and ("a", 1)
     * compare as 0 yet are not equal.
     */
    override fun compareTo(other: LanneLioDownloadedPlanInfo): Int {
        return if (this.expoKey.equals(other.expoKey, true)) {
            this.version.compareTo(other.version)
        } else {
            this.expoKey.compareTo(other.expoKey, true)
        }
    }
}
