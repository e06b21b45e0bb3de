/*
 * Relays the WebView's page-load progress to a callback supplied by the owner, after the base
 * WebChromeClient has handled it; the value is the 0–100 percentage Android reports.
 */
package com.lannelio.fplan.ui.webview

import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebView

class WKWebChromeClient(
    private val onProgressChanged: (Int) -> Unit
) : WebChromeClient() {

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        onProgressChanged.invoke(newProgress)
    }

    // The page's console is not forwarded to logcat.
    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean = false
}
