package com.lannelio.fplan.ui

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView

import androidx.webkit.WebViewAssetLoader

import com.lannelio.fplan.ui.webview.WKWebChromeClient
import com.lannelio.fplan.ui.webview.WKWebViewClient

import java.io.File

/**
 * Creates and configures a standardized [WebView] for rendering LANNELIO web content.
 *
 * This helper method ensures consistent WebView initialization across the app.
 * It enables all required WebView capabilities such as JavaScript, DOM storage,
 * and local file access, while applying a fixed layout based on the device's
 * real pixel dimensions.
 *
 * The configured [WebView] is intended for use as the rendering host for
 * LANNELIO HTML/JS/CSS assets.
 *
 * ### Configuration Details
 * - **JavaScript:** Enabled (`javaScriptEnabled = true`)
 * - **File access:** Enabled for both `file://` and `content://` URIs
 * - **DOM storage:** Enabled for local caching and interactive logic
 * - **Background:** Transparent, ensuring seamless blending with containers
 * - **Scroll behavior:** Native internal scrolling; overscroll disabled
 *   (`OVER_SCROLL_NEVER`), meaning the WebView draws its own scrollbars but
 *   does not trigger the “edge glow” or “bounce” effect from Android’s
 *   overscroll mechanism.
 *
 * ### Layout Behavior
 * The WebView is pre-measured and laid out to match the device screen's exact
 * width and height (`displayMetrics.widthPixels` / `displayMetrics.heightPixels`).
 *
 * @param context The [Context] used to construct and inflate the WebView instance.
 * @return A fully configured [WebView] instance ready for LANNELIO content to load.
 */
@SuppressLint("SetJavaScriptEnabled")
internal fun createConfiguredWebView(
    context: Context,
): WebView {

    // Instantiate the WebView within the given context.
    // This serves as the host container for all LANNELIO web assets and logic.
    val webView = WebView(context)

    // Enable and configure essential WebSettings options.
    // These values enable interactive scripts, offline caching, and local content loading.
    webView.settings.apply {
        javaScriptEnabled = true               // Required for executing LANNELIO JS logic.
        allowFileAccess = true                 // Allows access to local file:// resources.
        allowContentAccess = true              // Allows reading content:// URIs (when supported).
        domStorageEnabled = true               // Enables DOM storage for caching and persistence.
        cacheMode = WebSettings.LOAD_DEFAULT   // Uses default network and cache negotiation.
        mediaPlaybackRequiresUserGesture = false // Allows media autoplay without a user gesture.
    }

    // Configure background and overscroll appearance.
    // Transparent background blends the WebView with surrounding UI layers,
    // while OVER_SCROLL_NEVER eliminates the "edge glow" effect.
    webView.setBackgroundColor(Color.TRANSPARENT)
    webView.overScrollMode = WebView.OVER_SCROLL_NEVER

    // Measure and lay out the WebView to match the device's screen size.
    val displayMetrics =  context.resources.displayMetrics
    // Measuring and laying out before attachment gives the page a non-zero viewport, so content
    // can load while the view is still offscreen. Display metrics give the full screen in pixels,
    // e.g. 1080 by 2400, which may differ from the container the view is later added to; the
    // parent's own measure and layout pass then replaces these bounds.
    webView.measure(
        View.MeasureSpec.makeMeasureSpec(
            displayMetrics.widthPixels,
            View.MeasureSpec.EXACTLY
        ),
        View.MeasureSpec.makeMeasureSpec(
            displayMetrics.heightPixels,
            View.MeasureSpec.EXACTLY
        )
    )

    // Assign fixed layout bounds to the WebView.
    // Ensures the web content renders within the correct viewport even before
    // being added to the visible UI hierarchy.
    webView.layout(
        0,
        0,
        displayMetrics.widthPixels,
        displayMetrics.heightPixels
    )

    // Return the fully configured WebView instance.
    return webView
}

/**
 * Configures and attaches the custom [WKWebViewClient] to the provided [WebView] instance.
 *
 * Returns the created client.
 */
internal fun setDefaultWebViewClient(
    webView: WebView,
    assetLoader: WebViewAssetLoader,
    basePath: File,
    onPageFinished: () -> Unit,
    onError: (Throwable) -> Unit,
    onExternalLink: (String) -> Boolean,
    onRenderProcessLost: () -> Unit = {},
): WKWebViewClient {
    // The client is attached before it is returned, so the result is only needed by callers that
    // keep a reference; the assignment replaces any earlier webViewClient on this WebView.
    return WKWebViewClient(
        onPageFinished = onPageFinished,
        onError = onError,
        onExternalLink = onExternalLink,
        assetLoader = assetLoader,
        basePath = basePath,
        onRenderProcessLost = onRenderProcessLost,
    ).also { webView.webViewClient = it }
}

/**
 * Configures and attaches the custom [WKWebChromeClient] to the provided [WebView] instance.
 *
 * This method initializes the chrome client with a callback that forwards
 * the integer progress percentage (0-100) to [onProgressChanged].
 */
internal fun setDefaultWebChromeClient(
    webView: WebView,
    onProgressChanged: (Int) -> Unit,
): WebChromeClient {
    // The lambda only forwards each progress value unchanged; attaching replaces any earlier
    // chrome client on this WebView.
    return WKWebChromeClient(
        onProgressChanged = { progress -> onProgressChanged(progress) }
    ).also { webView.webChromeClient = it }
}
