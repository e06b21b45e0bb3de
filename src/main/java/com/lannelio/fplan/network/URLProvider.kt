/*
 * Builds the address of a plan page from an expo key, next to two fixed page constants that share
 * no state with it. getPlanUrl trims the key and returns null if nothing is left. Otherwise it
 * makes the key an https subdomain of the plan host, unless debug mode is on and the key is
 * already a full http or https URL, which is then used unchanged.
 */
package com.lannelio.fplan.network

import java.net.MalformedURLException
import java.net.URL

internal object URLProvider {
    private const val PLAN_HOST = "lannelio.com"
    internal const val BLANK_HTML = "about:blank"
    /**
     * Full-screen grey page, fixed and not scrollable, with a 3x3 grid of dots whose staggered
     * animation delays make an opacity pulse sweep across it; trimIndent is not applied, so the
     * source indentation stays in the string.
     */
    internal const val LOADING_PAGE_HTML: String = """
        <!DOCTYPE html>
        <html lang="en">
        <head>
            <title>Loading Page</title>
            <meta charset="utf-8" />
            <meta name="viewport" content="user-scalable=no, initial-scale=1.0, maximum-scale=1.0, width=device-width" />
            <style>
              html,
              body {
                touch-action: none;
                margin: 0;
                padding: 0;
                height: 100%;
                width: 100%;
                background: #ebebeb;
                position: fixed;
                overflow: hidden;
              }
              @media (max-width: 820px) and (min-width: 500px) {
                html {
                  font-size: 13px;
                }
              }
            </style>
            <style>
              .lds-grid {
                top: 42vh;
                margin: 0 auto;
                display: block;
                position: relative;
                width: 64px;
                height: 64px;
              }

              .lds-grid div {
                position: absolute;
                width: 13px;
                height: 13px;
                background: #aaa;
                border-radius: 50%;
                animation: lds-grid 1.2s linear infinite;
              }

              .lds-grid div:nth-child(1) { top: 6px; left: 6px; animation-delay: 0s; }
              .lds-grid div:nth-child(2) { top: 6px; left: 26px; animation-delay: -0.4s; }
              .lds-grid div:nth-child(3) { top: 6px; left: 45px; animation-delay: -0.8s; }
              .lds-grid div:nth-child(4) { top: 26px; left: 6px; animation-delay: -0.4s; }
              .lds-grid div:nth-child(5) { top: 26px; left: 26px; animation-delay: -0.8s; }
              .lds-grid div:nth-child(6) { top: 26px; left: 45px; animation-delay: -1.2s; }
              .lds-grid div:nth-child(7) { top: 45px; left: 6px; animation-delay: -0.8s; }
              .lds-grid div:nth-child(8) { top: 45px; left: 26px; animation-delay: -1.2s; }
              .lds-grid div:nth-child(9) { top: 45px; left: 45px; animation-delay: -1.6s; }

              @keyframes lds-grid {
                0%, 100% { opacity: 1; }
                50% { opacity: 0.5; }
              }
            </style>
        </head>
        <body>
        <div id="floorplan">
            <div class="lds-grid">
                <div></div><div></div><div></div>
                <div></div><div></div><div></div>
                <div></div><div></div><div></div>
            </div>
        </div>
        </body>
        </html>
    """

    @JvmInline value class ExpoKey(val value: String)

    /**
     * Returns null instead of throwing, both for a blank key and for a built string that URL
     * rejects.
     */
    fun getPlanUrl(expoKey: ExpoKey, isDebugModeEnabled: Boolean): URL? {
        val key = expoKey.value.trim()
        if (key.isEmpty()) return null

        val isAbsoluteUrl = isDebugModeEnabled &&
                (key.startsWith("https://", true) || key.startsWith("http://", true))

        val urlString = if (isAbsoluteUrl) key else "https://$key.$PLAN_HOST"
        return try {
            URL(urlString)
        } catch (e: MalformedURLException) {
            // Malformed input gives the same null as an empty key.
            null
        }
    }
}
