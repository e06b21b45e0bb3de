/*
 * Checks how a plan WebView's client serves files from a downloaded plan, whole or by HTTP Range.
 * It also checks how tapped links are routed: a same-host link stays in the WebView, a web link
 * opens an outside activity, and file and intent links are blocked or rewritten. Each test unpacks
 * a three-entry zip through the downloader and creates the WebView with LanneLioWebViewFactory;
 * requests go straight to the client's methods through a hand-built WebResourceRequest. The last
 * test covers ExpoFbWebViewFactory, which serves any cached archive selected by the first path
 * segment.
 */
package com.lannelio.fplan

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.lannelio.fplan.api.app.LanneLioPlan
import com.lannelio.fplan.api.app.model.LanneLioLinkType
import com.lannelio.fplan.ui.ExpoFbWebViewFactory
import com.lannelio.fplan.ui.LanneLioWebViewFactory
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class PlanServingTest {
    /**
     * Holds the values 0 to 255 in order, so any compared slice shows exactly which offsets were
     * served.
     */
    private val tiles = ByteArray(256) { it.toByte() }

    /**
     * A GET request that carries a Range header only when range is given.
     */
    private fun request(url: String, range: String? = null) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = range?.let { mapOf("Range" to it) } ?: emptyMap()
    }

    /**
     * Calls the client directly, so no real loading takes place.
     */
    private fun WebView.serve(url: String, range: String? = null) =
        webViewClient.shouldInterceptRequest(this, request(url, range))

    private fun downloadedPlanWebView(): WebView {
        val app = initializedLanneLioPlan()
        val zip = File(app.cacheDir, "expo_3.zip")
        ZipOutputStream(zip.outputStream()).use { z ->
            mapOf("index.html" to "<html>plan</html>".toByteArray(), "data/tiles.pbf" to tiles, "style.json" to "{\"a\":1}".toByteArray())
                .forEach { (name, bytes) -> z.putNextEntry(ZipEntry(name)); z.write(bytes) }
        }
        val info = runBlocking { LanneLioPlan.downloader.downloadPlanFromZip(zip.path) }.getOrNull()!!
        // The two empty lambdas are callbacks the tests here do not check.
        return LanneLioWebViewFactory.createWebView(app, LanneLioLinkType.DownloadedPlanInfo(info), {}, {})
    }

    @Test
    fun downloadedPlanIsServedWholeAndByRange() {
        val webView = downloadedPlanWebView()
        assertEquals("<html>plan</html>", webView.serve("https://localhost/index.html")!!.data.reader().readText())
        assertArrayEquals(tiles, webView.serve("https://localhost/data/tiles.pbf")!!.data.readBytes())

        // Ranges are inclusive: bytes=100-149 gives 50 bytes with status 206 and a Content-Range
        // of bytes 100-149/256.
        val part = webView.serve("https://localhost/data/tiles.pbf", "bytes=100-149")!!
        assertEquals(206, part.statusCode)
        assertEquals("bytes 100-149/256", part.responseHeaders["Content-Range"])
        assertArrayEquals(tiles.copyOfRange(100, 150), part.data.readBytes())
        // An open-ended range from 250 gives the last six bytes, offsets 250 to 255.
        assertArrayEquals(tiles.copyOfRange(250, 256), webView.serve("https://localhost/data/tiles.pbf", "bytes=250-")!!.data.readBytes())
        // A suffix range of 2 gives the last two bytes of the seven-byte style file.
        assertEquals("1}", webView.serve("https://localhost/style.json", "bytes=-2")!!.data.reader().readText())
    }

    @Test
    fun badRangesAndEscapingPathsGetNoPartialContent() {
        val webView = downloadedPlanWebView()
        // A sibling plan folder that a path climbing out of the served plan could reach.
        val other = File(webView.context.cacheDir, "lanneLioPlan/archives/other_1").apply { mkdirs() }
        other.resolve("index.html").writeText("other plan")

        // A start offset of 300 is past the 256-byte file, so the answer is 416.
        assertEquals(416, webView.serve("https://localhost/data/tiles.pbf", "bytes=300-400")!!.statusCode)
        // A malformed range is left to the asset loader, which serves the whole file.
        assertArrayEquals(tiles, webView.serve("https://localhost/data/tiles.pbf", "bytes=x-9")!!.data.readBytes())
        // The climbing path gets no data, whether the client returns null or a response without
        // data.
        assertNull(webView.serve("https://localhost/../other_1/index.html", "bytes=0-3")?.data)
    }

    @Test
    fun tappedLinksStayInPlanOpenOutsideOrAreBlocked() {
        val webView = downloadedPlanWebView()
        webView.loadUrl("https://localhost/index.html")
        val started = shadowOf(RuntimeEnvironment.getApplication())
        val client = webView.webViewClient

        // A same-host link returns false, so the WebView loads it itself and no activity starts.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://localhost/floor2.html")))
        assertNull(started.nextStartedActivity)

        // A link to another host returns true and starts an activity with that URI.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("https://example.com/booth")))
        assertEquals(Uri.parse("https://example.com/booth"), started.nextStartedActivity.data)

        // A file link is consumed and nothing is started.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("file:///data/secret")))
        assertNull(started.nextStartedActivity)
    }

    @Test
    fun intentLinksAreSanitizedAndNeverTargetHostApp() {
        val webView = downloadedPlanWebView()
        webView.loadUrl("https://localhost/index.html")
        val app = RuntimeEnvironment.getApplication()
        val client = webView.webViewClient
        // A percent-encoded browser fallback extra, used to check whether the fallback is stripped
        // or opened.
        val fallback = "S.browser_fallback_url=https%3A%2F%2Fexample.org%2Ffb;end"

        // The component naming another app is dropped. What starts is a plain ACTION_VIEW on
        // scheme plus path, with no component, selector or fallback extra.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("intent://scan/#Intent;scheme=zxing;component=com.other/.Scan;$fallback")))
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse("zxing://scan/"), intent.data)
        assertNull(intent.component)
        assertNull(intent.selector)
        assertFalse(intent.hasExtra("browser_fallback_url"))

        // An intent aimed at the host app's own package is not launched; its decoded fallback URL
        // opens instead.
        assertTrue(client.shouldOverrideUrlLoading(webView, request("intent://scan/#Intent;scheme=zxing;package=${app.packageName};$fallback")))
        assertEquals(Uri.parse("https://example.org/fb"), shadowOf(app).nextStartedActivity.data)
    }

    @Test
    fun expoFbWebViewServesCachedArchives() {
        val app = RuntimeEnvironment.getApplication()
        // Creates a cached archive folder k_1 directly, without the downloader.
        File(app.cacheDir, "lanneLioPlan/archives/k_1/data").apply { mkdirs() }.resolve("a.json").writeText("{}")
        val webView = ExpoFbWebViewFactory.createWebView(app, {}, {})
        assertTrue(webView.settings.javaScriptEnabled)
        // The first path segment, k_1, selects the archive folder the file is read from.
        assertEquals("{}", webView.serve("https://localhost/k_1/data/a.json")!!.data.reader().readText())
    }
}
