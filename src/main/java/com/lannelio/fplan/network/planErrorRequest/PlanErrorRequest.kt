/*
 * Sends an error report as a JSON POST and maps the outcome to a LanneLioResult. perform returns
 * success without sending when the instrumentation registry class can be loaded. Otherwise
 * performRequest encodes the model, writes it, checks the status, then closes the streams and
 * disconnects. Every exception becomes an InternalError failure instead of propagating.
 */
package com.lannelio.fplan.network.planErrorRequest

import com.lannelio.fplan.api.app.model.LanneLioError
import com.lannelio.fplan.api.app.model.LanneLioResult
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

internal object PlanErrorRequest {

    private const val ENDPOINT = "https://app.vendor.example/api/report-error"
    /**
     * encodeDefaults keeps fields that hold their default values in the sent body.
     */
    private val json = Json {
        encodeDefaults = true
        ignoreUnknownKeys = true
    }

    // Reports are skipped when the instrumentation test runner is on the classpath.
    internal val isRunningTests: Boolean by lazy {
        // Class.forName throws when the class is absent, so isSuccess is true only with the test
        // runner present; lazy makes the lookup run once.
        runCatching {
            Class.forName("androidx.test.platform.app.InstrumentationRegistry")
        }.isSuccess
    }

    suspend fun perform(model: PlanErrorRequestModel): LanneLioResult<Unit> {
        if (isRunningTests) return LanneLioResult.success(Unit)
        return performRequest(model)
    }

    private suspend fun performRequest(model: PlanErrorRequestModel): LanneLioResult<Unit> = withContext(Dispatchers.IO) {
        // Built outside the inner try because no connection exists yet to clean up; a malformed
        // URL lands in the outer catch.
        val url = URL(ENDPOINT)
        try {
            val connection = (url.openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 10000
                readTimeout = 10000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            }

            try {
                val body = json.encodeToString(model)
                connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }

                val code = connection.responseCode
                if (code !in 200..299) {
                    // A failed read of the error body yields null, so the status message is still
                    // thrown, e.g. "HTTP 500" or "HTTP 500: <body>".
                    val err = runCatching { connection.errorStream?.bufferedReader()?.readText() }.getOrNull()
                    throw IOException("HTTP $code${if (!err.isNullOrBlank()) ": $err" else ""}")
                }

                // release the response streams before disconnecting
                runCatching { connection.inputStream?.close() }
                runCatching { connection.errorStream?.close() }
                connection.disconnect()
                LanneLioResult.success(Unit)
            } catch (e: Exception) {
                // close the error stream and disconnect on failure
                runCatching { connection.errorStream?.close() }
                // Reached for encoding, write and status failures alike, so the connection is
                // released on every error after it opens.
                connection.disconnect()
                LanneLioResult.failure(LanneLioError.InternalError(e, e.message))
            }
        } catch (e: Exception) {
            LanneLioResult.failure(LanneLioError.InternalError(e, e.message))
        }
    }
}
