/*
 * Decodes a floor JSON string posted from the plan page into LanneLioFloor and reports it through
 * currentFloorDidChange along with the plan link. Each message starts its own coroutine on scope,
 * so parsing and the callback run on that scope's dispatcher rather than on the calling thread.
 */
package com.lannelio.fplan.jsInteraction.handlers

import android.webkit.JavascriptInterface
import com.lannelio.fplan.api.app.ILanneLioPlanMessageListener
import com.lannelio.fplan.api.app.model.LanneLioError
import com.lannelio.fplan.api.app.model.LanneLioLinkType
import com.lannelio.fplan.api.app.model.LanneLioResult
import com.lannelio.fplan.jsInteraction.model.LanneLioFloor
import com.lannelio.fplan.utils.JsonUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class CurrentFloorChangedHandler(private var planLink: LanneLioLinkType) : IMessageHandler {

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
     * Replaced by setScope; if this scope is cancelled before a message arrives, the launched
     * coroutine never starts and that message is lost.
     */
    private var scope: CoroutineScope = CoroutineScope(Dispatchers.Main.immediate)

    /**
     * Exposes method to js
     */
    @JavascriptInterface
    override fun postMessage(message: String?) {
        scope.launch {
            try {
                if (message == null) throw IllegalArgumentException("Floor decoded as null")
                require(message.isNotBlank()) { "Input JSON string is null or blank" }
                val adv = JsonUtils.instance.decodeFromString<LanneLioFloor>(message)
                // planLink is read when the coroutine runs, so a setPlanLink call made before then
                // decides the link the listener receives.
                listener?.currentFloorDidChange(LanneLioResult.success(adv), planLink)
            } catch (e: Exception) {
                listener?.currentFloorDidChange(LanneLioResult.failure(LanneLioError.PlanMessageError(e)), planLink)
            }
        }
    }
}
