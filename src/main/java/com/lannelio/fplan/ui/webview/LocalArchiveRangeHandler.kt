package com.lannelio.fplan.ui.webview

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.net.HttpURLConnection

class LocalArchiveRangeHandler(private val basePath: File) {

    fun handle(request: WebResourceRequest): WebResourceResponse? {
        val url = request.url
        if (url.scheme != "https" || url.host != "localhost") return null

        // Header names are matched case-insensitively; without a Range header the request is left
        // to other loaders.
        val rangeHeader = request.requestHeaders.entries
            .firstOrNull { it.key.equals("Range", ignoreCase = true) }
            ?.value
            ?: return null

        val file = resolveUnderBase(basePath, url.path) ?: return null
        return try {
            when (val decision = decideRange(request.method, rangeHeader, file.length())) {
                RangeDecision.NotHandled -> null
                is RangeDecision.Partial -> file.partialResponse(decision)
                RangeDecision.Unsatisfiable -> file.unsatisfiableResponse()
            }
        } catch (e: IOException) {
            null
        }
    }

    /**
     * The stream starts at the range's start and is bounded to its length; for bytes=100-199 that is 100.
     */
    private fun File.partialResponse(r: RangeDecision.Partial): WebResourceResponse = WebResourceResponse(
        mimeTypeFor(name),
        null,
        HttpURLConnection.HTTP_PARTIAL,
        "Partial Content",
        mapOf(
            "Content-Range" to "bytes ${r.start}-${r.endInclusive}/${length()}",
            "Accept-Ranges" to "bytes",
            "Cache-Control" to "no-store",
        ),
        EndBoundedInputStream(FileInputStream(this).apply { channel.position(r.start) }, r.endInclusive - r.start + 1)
    )

    private fun File.unsatisfiableResponse(): WebResourceResponse = WebResourceResponse(
        mimeTypeFor(name),
        null,
        416,
        "Range Not Satisfiable",
        mapOf(
            "Content-Range" to "bytes */${length()}",
            "Content-Length" to "0",
            "Cache-Control" to "no-store",
        ),
        null
    )

    private fun mimeTypeFor(fileName: String): String {
        // A name without a dot gives an empty extension and thus application/octet-stream;
        // matching ignores case.
        val ext = fileName.substringAfterLast('.', "").lowercase()
        return when (ext) {
            "pbf" -> "application/x-protobuf"
            "png" -> "image/png"
            "json" -> "application/json"
            else -> "application/octet-stream"
        }
    }
}

// Handles a single "bytes=" range of a GET request; anything else is left to the regular loader.
fun decideRange(method: String?, rangeHeader: String?, fileSize: Long): RangeDecision {
    if (method == null || !method.equals("GET", ignoreCase = true)) return RangeDecision.NotHandled
    if (rangeHeader == null) return RangeDecision.NotHandled

    val spec = rangeHeader.trim()
    val unitSeparator = spec.indexOf('=')
    if (unitSeparator < 0) return RangeDecision.NotHandled
    if (!spec.substring(0, unitSeparator).trim().equals("bytes", ignoreCase = true)) return RangeDecision.NotHandled

    val range = spec.substring(unitSeparator + 1).trim()
    if (range.contains(',')) return RangeDecision.NotHandled
    val dash = range.indexOf('-')
    if (dash < 0) return RangeDecision.NotHandled

    val startPart = range.substring(0, dash).trim()
    val endPart = range.substring(dash + 1).trim()

    if (startPart.isEmpty()) {
        // Suffix range: the last N bytes of the file.
        val suffixLength = endPart.takeIf { it.isNotEmpty() }?.let(::parseSaturating)
            ?: return RangeDecision.NotHandled
        // A suffix of zero bytes, or any suffix on an empty file, cannot be served.
        if (suffixLength == 0L || fileSize <= 0L) return RangeDecision.Unsatisfiable
        // With fileSize 1000, bytes=-300 gives 700-999 and bytes=-5000 gives 0-999.
        val start = if (suffixLength >= fileSize) 0L else fileSize - suffixLength
        return RangeDecision.Partial(start, fileSize - 1)
    }

    val start = parseSaturating(startPart) ?: return RangeDecision.NotHandled
    if (endPart.isEmpty()) {
        // bytes=100- on a 1000-byte file gives 100-999; a start at or past the end gives 416.
        return if (fileSize > 0L && start < fileSize) {
            RangeDecision.Partial(start, fileSize - 1)
        } else {
            RangeDecision.Unsatisfiable
        }
    }

    val end = parseSaturating(endPart) ?: return RangeDecision.NotHandled
    // A reversed range such as bytes=200-100 counts as malformed, not unsatisfiable.
    if (start > end) return RangeDecision.NotHandled
    return if (fileSize > 0L && start < fileSize) {
        // The end is clamped to the last byte: bytes=900-5000 on 1000 bytes gives 900-999.
        RangeDecision.Partial(start, minOf(end, fileSize - 1))
    } else {
        RangeDecision.Unsatisfiable
    }
}

// Parses decimal digits only, clamping at Long.MAX_VALUE instead of overflowing.
private fun parseSaturating(value: String): Long? {
    var result = 0L
    for (ch in value) {
        // Signs, spaces and other characters make the value unparsable; an empty string yields 0,
        // so callers check emptiness first.
        if (ch !in '0'..'9') return null
        val digit = (ch - '0').toLong()
        // Clamps when result*10+digit would exceed Long.MAX_VALUE; once clamped, every later digit
        // keeps it there.
        result = if (result > (Long.MAX_VALUE - digit) / 10) Long.MAX_VALUE else result * 10 + digit
    }
    return result
}

// Resolves the URL path to an existing file that lies inside base; paths escaping base give null.
fun resolveUnderBase(base: File, urlPath: String?): File? {
    if (urlPath.isNullOrEmpty()) return null
    return try {
        // Canonicalising resolves .. segments and symlinks before the containment check.
        val candidate = File(base, urlPath).canonicalFile
        // The trailing separator stops a sibling such as base-other from passing the prefix test,
        // and also rejects base itself.
        val root = base.canonicalPath + File.separator
        if (!candidate.path.startsWith(root)) return null
        if (!candidate.isFile) return null
        candidate
    } catch (e: IOException) {
        null
    }
}
