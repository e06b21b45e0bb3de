package com.lannelio.fplan.ui

import android.content.Context
import android.webkit.WebView

import androidx.webkit.WebViewAssetLoader

import com.lannelio.fplan.api.app.model.LanneLioLinkType
import com.lannelio.fplan.ui.webview.openExternalUrl

import java.io.File

/**
 * Every call builds a fresh WebView with its own asset loader and clients; nothing is shared
 * between calls. The default onExternalLink hands the URL to openExternalUrl, and its Boolean
 * result decides whether the WebView keeps the navigation. Use the returned instance, since both
 * clients are already attached to it.
 */
internal object LanneLioWebViewFactory {

    /**
     * Creates and configures a fully functional [WebView] for LANNELIO plan rendering.
     *
     * This method sets up the [WebView] instance with the required client and chrome client
     * implementations, configures asset loading rules based on the provided [planLink],
     * and attaches appropriate callbacks.
     *
     * ### Features
     * - Configures a `WebView` with custom [WKWebViewClient] and [WKWebChromeClient] in one step.
     * - Handles asset delivery through scheme `https` with domain `localhost` (`https://localhost`).
     * - Automatically resolves the correct local path for downloaded plans.
     * - Attaches callbacks for page load, progress updates, and errors.
     *
     * @param context The Android [Context] used for [WebView] creation and asset loading.
     * @param planLink The [LanneLioLinkType] representing either a downloaded plan or another link type.
     * @param onPageFinished Callback invoked when the current page completes loading.
     * @param onProgressChanged Callback receiving the overall page load progress in percent (0-100).
     * @param onError Callback triggered when a low-level [WebView] error occurs; defaults to a no-op.
     * @param onExternalLink Callback intercepting external navigation.
     * The handler should return `true` if it manually launched the URL in an external browser,
     * or `false` to allow the [WebView] to handle it internally.
     * @param onRenderProcessLost Callback invoked when the WebView's render process
     * crashes or is killed; defaults to a no-op.
     *
     * @return A fully configured [WebView] instance ready to load LANNELIO plan content.
     *
     * ### Behavior Notes
     * - For [LanneLioLinkType.DownloadedPlanInfo], the base path is the unpacked archive
     *   `lanneLioPlan/archives/<expoKey>_<version>` in the cache directory.
     * - For any other link type, the `lanneLioPlan/archives` cache directory is used as the base path.
     * - The [WebView] is laid out with a fixed size matching the device screen.
     */
    @JvmStatic
    fun createWebView(
        context: Context,
        planLink: LanneLioLinkType,
        onPageFinished: () -> Unit,
        onProgressChanged: (Int) -> Unit,
        onError: (Throwable) -> Unit = {},
        onExternalLink: (String) -> Boolean = { url -> context.openExternalUrl(url) },
        onRenderProcessLost: () -> Unit = {},
    ): WebView {
        // Create and configure the base WebView instance.
        // This builds a standardized LANNELIO WebView with consistent layout and settings.
        val webView = createConfiguredWebView(context)

        // Determine the physical path of the web plan assets.
        // For downloaded plans, use the plan's unpacked archive in the cache directory;
        // otherwise, use the archives folder in the cache directory.
        val basePath = when (planLink) {
            is LanneLioLinkType.DownloadedPlanInfo -> {
                File(context.cacheDir, "lanneLioPlan/archives/${planLink.info.expoKey}_${planLink.info.version}")
            }
            else -> File(context.cacheDir, "lanneLioPlan/archives")
        }

        // Configure the asset loader for serving LANNELIO web plan files.
        // It maps requests from https://localhost/* to local file storage.
        val assetLoader: WebViewAssetLoader = WebViewAssetLoader.Builder()
            .setDomain("localhost")
            .addPathHandler(
                "/",
                WebViewAssetLoader.InternalStoragePathHandler(
                    /* context = */ context,
                    /* directory = */ basePath,
                )
            )
            .build()

        // Attach the custom WebViewClient that intercepts navigation,
        // loads assets through the configured loader, and handles external link redirection.
        setDefaultWebViewClient(
            webView = webView,
            assetLoader = assetLoader,
            basePath = basePath,
            onPageFinished = onPageFinished,
            onError = onError,
            onExternalLink = onExternalLink,
            onRenderProcessLost = onRenderProcessLost,
        )

        // Attach the WebChromeClient that tracks WebView loading progress.
        setDefaultWebChromeClient(
            webView = webView,
            onProgressChanged = onProgressChanged,
        )

        // Return the fully configured WebView instance.
        return webView
    }
}
