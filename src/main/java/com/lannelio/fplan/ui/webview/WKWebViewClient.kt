package com.lannelio.fplan.ui.webview

import android.net.Uri
import android.net.http.SslError
import android.util.Log
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewAssetLoader
import java.io.File

class WKWebViewClient(
    private val onPageFinished: () -> Unit,
    private val onError: (Throwable) -> Unit,
    private val onExternalLink: (String) -> Boolean = { false },
    private val assetLoader: WebViewAssetLoader? = null,
    basePath: File? = null,
    private val onRenderProcessLost: () -> Unit = {}
) : WebViewClient() {

    // Without basePath there is no range handling, and interception relies only on assetLoader, or
    // none at all.
    private val rangeHandler: LocalArchiveRangeHandler? = basePath?.let(::LocalArchiveRangeHandler)

    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest
    ): WebResourceResponse? {
        // The range handler goes first so ranged local requests get 206 or 416. Only when it
        // returns null does assetLoader serve the whole file.
        rangeHandler?.handle(request)?.let { return it }
        return assetLoader?.shouldInterceptRequest(request.url)
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // Without a request, false lets the WebView load the URL itself.
        return request?.let { handleNavigation(it, view?.url) } ?: false
    }

    internal fun handleNavigation(request: WebResourceRequest, currentUrl: String?): Boolean {
        val url = request.url
        val action = decideExternalLinkAction(
            isForMainFrame = request.isForMainFrame,
            isRedirect = request.isRedirect,
            hasGesture = request.hasGesture(),
            isGetRequest = request.method.equals("GET", ignoreCase = true) ||
                request.method.equals("HEAD", ignoreCase = true),
            scheme = url.scheme,
            host = url.host,
            currentHost = currentUrl?.let { Uri.parse(it).host }
        )
        return when (action) {
            // Let the WebView load it itself.
            ExternalLinkAction.LOAD -> false

            // Block the navigation in the web view.
            ExternalLinkAction.BLOCK -> {
                // Only the scheme is logged, never the full URL.
                Log.w(TAG, "Blocked ${url.scheme} navigation")
                true
            }

            // Hand the link to a native app; the navigation is consumed even if no app handles it.
            ExternalLinkAction.OPEN_APP -> {
                if (!onExternalLink(url.toString())) {
                    Log.w(TAG, "No app handles ${url.scheme} link")
                }
                true
            }

            // Hand the link to the external handler; its result decides whether the navigation is consumed.
            ExternalLinkAction.OPEN_WEB -> onExternalLink(url.toString())
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        onPageFinished.invoke()
    }

    // Only main-frame failures are reported; failed subresources are ignored.
    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError
    ) {
        if (request.isForMainFrame) {
            // Description and code are folded into the message because callers receive a plain
            // Throwable.
            onError.invoke(Throwable("WebView error ${error.description} (code ${error.errorCode})"))
        }
    }

    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        response: WebResourceResponse
    ) {
        // Statuses below 400 never count as errors, and subresource failures are ignored.
        if (request.isForMainFrame && response.statusCode >= 400) {
            onError.invoke(Throwable("HTTP error ${response.statusCode}"))
        }
    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        // SSL errors are never bypassed: the load is cancelled and reported.
        handler?.cancel()
        onError.invoke(Throwable("SSL Error: ${error?.primaryError}"))
    }

    // The WebView renderer process died. Returning true keeps the host app alive; onRenderProcessLost
    // lets the caller recreate the WebView.
    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        onRenderProcessLost.invoke()
        return true
    }

    private companion object {
        const val TAG = "WKWebViewClient"
    }
}
