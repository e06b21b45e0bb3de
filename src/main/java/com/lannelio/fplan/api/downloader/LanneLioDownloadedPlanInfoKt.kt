/*
 * Gives every downloaded plan the same fixed localhost URL, whatever its key or version.
 */
@file:JvmName("LanneLioDownloadedPlanInfoKt")

package com.lannelio.fplan.api.downloader

import java.net.URL

public val LanneLioDownloadedPlanInfo.assetLoaderUrl: URL
    get() = URL("https://localhost/index.html")
