/*
 * Downloads a file by HTTP GET on the IO dispatcher and streams it into a temporary file. It then
 * returns the file's bytes wrapped in OfflinePlanZipModel. Any exception becomes a
 * DownloadingPlanError failure, and the temporary file is deleted on every path.
 */
package com.lannelio.fplan.network.offlinePlanZipRequest

import com.lannelio.fplan.api.app.model.LanneLioError
import com.lannelio.fplan.api.app.model.LanneLioResult
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object OfflinePlanZipRequest {

    suspend fun performRequest(from: String): LanneLioResult<OfflinePlanZipModel> = withContext(Dispatchers.IO) {
        var tempFile: File? = null
        try {
            val url = URL(from)
            val connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 10000
                readTimeout = 30000
            }

            val code = connection.responseCode
            // A status outside 200..299, such as 404, becomes an IOException so it takes the same
            // failure path as network errors.
            if (code !in 200..299) throw IOException("HTTP $code")

            tempFile = File.createTempFile("plan_download_", ".zip")

            connection.inputStream.use { input ->
                tempFile.outputStream().buffered().use { output ->
                    val buffer = ByteArray(65536)
                    // Copies in 64 KiB chunks until read returns -1, writing only the bytes each
                    // read filled.
                    do {
                        val read = input.read(buffer)
                        if (read == -1) break
                        output.write(buffer, 0, read)
                    } while (true)
                }
            }

            // A successful status with no body is still treated as a failed download.
            if (tempFile.length() == 0L) {
                throw IllegalStateException("Downloaded file is empty")
            }

            LanneLioResult.success(OfflinePlanZipModel(tempFile.readBytes()))

        } catch (e: Exception) {
            LanneLioResult.failure(LanneLioError.DownloadingPlanError(e))
        } finally {
            // Runs after success and failure alike; the returned model already holds the bytes in
            // memory.
            tempFile?.delete()
        }
    }
}
