/*
 * Turns a category JSON string sent by the plan's JavaScript into a LanneLioCategory and hands the
 * outcome, with the current plan link, to the listener. setListener, setPlanLink and setScope
 * configure it; messages arriving while listener is null are decoded but reported to nobody.
 */
package com.lannelio.fplan.jsInteraction.handlers

import android.webkit.JavascriptInterface
import com.lannelio.fplan.api.app.ILanneLioPlanMessageListener
import com.lannelio.fplan.api.app.model.LanneLioError
import com.lannelio.fplan.api.app.model.LanneLioLinkType
import com.lannelio.fplan.api.app.model.LanneLioResult
import com.lannelio.fplan.jsInteraction.model.LanneLioCategory
import com.lannelio.fplan.utils.JsonUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class CategoryClickHandler(private var planLink: LanneLioLinkType) : IMessageHandler {

    override fun setListener(listener: ILanneLioPlanMessageListener?) {
        this.listener = listener
    }

    override fun setPlanLink(planLink: LanneLioLinkType) {
        this.planLink = planLink
    }

    override fun setScope(scope: CoroutineScope) {
        this.scope = scope
    }

    private var listener: ILanneLioPlanMessageListener? = null
    /**
     * Main.immediate by default, so the listener is called on the main thread even though the
     * WebView invokes postMessage from its own background thread.
     */
    private var scope: CoroutineScope = CoroutineScope(Dispatchers.Main.immediate)

    /**
     * Exposes method to js
     */
    @JavascriptInterface
    override fun postMessage(message: String?) {
        scope.launch {
            try {
                if (message == null) throw IllegalArgumentException("Category decoded as null")
                require(message.isNotBlank()) { "Input JSON string is null or blank" }
                val category = JsonUtils.instance.decodeFromString<LanneLioCategory>(message)
                listener?.categoryDidClick(LanneLioResult.success(category), planLink)
            } catch (e: Exception) {
                listener?.categoryDidClick(LanneLioResult.failure(LanneLioError.PlanMessageError(e)), planLink)
            }
        }
    }
}
