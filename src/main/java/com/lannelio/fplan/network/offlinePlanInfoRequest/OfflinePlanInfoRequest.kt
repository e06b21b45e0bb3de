/*
 * Polls the offline-plan service for one expo key until the server reports the plan ready, then
 * returns its info or an error. performRequest normalises the key and calls performSingleRequest
 * in a loop. It waits one second after each response that is not ready, and it stops at the first
 * failure. Each single request is a blocking GET on the IO dispatcher, and the JSON reply is
 * decoded into TempOfflinePlanInfoModel.
 */
package com.lannelio.fplan.network.offlinePlanInfoRequest

import com.lannelio.fplan.api.app.model.LanneLioError
import com.lannelio.fplan.api.app.model.LanneLioResult
import com.lannelio.fplan.utils.JsonUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

internal object OfflinePlanInfoRequest {
    /**
     * With 240 attempts and a 1000 ms wait, polling runs for at least about four minutes, plus
     * request time, before it times out.
     */
    private const val MAX_ATTEMPTS = 240
    private const val RETRY_DELAY_MS = 1000L

    suspend fun performRequest(expoKey: String): LanneLioResult<OfflinePlanInfoModel> {
        val trimmedKey = expoKey.trim().lowercase()
        if (trimmedKey.isEmpty()) return LanneLioResult.failure(LanneLioError.InvalidExpoKey)

        var attempts = 0
        var lastError: LanneLioError? = null

        while (attempts < MAX_ATTEMPTS) {
            when (val result = performSingleRequest(trimmedKey)) {
                is LanneLioResult.Success -> {
                    val temp = result.value
                    val fileName = temp.fileName
                    val fileUrl = temp.fileUrl
                    // Only a ready status with both file name and URL present produces a model.
                    // Otherwise the loop waits and asks again.
                    if (temp.status == OfflinePlanInfoModel.READY_STATUS && fileName != null && fileUrl != null) {
                        return LanneLioResult.success(
                            OfflinePlanInfoModel(temp.expoKey, temp.version, fileName, fileUrl, temp.status),
                        )
                    }
                    // Not ready yet — wait and retry
                    delay(RETRY_DELAY_MS)
                }

                is LanneLioResult.Failure -> {
                    lastError = result.error
                    // A failure is not retried. It ends the loop with lastError set, so the
                    // timeout error is returned only after every attempt came back successful but
                    // not ready.
                    break
                }
            }
            attempts++
        }

        return LanneLioResult.failure(lastError ?: LanneLioError.PlanInfoRequestTimeout)
    }

    private suspend fun performSingleRequest(expoKey: String): LanneLioResult<TempOfflinePlanInfoModel> =
        withContext(Dispatchers.IO) {
            // The base address can be overridden through a system property. The key placed in the
            // path is already trimmed and lowercased.
            val url = URL(System.getProperty("com.lannelio.fplan.offlinePlanServiceUrl", "https://app.floorplans.example") + "/api/v2/expo-offline/$expoKey/get-or-create/latest")

            try {
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                connection.connectTimeout = 10000
                connection.readTimeout = 10000

                // For an error HTTP status, reading inputStream throws an IOException, which the
                // catch below turns into DownloadingPlanError.
                val response = connection.inputStream.use { InputStreamReader(it, Charsets.UTF_8).readText() }

                val decoded = JsonUtils.instance.decodeFromString<TempOfflinePlanInfoModel>(response)
                LanneLioResult.success(decoded)
            } catch (e: Exception) {
                // Decode failures also land here, so a malformed reply counts as a failure and
                // stops polling.
                LanneLioResult.failure(LanneLioError.DownloadingPlanError(e))
            }
        }
}
