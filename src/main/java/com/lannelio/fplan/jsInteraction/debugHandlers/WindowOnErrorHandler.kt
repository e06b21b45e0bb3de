/*
 * Reports the web page's uncaught JavaScript errors to the app. SCRIPT adds an error listener that
 * posts JSON to window.WindowOnErrorHandler. postMessage decodes that JSON on the handler's scope
 * into a LanneLioWindowError and passes it to the listener's windowErrorDidReceive with the
 * current plan link. The listener, plan link and scope can be swapped through the setters, and the
 * values in place when the coroutine runs are the ones used.
 */
package com.lannelio.fplan.jsInteraction.debugHandlers

import android.webkit.JavascriptInterface
import com.lannelio.fplan.api.app.ILanneLioPlanMessageListener
import com.lannelio.fplan.api.app.model.LanneLioError
import com.lannelio.fplan.api.app.model.LanneLioLinkType
import com.lannelio.fplan.api.app.model.LanneLioResult
import com.lannelio.fplan.jsInteraction.handlers.IMessageHandler
import com.lannelio.fplan.jsInteraction.model.LanneLioWindowError
import com.lannelio.fplan.utils.JsonUtils
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class WindowOnErrorHandler(
    private var planLink: LanneLioLinkType
) : IMessageHandler {

    /**
     * Weak reference, so an unset or collected listener means decoded errors are discarded without
     * notice.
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
     * Main-thread default; a caller can supply a scope whose cancellation stops any reports still
     * pending.
     */
    private var scope: CoroutineScope = CoroutineScope(Dispatchers.Main.immediate)

    override fun setScope(scope: CoroutineScope) {
        this.scope = scope
    }


    companion object {
        const val NAME = "WindowOnErrorHandler"

        /** Posts each uncaught error of the page as a LanneLioWindowError. */
        val SCRIPT = """
            window.addEventListener('error', e => window.$NAME.postMessage(JSON.stringify({
                name: 'window',
                column: e.colno ?? -1,
                line: e.lineno ?? -1,
                stack: e.error?.stack ?? '',
                errorName: e.error?.name ?? '',
                errorMessage: e.message ?? ''
            })));
        """.trimIndent()
    }

    @JavascriptInterface
    override fun postMessage(message: String?) {
        scope.launch {
            try {
                val error: LanneLioWindowError = message
                    ?.let {
                        // Null input falls through to the throw below and blank input fails here;
                        // both become failure results rather than exceptions reaching the page.
                        require(it.isNotBlank()) { "Input JSON string is null or blank" }
                        JsonUtils.instance.decodeFromString(LanneLioWindowError.serializer(), it)
                    }
                    ?: throw IllegalArgumentException("LanneLioWindowError decoded as null")
                listener?.windowErrorDidReceive(LanneLioResult.success(error), planLink)
            } catch (error: Exception) {
                // Any decode or validation exception is wrapped so the listener sees failures
                // through the same callback as successes.
                val lanneLioError = LanneLioError.PlanMessageError(error)
                listener?.windowErrorDidReceive(LanneLioResult.failure(lanneLioError), planLink)
            }
        }
    }
}
