/*
 * Relays the web page's console calls to the app. SCRIPT wraps the page's console methods so that
 * each call posts JSON to window.ConsoleMessageHandler. postMessage decodes that JSON into a
 * LanneLioConsoleMessage on the handler's coroutine scope. It then passes a success or failure
 * result, tagged with the plan link, to the listener. The setters may replace the listener, plan
 * link and scope at any time, and a message goes to whatever is set when its coroutine runs.
 */
package com.lannelio.fplan.jsInteraction.debugHandlers

import android.webkit.JavascriptInterface
import com.lannelio.fplan.api.app.ILanneLioPlanMessageListener
import com.lannelio.fplan.api.app.model.LanneLioError
import com.lannelio.fplan.api.app.model.LanneLioLinkType
import com.lannelio.fplan.api.app.model.LanneLioResult
import com.lannelio.fplan.jsInteraction.handlers.IMessageHandler
import com.lannelio.fplan.jsInteraction.model.LanneLioConsoleMessage
import com.lannelio.fplan.utils.JsonUtils
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ConsoleMessageHandler(
    private var planLink: LanneLioLinkType
) : IMessageHandler {

    /**
     * Held weakly so the handler does not keep the listener alive; once the listener is collected,
     * or if none was set, results are silently dropped.
     */
    private var listenerRef: WeakReference<ILanneLioPlanMessageListener>? = null

    private val listener: ILanneLioPlanMessageListener?
        get() = listenerRef?.get()

    override fun setListener(listener: ILanneLioPlanMessageListener?) {
        listenerRef = listener?.let { WeakReference(it) }
    }

    override fun setPlanLink(planLink: LanneLioLinkType) {
        this.planLink = planLink
    }

    /**
     * Defaults to the main thread; JavascriptInterface calls arrive on a WebView background
     * thread, so launching here moves each listener callback onto this scope's dispatcher.
     */
    private var scope: CoroutineScope = CoroutineScope(Dispatchers.Main.immediate)

    override fun setScope(scope: CoroutineScope) {
        this.scope = scope
    }


    companion object {
        const val NAME = "ConsoleMessageHandler"

        /** Posts every console call of the page as a LanneLioConsoleMessage, then runs it as before. */
        val SCRIPT = """
            ['log', 'info', 'warn', 'error', 'debug', 'trace', 'assert'].forEach(type => {
                const original = console[type];
                console[type] = (...args) => {
                    window.$NAME.postMessage(JSON.stringify({ type, args: args.map(String) }));
                    original.apply(console, args);
                };
            });
        """.trimIndent()
    }

    @JavascriptInterface
    override fun postMessage(message: String?) {
        scope.launch {
            try {
                val consoleMessage: LanneLioConsoleMessage = message
                    ?.let {
                        // A null message skips this block and reaches the throw below, while a
                        // blank one fails here; both, like malformed JSON, end as failure results.
                        require(it.isNotBlank()) { "Input JSON string is null or blank" }
                        JsonUtils.instance.decodeFromString(LanneLioConsoleMessage.serializer(), it)
                    }
                    ?: throw IllegalArgumentException("LanneLioConsoleMessage decoded as null")
                // planLink is read when the coroutine runs, not when the page posted, so an
                // earlier setPlanLink call tags this message with the new link.
                listener?.consoleMessageDidReceive(LanneLioResult.success(consoleMessage), planLink)
            } catch (error: Exception) {
                val lanneLioError = LanneLioError.PlanMessageError(error)
                listener?.consoleMessageDidReceive(LanneLioResult.failure(lanneLioError), planLink)
            }
        }
    }
}
