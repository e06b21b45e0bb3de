/*
 * Builds a WebView that loads pages from the app cache folder lanneLioPlan/archives as if they
 * came from the localhost domain. The page-finished, error and external-link callbacks go to a
 * WKWebViewClient together with the asset loader. Progress updates go to a WKWebChromeClient.
 */
package com.lannelio.fplan.ui

import android.content.Context
import android.content.Intent
import android.webkit.WebChromeClient
import android.webkit.WebView

import androidx.core.net.toUri
import androidx.webkit.WebViewAssetLoader

import com.lannelio.fplan.ui.webview.WKWebChromeClient
import com.lannelio.fplan.ui.webview.WKWebViewClient

import java.io.File

object ExpoFbWebViewFactory {

    @JvmStatic
    fun createWebView(
        context: Context,
        onPageFinished: () -> Unit,
        onProgressChanged: (progress: Int) -> Unit,
        onError: (Throwable) -> Unit = {},
        onExternalLink: (url: String) -> Boolean = { false }
    ): WebView {
        val wv = createConfiguredWebView(context)

        val domain = "localhost"
        val cacheDir = File(context.cacheDir, "lanneLioPlan/archives")
        val assetLoader = WebViewAssetLoader.Builder()
            .setDomain(domain)
            .addPathHandler(
                 "/",
                WebViewAssetLoader.InternalStoragePathHandler(context, cacheDir)
            )
            .build()
        // Assigning the client replaces any view client that createConfiguredWebView may have set.
        wv.setDefaultWebViewClient(assetLoader, onPageFinished, onError, onExternalLink)
        wv.setDefaultWebChromeClient(onProgressChanged)

        return wv
    }
}

private fun WebView.setDefaultWebViewClient(
    assetLoader: WebViewAssetLoader,
    onPageFinished: () -> Unit,
    onError: (Throwable) -> Unit,
    // By default external links are opened in another app; returns false if none can handle them
    onExternalLink: (url: String) -> Boolean = { url ->
        try {
            val intent = Intent(Intent.ACTION_VIEW, url.toUri())
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            false
        }
    }
): WKWebViewClient {
    val client = WKWebViewClient(onPageFinished, onError, onExternalLink, assetLoader)
    webViewClient = client
    return client
}

private fun WebView.setDefaultWebChromeClient(
    onProgressChanged: (progress: Int) -> Unit
): WebChromeClient {
    // Each progress value is passed on unchanged to the caller's callback.
    val client = WKWebChromeClient { progress -> onProgressChanged(progress) }
    webChromeClient = client
    return client
}
