package com.lannelio.fplan.ui

import android.webkit.JavascriptInterface
import com.lannelio.fplan.api.app.ILanneLioCustomMessageHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Name-keyed bridge for [com.lannelio.fplan.api.app.ILanneLioCustomMessageHandler] custom-message
 * traffic. Keeps a `callbackName -> handler` map; registering the same name again replaces the
 * previous handler.
 *
 * Messages arriving from JS are dispatched through `scope.launch { ... }`, so handler callbacks run
 * on the scope's dispatcher.
 */
internal class CustomMessageHandlerBridge(
    private val scope: CoroutineScope,
) {
    private val handlers = mutableMapOf<String, ILanneLioCustomMessageHandler>()

    fun register(callbackName: String, handler: ILanneLioCustomMessageHandler) {
        handlers[callbackName] = handler
    }

    fun unregister(callbackName: String) {
        handlers.remove(callbackName)
    }

    fun clear() {
        handlers.clear()
    }

    /**
     * Returns a copy, so callers can iterate it while registrations keep changing.
     */
    fun registeredNames(): Set<String> = handlers.keys.toSet()

    /** Framework dispatch entry; called from the WebView JS thread. */
    @Suppress("unused") // @JavascriptInterface, invoked reflectively from JS
    @JavascriptInterface
    fun postMessage(callbackName: String, message: String) {
        // The handler is looked up when the coroutine runs, not when JS posts. A name unregistered
        // in between gets no callback, and unknown names are dropped silently.
        scope.launch {
            handlers[callbackName]?.onMessage(message)
        }
    }

    companion object {
        const val NAME: String = "lanneLioCustomHandler"
    }
}
