/*
 * Receives visited-click JSON from the plan's web page through a JavaScript bridge and decodes it
 * to LanneLioVisitedClickEvent. It reports success or failure to the listener's visitedDidClick
 * with the current plan link. All work happens inside a coroutine in the handler's scope, which
 * defaults to Dispatchers.Main.immediate.
 */
package com.lannelio.fplan.jsInteraction.handlers

import android.webkit.JavascriptInterface
import com.lannelio.fplan.api.app.ILanneLioPlanMessageListener
import com.lannelio.fplan.api.app.model.LanneLioError
import com.lannelio.fplan.api.app.model.LanneLioLinkType
import com.lannelio.fplan.api.app.model.LanneLioResult
import com.lannelio.fplan.jsInteraction.model.LanneLioVisitedClickEvent
import com.lannelio.fplan.utils.JsonUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class VisitedClickHandler(private var planLink: LanneLioLinkType) : IMessageHandler {

    private var listener: ILanneLioPlanMessageListener? = null
    private var scope = CoroutineScope(Dispatchers.Main.immediate)

    override fun setListener(listener: ILanneLioPlanMessageListener?) {
        this.listener = listener
    }

    override fun setPlanLink(planLink: LanneLioLinkType) {
        this.planLink = planLink
    }

    override fun setScope(scope: CoroutineScope) {
        this.scope = scope
    }

    /**
     * The WebView calls this from JavaScript on a background bridge thread. It returns right after
     * launching, so the JavaScript side gets no result or exception back.
     */
    @JavascriptInterface
    override fun postMessage(message: String?) {
        scope.launch {
            try {
                val event = message?.let {
                    require(it.isNotBlank()) { "Input JSON string is null or blank" }
                    JsonUtils.instance.decodeFromString(LanneLioVisitedClickEvent.serializer(), it)
                } ?: throw IllegalArgumentException("VisitedClickEvent decoded as null")
                listener?.visitedDidClick(LanneLioResult.success(event), planLink)
            } catch (e: Exception) {
                // Catching Exception also covers serialization errors from decodeFromString, so a
                // bad payload still produces a callback rather than ending the coroutine with an
                // uncaught exception.
                listener?.visitedDidClick(LanneLioResult.failure(LanneLioError.PlanMessageError(e)), planLink)
            }
        }
    }
}
