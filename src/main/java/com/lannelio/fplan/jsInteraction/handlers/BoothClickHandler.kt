/*
 * Receives booth-click JSON from the page script and reports it to the app listener. The page
 * sends only a reduced copy of the clicked target, which is decoded into
 * `LanneLioBoothClickEvent`. The listener then gets a success result, or a `PlanMessageError` when
 * the message is null, blank or fails to decode. Decoding uses a class-local `Json` rather than
 * the shared instance, so inputs that would otherwise fail can be coerced.
 */
package com.lannelio.fplan.jsInteraction.handlers

import android.webkit.JavascriptInterface

import com.lannelio.fplan.api.app.ILanneLioPlanMessageListener
import com.lannelio.fplan.api.app.model.LanneLioError
import com.lannelio.fplan.api.app.model.LanneLioLinkType
import com.lannelio.fplan.api.app.model.LanneLioResult
import com.lannelio.fplan.jsInteraction.model.LanneLioBoothClickEvent
import com.lannelio.fplan.utils.JsonUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

internal class BoothClickHandler(planLink: LanneLioLinkType) : IMessageHandler {
    private var planLink: LanneLioLinkType
    private var listener: ILanneLioPlanMessageListener? = null
    /**
     * Defaults to the main thread because WebView invokes `postMessage` off the main thread.
     */
    private var scope: CoroutineScope = CoroutineScope(Dispatchers.Main.immediate)

    init {
        this.planLink = planLink
    }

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
                // A null message reaches the elvis `throw`, a blank one fails the `require`, and a
                // malformed one throws from decoding. All three land in the same `catch`.
                val boothShort = message
                    ?.let {
                        require(!it.isBlank()) { "Input JSON string is null or blank" }
                        json.decodeFromString(LanneLioBoothClickEvent.serializer(), it)
                    }
                    ?: throw IllegalArgumentException("BoothClickEvent decoded as null")
                listener?.boothDidClick(LanneLioResult.success(boothShort), planLink)
            } catch (e: Exception) {
                listener?.boothDidClick(LanneLioResult.failure(LanneLioError.PlanMessageError(e)), planLink)
            }
        }
    }

    /**
     * `Json(JsonUtils.instance)` keeps every setting of the shared instance and only adds
     * `coerceInputValues`. With that setting, an unknown enum value also falls back to its default
     * instead of throwing. The instance is created once and reused for every message.
     */
    private companion object {
        // The script posts layer: null for a booth without a layer; that null takes the default.
        val json = Json(JsonUtils.instance) { coerceInputValues = true }
    }
}
