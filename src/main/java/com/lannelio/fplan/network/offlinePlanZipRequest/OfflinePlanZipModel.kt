package com.lannelio.fplan.network.offlinePlanZipRequest

internal data class OfflinePlanZipModel(val data: ByteArray) {

    // Archive bytes are compared by content, not by array identity.
    override fun equals(other: Any?): Boolean =
        other is OfflinePlanZipModel && data.contentEquals(other.data)

    /**
     * Hashes content to stay consistent with equals.
     */
    override fun hashCode(): Int = data.contentHashCode()
}
