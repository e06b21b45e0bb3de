package com.lannelio.fplan.ui

import android.webkit.JavascriptInterface

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PlanReadinessMessageHandler(
    private val listener: ILanneLioMessageListener,
    private val scope: CoroutineScope,
) {
    companion object {
        /**
         * NAME must equal the global the script posts to, or readiness messages never arrive. The
         * listener is not registered once, so every "lannelio:ready" event posts again.
         */
        const val NAME = "planReadinessMessageHandler"

        /**
         * The JavaScript code that sets up plan readiness notification.
         *
         * **Purpose:**
         * Creates a JavaScript Promise that notifies the Android app
         * when the LANNELIO plan is fully loaded and ready.
         *
         * **What it does:**
         * 1. Creates a global `window.__sdkFpReady` Promise
         * 2. Listens for "lannelio:ready" events from the plan
         * 3. When ready, resolves the promise AND sends a message to Android
         *
         * **Key Points:**
         * - `window.__sdkFpReady` = Global Promise (accessible via evaluateJavascript)
         * - Name ends with "Ready" for intuitive checking: `window.__sdkFpReady.then()`
         * - Uses arrow function syntax: (resolve) => ...
         * - Posts message to Android via: `window.planReadinessMessageHandler.postMessage()`
         */
        val READINESS_SCRIPT = """
            window.__sdkFpReady = new Promise((resolve) => {
                window.addEventListener('lannelio:ready', (e) => {
                    resolve();
                    window.planReadinessMessageHandler.postMessage('planReadinessMessageHandler');
                });
            });
        """.trimIndent()
    }

    /**
     * JavascriptInterface methods run on a WebView background thread; launching in scope hands
     * delivery to the scope's dispatcher. The message received is the handler name itself.
     */
    @JavascriptInterface
    fun postMessage(message: String) {
        scope.launch {
            listener.messageDidReceive(message)
        }
    }
}
