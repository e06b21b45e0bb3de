package com.lannelio.fplan.ui.webview

/**
 * Result of decideExternalLinkAction for a single navigation request.
 */
internal enum class ExternalLinkAction {
    /** Let the WebView load the request normally. */
    LOAD,

    /** Block the request. */
    BLOCK,

    /** Parse and open the URL in an external app/browser. */
    OPEN_APP,

    /** Open the URL externally through the OS web handler. */
    OPEN_WEB,
}
