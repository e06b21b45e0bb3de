/*
 * Handles details messages from the plan page: the JSON text is decoded into LanneLioDetails and
 * delivered through detailsDidClick together with the plan link. The bridge call returns at once
 * after launching a coroutine on scope, so decoding and the listener call happen later on that
 * scope's dispatcher, by default the main thread.
 */
package com.lannelio.fplan.jsInteraction.handlers

import android.webkit.JavascriptInterface
import com.lannelio.fplan.api.app.ILanneLioPlanMessageListener
import com.lannelio.fplan.api.app.model.LanneLioError
import com.lannelio.fplan.api.app.model.LanneLioLinkType
import com.lannelio.fplan.api.app.model.LanneLioResult
import com.lannelio.fplan.jsInteraction.model.LanneLioDetails
import com.lannelio.fplan.utils.JsonUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * planLink stays mutable so setPlanLink can change the link reported with later callbacks without
 * recreating the handler.
 */
internal class DetailsHandler(private var planLink: LanneLioLinkType) : IMessageHandler {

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
    private var scope: CoroutineScope = CoroutineScope(Dispatchers.Main.immediate)

    /**
     * Exposes method to js
     */
    @JavascriptInterface
    override fun postMessage(message: String?) {
        scope.launch {
            try {
                if (message == null) throw IllegalArgumentException("Details decoded as null")
                require(message.isNotBlank()) { "Input JSON string is null or blank" }
                val details = JsonUtils.instance.decodeFromString<LanneLioDetails>(message)
                listener?.detailsDidClick(LanneLioResult.success(details), planLink)
            } catch (e: Exception) {
                listener?.detailsDidClick(LanneLioResult.failure(LanneLioError.PlanMessageError(e)), planLink)
            }
        }
    }
}
