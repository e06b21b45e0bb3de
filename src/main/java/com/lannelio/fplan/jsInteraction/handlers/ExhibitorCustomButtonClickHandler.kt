/*
 * Bridges custom-button clicks on an exhibitor in the plan's web page to the app. The JSON payload
 * is decoded as a LanneLioCustomButtonEvent and passed to the listener's
 * exhibitorCustomButtonDidClick along with the plan link. Listener, plan link and coroutine scope
 * can each be replaced through setters. With no listener set, messages are still decoded and then
 * dropped.
 */
package com.lannelio.fplan.jsInteraction.handlers

import android.webkit.JavascriptInterface
import com.lannelio.fplan.api.app.ILanneLioPlanMessageListener
import com.lannelio.fplan.api.app.model.LanneLioError
import com.lannelio.fplan.api.app.model.LanneLioLinkType
import com.lannelio.fplan.api.app.model.LanneLioResult
import com.lannelio.fplan.jsInteraction.model.LanneLioCustomButtonEvent
import com.lannelio.fplan.utils.JsonUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ExhibitorCustomButtonClickHandler(private var planLink: LanneLioLinkType) : IMessageHandler {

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

    @JavascriptInterface
    override fun postMessage(message: String?) {
        scope.launch {
            try {
                // A blank string fails require, and a null message skips the let block and reaches
                // the throw below. Both raise IllegalArgumentException, which is caught like a
                // malformed payload and reported as PlanMessageError.
                val event = message?.let {
                    require(it.isNotBlank()) { "Input JSON string is null or blank" }
                    JsonUtils.instance.decodeFromString(LanneLioCustomButtonEvent.serializer(), it)
                } ?: throw IllegalArgumentException("CustomButtonEvent decoded as null")

                listener?.exhibitorCustomButtonDidClick(LanneLioResult.success(event), planLink)
            } catch (e: Exception) {
                listener?.exhibitorCustomButtonDidClick(LanneLioResult.failure(LanneLioError.PlanMessageError(e)), planLink)
            }
        }
    }
}
