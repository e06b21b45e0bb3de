package com.lannelio.fplan.api.app.model

import com.lannelio.fplan.api.downloader.LanneLioDownloadedPlanInfo

/**
 * Which plan a presenter shows: an online plan by its expo key (in debug mode also a full http(s)
 * address), or a plan downloaded for offline use.
 */
public sealed class LanneLioLinkType {
    public data class ExpoKey(val expoKey: String) : LanneLioLinkType()
    public data class DownloadedPlanInfo(val info: LanneLioDownloadedPlanInfo) : LanneLioLinkType()
}
