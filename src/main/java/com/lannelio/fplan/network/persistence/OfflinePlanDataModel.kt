/*
 * Pairs the downloaded archive bytes with their plan info so both are passed around as one value.
 */
package com.lannelio.fplan.network.persistence

import com.lannelio.fplan.network.offlinePlanInfoRequest.OfflinePlanInfoModel
import com.lannelio.fplan.network.offlinePlanZipRequest.OfflinePlanZipModel

internal data class OfflinePlanDataModel(
    val planZip: OfflinePlanZipModel,
    val planInfo: OfflinePlanInfoModel,
)
